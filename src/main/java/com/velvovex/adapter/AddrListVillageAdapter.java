/*
 * Rows come from a JSONArray handed over by setData, and getView draws each from its own entry by
 * position. Each recycled row keeps its one TextView as its tag, so the view is looked up only
 * once, when the row is first inflated.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;

import velvovex.com.qingniu.R;

/**
 * The rows under one village of AddrTreeAdapter: one door per entry, shown as "building" +
 * "unit" (the group header already shows the village).
 */
public class AddrListVillageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Starts empty so getCount returns 0 before setData runs; after setData, data must not be
     * null, since getCount calls data.length().
     */
    private JSONArray data = new JSONArray();

    public AddrListVillageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's array as is and does not refresh, so the caller calls
     * notifyDataSetChanged afterwards.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // No item object is given out; click handlers look the entry up in their own array by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_unit;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.new_item_village, null);
            tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            convertView.setTag(tv_unit);
        } else {
            tv_unit = (TextView) convertView.getTag();
        }
        // Every entry must be a JSON object, or optJSONObject gives null and this throws; a
        // missing field reads as "", so building "B3" with no unit shows "B3".
        tv_unit.setText(data.optJSONObject(position).optString("building")
                + data.optJSONObject(position).optString("unit"));
        return convertView;
    }
}
