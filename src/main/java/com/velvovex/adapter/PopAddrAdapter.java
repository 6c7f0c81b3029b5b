package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * 首页地址弹窗列表: one row per address object, its "village" on the first line and "building" +
 * "unit" on the second. Row i is data[i], so the screens index their own array with the click
 * position.
 */
public class PopAddrAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private JSONArray data = new JSONArray();

    public PopAddrAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the array without refreshing; the caller calls notifyDataSetChanged.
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
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.new_item_two_lines, null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // optString: a missing field shows as empty text instead of keeping a recycled row's text.
        holder.tv_name.setText(data.optJSONObject(position).optString("village"));
        holder.tv_detail.setText(detail(data.optJSONObject(position)));
        return convertView;
    }

    /** The second line of a row. */
    protected String detail(JSONObject row) {
        return row.optString("building") + row.optString("unit");
    }

    class ViewHolder {
        TextView tv_name;
        TextView tv_detail;
    }
}
