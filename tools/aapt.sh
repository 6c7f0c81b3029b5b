#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar onto the class path, runs Debian's aapt over the
# app's and the AARs' resources (R classes and target/resources.ap_), and tells Robolectric where
# the resources and the manifest are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: an empty jar
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$t"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$t/aar-test/$(basename "$aar" .aar | sed 's/-[0-9.]*$//').jar"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$t/resources.ap_"
# The app's Manifest class is committed in src/main/java: keep aapt's copy out of the build.
rm -f "$t/generated-sources/r/velvovex/com/qingniu/Manifest.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$base/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
