// Stands in for the Umeng share SDK's UMShareAPI (com.umeng.socialize): the entry that platform apps' results come back through.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /**
     * The stand-in's ShareAction starts no platform app (it reports to the listener itself), so no
     * activity result belongs to a share and there is nothing to hand on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
