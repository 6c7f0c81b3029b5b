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
 * 选择小区: one row per 10042 entry, its "village" on the first line and "city" + "area" on the
 * second.
 */
public class SelectAddrAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private JSONArray data = new JSONArray();

    public SelectAddrAdapter(Context context) {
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
        holder.tv_name.setText(data.optJSONObject(position).optString("village"));
        holder.tv_detail.setText(data.optJSONObject(position).optString("city")
                + data.optJSONObject(position).optString("area"));
        return convertView;
    }

    class ViewHolder {
        TextView tv_name;
        TextView tv_detail;
    }
}
