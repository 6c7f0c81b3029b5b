// Stands in for the Umeng share SDK's PlatformConfig (com.umeng.socialize): the platforms' app keys, kept as given.
package com.umeng.socialize;

public class PlatformConfig {

    private static String weixinId, weixinSecret;
    private static String qqZoneId, qqZoneKey;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    public static void setQQZone(String id, String key) {
        qqZoneId = id;
        qqZoneKey = key;
    }
}
