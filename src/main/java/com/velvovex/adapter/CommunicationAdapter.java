/*
 * Shows contact groups, one list row per JSON object. Each row shows the group's "type" and the
 * first three "name: phone" pairs from its "name_phone" array, and it relies on that array having
 * at least three entries.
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

public class CommunicationAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Starts as an empty array, so getCount is 0 until setData is called. A null passed to setData
     * makes getCount throw.
     */
    private JSONArray data = new JSONArray();

    public CommunicationAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public JSONArray getData() {
        return data;
    }
    public void setData(JSONArray data) {
        this.data = data;
    }
    @Override
    public int getCount() {
        return data.length();
    }
    @Override
    public Object getItem(int position) {
        // No item object is exposed. Callers read entries through getData instead.
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is kept in the view's tag, so recycled rows skip inflating and the lookups by
        // id.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.communication_list_content,
                    null);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_phone1 = (TextView) convertView.findViewById(R.id.tv_phone1);
            holder.tv_phone2 = (TextView) convertView.findViewById(R.id.tv_phone2);
            holder.tv_phone3 = (TextView) convertView.findViewById(R.id.tv_phone3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Lines are filled in order, so a "name_phone" array with only two entries sets the type
        // and two phones, then throws. The third line keeps the recycled row's old text, or the
        // layout default.
        try {
            holder.tv_type.setText(data.getJSONObject(position).getString("type"));
            holder.tv_phone1.setText(data.getJSONObject(position).getJSONArray("name_phone")
                    .getJSONObject(0).getString("name") + ": " +
                    data.getJSONObject(position).getJSONArray("name_phone")
                            .getJSONObject(0).getString("phone"));
            holder.tv_phone2.setText(data.getJSONObject(position).getJSONArray("name_phone")
                    .getJSONObject(1).getString("name") + ": " +
                    data.getJSONObject(position).getJSONArray("name_phone")
                            .getJSONObject(1).getString("phone"));
            holder.tv_phone3.setText(data.getJSONObject(position).getJSONArray("name_phone")
                    .getJSONObject(2).getString("name") + ": " +
                    data.getJSONObject(position).getJSONArray("name_phone")
                            .getJSONObject(2).getString("phone"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the four text views of one inflated row for reuse through the view's tag.
     */
    class ViewHolder {
        TextView tv_type;
        TextView tv_phone1;
        TextView tv_phone2;
        TextView tv_phone3;
    }

}
