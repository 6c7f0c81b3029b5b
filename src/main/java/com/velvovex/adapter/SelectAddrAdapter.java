package com.velvovex.adapter;

import android.content.Context;

import org.json.JSONObject;

/**
 * 选择小区: one row per 10042 entry, its "village" on the first line and "city" + "area" on the
 * second.
 */
public class SelectAddrAdapter extends PopAddrAdapter {

    public SelectAddrAdapter(Context context) {
        super(context);
    }

    @Override
    protected String detail(JSONObject row) {
        return row.optString("city") + row.optString("area");
    }
}
