package com.velvovex.activity;

/**
 * The same screen for MainSPPActivity, which registers its name listener with
 * UpdateImgNameActivity.setUpdateNameListener and reads the name from the user row that
 * UpdateImgNameActivity writes.
 */
public class UpdateImgNameSPPActivity extends UpdateImgNameActivity {
}
