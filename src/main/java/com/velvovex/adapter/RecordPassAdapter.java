/*
 * Shows NumPass records, one pass_num_record row each, with address, start and end time, code and
 * number. A tap on a row's delete text leaves the list unchanged. Instead it posts a Message with
 * what 101 and a JSONObject {"id": passId} to the Handler given to the constructor, and whoever
 * handles that message removes the record. setData swaps in the caller's list reference without
 * notifying the view.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovex.domain.NumPass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("InflateParams")
public class RecordPassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Handler handler;

    private List<NumPass> data = new ArrayList<>();

    private LayoutInflater inflater;

    public RecordPassAdapter(Context context,Handler handler) {
        this.inflater = LayoutInflater.from(context);
        this.handler=handler;
    }

    public void setData(List<NumPass> data) {
        this.data = data;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Marks the holder as not recyclable, so RecyclerView builds new rows rather than reusing
        // this one. Listeners and texts therefore never carry over between records.
        holder.setIsRecyclable(false);
        ItemViewHolder vh = (ItemViewHolder) holder;
        vh.pass_record_addr.setText(data.get(position).getAddr());
        vh.pass_record_start_end_time.setText(data.get(position).getStartEndTime());
        vh.pass_record_record.setText(data.get(position).getCode());
        vh.pass_record_num.setText(data.get(position).getNum());
        vh.pass_record_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Taken from Android's shared message pool rather than constructed.
                    Message msg = Message.obtain();
                    // delete request for this pass record
                    msg.what = 101;

                    JSONObject obj = new JSONObject();
                    // Uses the position captured when the row was bound, and the id is looked up
                    // in data when the tap occurs. If data changed in between without a rebind,
                    // the id comes from whatever record is now at that index.
                    obj.put("id", data.get(position).getPassId());

                    msg.obj = obj;
                    handler.sendMessage(msg);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pass_num_record, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView pass_record_addr;
        TextView pass_record_start_end_time;
        TextView pass_record_num;
        TextView pass_record_record;
        TextView pass_record_delete;

        public ItemViewHolder(View view) {
            super(view);

            pass_record_addr = (TextView) view.findViewById(R.id.pass_record_addr);
            pass_record_start_end_time = (TextView) view.findViewById(R.id.pass_record_start_end_time);
            pass_record_num = (TextView) view.findViewById(R.id.pass_record_num);
            pass_record_record = (TextView) view.findViewById(R.id.pass_record_record);
            pass_record_delete = (TextView) view.findViewById(R.id.pass_record_delete);
        }
    }
}
