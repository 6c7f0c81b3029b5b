/*
 * Fills a fixed ten-cell grid. Cells 0 to 8 are icon tiles with a label and a count badge, and
 * cell 9 is an unbound view from another layout. Tile images and labels come from the parallel
 * arrays by position. Badges show the notice count at cell 0, the repair count at cell 1 and the
 * neighbour count at cell 5. Every call inflates a new view, so counts set through the setters
 * show up once the grid rebuilds its cells.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import velvovex.com.qingniu.R;

@SuppressLint("InflateParams")
public class GridViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int[] drawableimg;
    private String[] stringtext;
    private int notice = 0;
    private int repair = 0;
    private int neighbor = 0;
    /**
     * The grid's width sets each tile's height, so tiles are a third of the grid width tall.
     */
    private GridView gv;

    public GridViewAdapter(int[] drawableimg, String[] stringtext,
                           Context context, GridView gv) {
        this.drawableimg = drawableimg;
        this.stringtext = stringtext;
        this.gv = gv;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the count only. The grid shows it the next time cell 5 is built.
     */
    public void setNeighbor(int neighbor) {
        this.neighbor = neighbor;
    }

    public void setRepair(int repair) {
        this.repair = repair;
    }

    public void setNotice(int notice) {
        this.notice = notice;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Cell 9, the only position above 8 given getCount, gets a plain view with no data bound.
        if(position>8){
            v = inflater.inflate(R.layout.gird_contents,null);
        }else{
            v = inflater.inflate(R.layout.gridview_content, null);
            // The height is a third of the grid width, so a 900 px grid gives 300 px tiles. If the
            // grid has not been laid out yet, its width is 0 and the tiles get height 0.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    gv.getWidth() / 3);
            v.setLayoutParams(param);
             GridHolder holder = new GridHolder();
            holder.iv_img = (ImageView) v.findViewById(R.id.iv_image);
            holder.tv_text = (TextView) v.findViewById(R.id.tv_text);
            holder.bt_new = (TextView)v.findViewById(R.id.bt_new);
            v.setTag(holder);

            // Arrays shorter than nine leave the later tiles with the layout's default image and
            // text and do not throw.
            if (position < drawableimg.length) {
                holder.iv_img.setImageResource(drawableimg[position]);
            }
            if (position < stringtext.length) {
                holder.tv_text.setText(stringtext[position]);
            }
            // A count of 0 hides the badge. A negative count matches neither branch, so the badge
            // keeps the visibility set in the layout.
            if (notice>0 && position==0){
                holder.bt_new.setText(""+notice);
                holder.bt_new.setVisibility(View.VISIBLE);
            }
            else if (notice==0 && position==0){
                holder.bt_new.setVisibility(View.INVISIBLE);
            }
            if (repair>0 && position==1){
                holder.bt_new.setText(""+repair);
                holder.bt_new.setVisibility(View.VISIBLE);
            }
            else if (repair==0 && position==1){
                holder.bt_new.setVisibility(View.INVISIBLE);
            }
            // Cell 5 is the only tile besides cells 0 and 1 that shows a badge. The other tiles
            // keep the layout's default badge.
            if (neighbor>0 && position==5){
                holder.bt_new.setText(""+neighbor);
                holder.bt_new.setVisibility(View.VISIBLE);
            }
            else if (neighbor==0 && position==5){
                holder.bt_new.setVisibility(View.INVISIBLE);
            }
        }
        return v;
    }

    @Override
    public int getCount() {
        // Fixed at ten cells whatever the lengths of the image and text arrays.
        return 10;
    }

    /**
     * Set as the tag but never read back, because getView never reuses convertView.
     */
    class GridHolder {
        ImageView iv_img;
        TextView tv_text;
        TextView bt_new;
    }
}
