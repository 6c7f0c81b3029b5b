/*
 * Draws a list of Floor objects, one row each, through a ViewHolder stored on recycled rows. The
 * caller owns the list: it changes flags or entries in place and calls notifyDataSetChanged, and
 * getView reads the Floor at that position again each time, so the new state shows.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovex.domain.Floor;

import java.util.ArrayList;

import velvovex.com.qingniu.R;

/**
 * 选择楼层: one row per Floor, "addr" + floor number + "层", with the selected mark when its flag
 * is set.
 */
public class SelectFloorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Empty until setList is called, so getCount is 0; a null list would make getCount throw.
     */
    private ArrayList<Floor> list = new ArrayList<Floor>();

    public SelectFloorAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself; the caller calls notifyDataSetChanged.
     */
    public void setList(ArrayList<Floor> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the JSON adapters, hands back the Floor itself, so a click handler can flip its
        // flag; a position outside the list throws.
        return list.get(position);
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
            convertView = inflater.inflate(R.layout.new_item_floor, null);
            holder.tv_floor = (TextView) convertView.findViewById(R.id.tv_floor);
            holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Floor floor = list.get(position);
        // The floor number is appended as decimal text, e.g. addr "A" and floor 5 give "A5层".
        holder.tv_floor.setText(floor.getAddr() + floor.getFloor() + "层");
        // Same marks as QRSelectAddrAdapter: selected when chosen, selects when not.
        if (floor.isFlag()) {
            holder.iv_select.setBackgroundResource(R.mipmap.selected);
        } else {
            // Both branches set a background because convertView may come from a row that was
            // drawn selected; leaving one out would show a stale mark.
            holder.iv_select.setBackgroundResource(R.mipmap.selects);
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_floor;
        ImageView iv_select;
    }
}
