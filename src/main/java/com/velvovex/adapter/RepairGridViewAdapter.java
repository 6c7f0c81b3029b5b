/*
 * Fills a grid cell for each entry of a JSONArray of image URL strings, loading each into a
 * NetworkImageView through ImageLoaderUtil. Cells are reused through a holder stored as the view
 * tag. Because data starts null, setData has to be called before the grid asks for the count.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.net.ImageLoaderUtil;

import org.json.JSONArray;
import org.json.JSONException;

import velvovex.com.qingniu.R;

@SuppressLint("InflateParams")
public class RepairGridViewAdapter extends BaseAdapter {
    private JSONArray data;
    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    private LayoutInflater inflater;

    public RepairGridViewAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the URL at that position.
        return position;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridHolder holder = null;
        View views = convertView;
        // A new cell is inflated and its holder attached only when no recycled view is offered;
        // otherwise the holder is taken from the tag.
        if (views == null) {
            views = inflater.inflate(R.layout.repair_phone_content, null);
            holder = new GridHolder();
            holder.iv_img = (NetworkImageView) views.findViewById(R.id.iv_phone);
            views.setTag(holder);

        } else {
            holder = (GridHolder) views.getTag();
        }

        try {
            // Every call loads the URL for the current position, so a reused cell shows the right
            // image; an unreadable entry only logs the error.
            ImageLoaderUtil.imageloader(holder.iv_img, data.getString(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return views;

    }

    class GridHolder {
        NetworkImageView iv_img;
    }

}
