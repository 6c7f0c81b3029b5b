/*
 * Lists remote-open entries held in a JSONArray whose objects carry village, building, unit,
 * endTime and link fields. Each row shows the joined address, the end time after a fixed label,
 * and an open button. A button press reports the holder's position at click time to the listener
 * from setItemListener. getData returns the same array that setData stored, so a caller can look
 * up the record for that reported position.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvovex.interfaces.RecyclerViewItemListener;

import java.util.ArrayList;

import org.json.JSONArray;

import velvovex.com.qingniu.R;

public class RemoteOpenListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    private RecyclerViewItemListener itemListener;
    private JSONArray data = new JSONArray();

    private ArrayList list = new ArrayList();

    private Context context;

    private LayoutInflater inflater;

    public RemoteOpenListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItemListener(RecyclerViewItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        // The row count follows the array length, so an empty array shows no rows.
        return data.length();
    }

    public void setList(ArrayList list) {
        this.list = list;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Because the holder is never reused, a row with the default button cannot inherit the
        // offline text or background set below.
        holder.setIsRecyclable(false);
        try {
            ItemViewHolder vh = (ItemViewHolder) holder;
            // getString throws JSONException when a key is absent. The catch then prints it, and
            // every later step for this row is skipped, including attaching the button listener.
            vh.tv_station.setText(data.getJSONObject(position).getString("village")+data.getJSONObject(position).getString("building")+data.getJSONObject(position).getString("unit"));
            vh.tv_end_time.setText("结束时间:" + data.getJSONObject(position).getString("endTime"));
            // A link value of exactly "0" switches the button to the offline text with the
            // shape_open2 background. Any other value keeps the layout's default button.
            if(data.getJSONObject(position).getString("link").equals("0")){
                vh.bt_open.setText("离线");
                vh.bt_open.setBackgroundResource(R.drawable.shape_open2);
            }
            vh.bt_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so the reported index follows any moves made since
                    // binding.
                    int position = holder.getPosition();
                    if(itemListener!=null) {
                        itemListener.OnItemClickListener(position);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.remotelist_content, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    @Override
    public void onClick(View v) {

    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_station;
        TextView tv_end_time;
        Button bt_open;

        public ItemViewHolder(View view) {
            super(view);

            // The station text maps to the tv_addr view in remotelist_content.
            tv_station = (TextView) view.findViewById(R.id.tv_addr);
            tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
            bt_open = (Button) view.findViewById(R.id.bt_open);

        }
    }
}
