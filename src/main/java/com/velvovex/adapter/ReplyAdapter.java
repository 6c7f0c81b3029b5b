package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.net.ImageLoaderUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * 回复消息: one row per stored reply (a row of the local repair table as the reply screens read
 * it). It shows who replied ("comment_persion", avatar "url"), the reply ("content", "date") and
 * the post it answers ("repair_content", picture "repair_img").
 */
public class ReplyAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private JSONArray data = new JSONArray();

    public ReplyAdapter(Context context) {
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
            convertView = inflater.inflate(R.layout.new_item_reply, null);
            holder.iv_img = (NetworkImageView) convertView.findViewById(R.id.iv_img);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_repair_content = (TextView) convertView.findViewById(R.id.tv_repair_content);
            holder.iv_repair_img = (NetworkImageView) convertView.findViewById(R.id.iv_repair_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Columns read from the table may be null; optString then gives "" and an empty URL
        // leaves the image blank.
        JSONObject reply = data.optJSONObject(position);
        holder.tv_name.setText(reply.optString("comment_persion"));
        holder.tv_content.setText(reply.optString("content"));
        holder.tv_time.setText(reply.optString("date"));
        holder.tv_repair_content.setText(reply.optString("repair_content"));
        ImageLoaderUtil.imageloader(holder.iv_img, reply.optString("url"));
        ImageLoaderUtil.imageloader(holder.iv_repair_img, reply.optString("repair_img"));
        return convertView;
    }

    class ViewHolder {
        NetworkImageView iv_img;
        TextView tv_name;
        TextView tv_content;
        TextView tv_time;
        TextView tv_repair_content;
        NetworkImageView iv_repair_img;
    }
}
