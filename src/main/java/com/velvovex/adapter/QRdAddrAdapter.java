/*
 * Binds a list of QRAddr records to a RecyclerView that uses three row layouts, picked by each
 * record's getExtend() value. Extend values 0 and 2 show city, area and village in one text, with
 * an arrow image chosen by getQrextend(). Value 1 shows village and building plus unit, with a
 * selection image chosen by getFlag(). setList swaps in the caller's list reference without
 * notifying the view, so a refresh must be requested separately. A tap on any row reports the
 * holder's position at click time to the listener set through setItemListener.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovex.domain.QRAddr;
import com.velvovex.interfaces.RecyclerViewItemListener;

import java.util.ArrayList;

import velvovex.com.qingniu.R;

public class QRdAddrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values must equal the records' extend values: 0 gets YearViewHolder, 1 gets
     * MonthViewHolder, 2 gets YearViewHolderTop.
     */
    private final int YEAR_TYPE = 0;
    private final int MONTH_TYPE = 1;
    private final int TOP = 2;
    private RecyclerViewItemListener itemListener;

    private LayoutInflater inflater;
    /**
     * Starts empty, so getItemCount returns 0 until setList is called; setList stores the caller's
     * own list, so its later edits appear on the next bind.
     */
    private ArrayList<QRAddr> list = new ArrayList();
    public QRdAddrAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
    }
    public void setItemListener(RecyclerViewItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setList(ArrayList<QRAddr> list) {
        this.list = list;
    }
    @Override
    public int getItemCount() {

        return list.size();
    }
    @Override
    public int getItemViewType(int position) {
        // The extend value is used directly as the view type. A value outside 0 to 2 falls through
        // to the fallback in onCreateViewHolder, which builds a YearViewHolder, but it matches no
        // case in onBindViewHolder, so the row keeps the layout's default text.
        return this.list.get(position).getExtend();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        try {
            // The type is read again from the list. The casts below assume the record at this
            // position kept the extend value it had when the holder was created; a mismatch throws
            // ClassCastException, which the catch prints.
            int itemType = getItemViewType(position);
            switch (itemType) {
                case YEAR_TYPE:
                    ((YearViewHolder) holder).qr_control.setText(this.list.get(position).getCity()+this.list.get(position).getArea()+this.list.get(position).getVillage());
                    // A qrextend of 0 selects addr_select; any other value selects
                    // addr_select_top.
                    if(this.list.get(position).getQrextend() ==0){
                        ((YearViewHolder) holder).iv_top.setBackgroundResource(R.mipmap.addr_select);
                    }else{
                        ((YearViewHolder) holder).iv_top.setBackgroundResource(R.mipmap.addr_select_top);
                    }
                    break;
                case MONTH_TYPE:
                    // A flag of 0 shows the selects image and any other flag shows selected; both
                    // branches set the same two texts.
                    if(this.list.get(position).getFlag()==0){
                        ((MonthViewHolder) holder).iv_select.setBackgroundResource(R.mipmap.selects);
                        ((MonthViewHolder) holder).tv_city.setText(this.list.get(position).getVillage());
                        ((MonthViewHolder) holder).tv_village.setText(this.list.get(position).getBuilding()+this.list.get(position).getUnit());
                    }else{
                        ((MonthViewHolder) holder).iv_select.setBackgroundResource(R.mipmap.selected);
                        ((MonthViewHolder) holder).tv_city.setText(this.list.get(position).getVillage());
                        ((MonthViewHolder) holder).tv_village.setText(this.list.get(position).getBuilding()+this.list.get(position).getUnit());
                    }
                    break;
                case TOP:
                    ((YearViewHolderTop) holder).qr_control.setText(this.list.get(position).getCity()+this.list.get(position).getArea()+this.list.get(position).getVillage());
                    if(this.list.get(position).getQrextend()==0){
                        ((YearViewHolderTop) holder).iv_top.setBackgroundResource(R.mipmap.addr_select);
                    }else{
                        ((YearViewHolderTop) holder).iv_top.setBackgroundResource(R.mipmap.addr_select_top);
                    }
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The listener is attached after the try block, so a row stays clickable even when binding
        // threw.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than taken from the bind
                // argument, so it reflects moves made after binding.
                int position = holder.getPosition();
                if (itemListener != null) {
                    itemListener.OnItemClickListener(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;

        switch (viewType) {
            case YEAR_TYPE:
                // The view is inflated with no parent, so the layout root's own size params are
                // lost; full width and wrap-content height are set explicitly instead.
                view = inflater.inflate(R.layout.control_content_qr, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new YearViewHolder(view);
            case MONTH_TYPE:
                view = inflater.inflate(R.layout.control_content_id, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new MonthViewHolder(view);
            case TOP:
                view = inflater.inflate(R.layout.control_content_top_qr, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new YearViewHolderTop(view);
        }
        // Reached only for a view type other than 0, 1 or 2; such a row is built like a type-0
        // row.
        view = inflater.inflate(R.layout.control_content_qr, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new YearViewHolder(view);
    }
    class YearViewHolder extends RecyclerView.ViewHolder {

        TextView qr_control;
        ImageView iv_top;
        public YearViewHolder(View view) {
            super(view);

            qr_control = (TextView) view.findViewById(R.id.tv_control);
            iv_top = (ImageView) view.findViewById(R.id.iv_top);

        }
    }
    /**
     * Uses the same view ids as YearViewHolder but is inflated from the separate top layout.
     */
    class YearViewHolderTop extends RecyclerView.ViewHolder {

        TextView qr_control;
        ImageView iv_top;
        public YearViewHolderTop(View view) {
            super(view);

            qr_control = (TextView) view.findViewById(R.id.tv_control);
            iv_top = (ImageView) view.findViewById(R.id.iv_top);

        }
    }

    class MonthViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_select;
        TextView tv_village;
        TextView tv_city;

        public MonthViewHolder(View view) {
            super(view);

            iv_select = (ImageView) view.findViewById(R.id.iv_select);
            tv_village = (TextView) view.findViewById(R.id.tv_village);
            tv_city = (TextView) view.findViewById(R.id.tv_city);

        }
    }

}
