/*
 * Lists Lift items in a RecyclerView, using each item's getExtend() value as its view type. Types
 * 0 and 2 show getVillage()+getBuilding()+getUnit() with an icon chosen by qrextend, and type 1
 * shows the current floor with a selection icon chosen by flag. The list given to setList is read
 * on every count, type lookup and bind. onCreateViewHolder and onBindViewHolder share the three
 * type constants, which must match the extend values in the data, and clicks reach the listener as
 * the row's adapter position.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovex.domain.Lift;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.util.LogUtil;

import java.util.ArrayList;

import velvovex.com.qingniu.R;

public class QRLiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Matched against Lift.getExtend(): 0 and 2 get text-and-icon rows, 1 a floor row, and any
     * other value the type 0 layout.
     */
    private final int YEAR_TYPE =0;
    private final int MONTH_TYPE =1;
    private final int TOP =2;

    private LayoutInflater inflater;
    private RecyclerViewItemListener itemListener;
    /**
     * Starts empty so the list shows no rows before setList is called.
     */
    private ArrayList<Lift> list=new ArrayList<>();

    public QRLiftAdapter(Context context){
        inflater= LayoutInflater.from(context);
    }

    public void setItemListener(RecyclerViewItemListener itemListener){
        this.itemListener =itemListener;
    }
    /**
     * Keeps the reference as given, so later changes to the caller's list are what binding reads;
     * a null list makes getItemCount throw.
     */
    public void setList(ArrayList<Lift> list) {
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the extend value of the item at this position; a position outside the list throws.
        return list.get(position).getExtend();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        try {
            // Logs the bound item's qrextend through LogUtil.
            LogUtil.log(""+list.get(i).getQrextend());
            switch (getItemViewType(i)){
                case YEAR_TYPE:
                    ((YearViewHolder)viewHolder).qr_control.setText(list.get(i).getVillage()+list.get(i).getBuilding()+list.get(i).getUnit());
                    // qrextend 0 gives the addr_select icon; any other value gives
                    // addr_select_top.
                    if(list.get(i).getQrextend()==0){
                        ((YearViewHolder)viewHolder).iv_top.setBackgroundResource(R.mipmap.addr_select);
                    }else{
                        ((YearViewHolder)viewHolder).iv_top.setBackgroundResource(R.mipmap.addr_select_top);
                    }

                    break;
                case MONTH_TYPE:
                    // Both branches show the current floor followed by the suffix 楼; only the icon
                    // differs, selects for flag 0 and selected otherwise.
                    if (list.get(i).getFlag()==0){
                        ((MonthViewHolder)viewHolder).iv_select.setBackgroundResource(R.mipmap.selects);
                        ((MonthViewHolder)viewHolder).tv_city.setText(list.get(i).getCurrentFloor()+"楼");
                    }else{
                        ((MonthViewHolder)viewHolder).iv_select.setBackgroundResource(R.mipmap.selected);
                        ((MonthViewHolder)viewHolder).tv_city.setText(list.get(i).getCurrentFloor()+"楼");
                    }
                    break;
                // Same text and icon rule as type 0, bound through YearViewHolderTop on the
                // control_content_top_qr layout.
                case TOP:
                    ((YearViewHolderTop)viewHolder).qr_control.setText(list.get(i).getVillage()+list.get(i).getBuilding()+list.get(i).getUnit());
                    if(list.get(i).getQrextend()==0){
                        ((YearViewHolderTop)viewHolder).iv_top.setBackgroundResource(R.mipmap.addr_select);
                    }else{
                        ((YearViewHolderTop)viewHolder).iv_top.setBackgroundResource(R.mipmap.addr_select_top);
                    }
                    break;
            }
        }catch (Exception e){
            // Errors are only printed; a failed cast or missing view leaves the row partly bound,
            // and binding still goes on to attach the click listener.
            e.printStackTrace();
        }

        // Attached on every bind; the holder's position is read when the click happens and is an
        // index into list.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position=viewHolder.getPosition();
                if(itemListener!=null){
                    itemListener.OnItemClickListener(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder=null;
        switch (i){
            case YEAR_TYPE:
                // A null parent means the layout's own root params are dropped, so match-parent
                // width is set here.
                View view = inflater.inflate(R.layout.control_content_qr,null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new QRLiftAdapter.YearViewHolder(view);
                break;
            case MONTH_TYPE:
                View view2 = inflater.inflate(R.layout.control_content_id,null);
                view2.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card

                viewHolder=new QRLiftAdapter.MonthViewHolder(view2);
                break;
            case TOP:
                View view4 = inflater.inflate(R.layout.control_content_top_qr,null);
                view4.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new QRLiftAdapter.YearViewHolderTop(view4);
                break;
            // Types other than 0–2 get the type 0 layout, but onBindViewHolder has no case for
            // them and leaves them unfilled.
            default:
                View view3= inflater.inflate(R.layout.control_content_qr,null);
                view3.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new QRLiftAdapter.YearViewHolder(view3);
                break;
            }
        return viewHolder;
    }
    /**
     * Holder for type 0 rows: the header text and the qrextend icon.
     */
    class YearViewHolder extends RecyclerView.ViewHolder {
        TextView qr_control;
        ImageView iv_top;
        public YearViewHolder(View view) {
            super(view);
            qr_control =(TextView)view.findViewById(R.id.tv_control);
            iv_top =(ImageView) view.findViewById(R.id.iv_top);
        }
    }
    /**
     * Holder for floor rows; onBindViewHolder writes only tv_city and iv_select.
     */
    class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView tv_city, tv_village;
        ImageView iv_select;
        public MonthViewHolder(View view) {
            super(view);
            iv_select=(ImageView) view.findViewById(R.id.iv_select);
            tv_village=(TextView)view.findViewById(R.id.tv_village);
            tv_city=(TextView)view.findViewById(R.id.tv_city);
        }
    }
    /**
     * Same view ids as YearViewHolder, found in the control_content_top_qr layout used for type 2.
     */
    class YearViewHolderTop extends RecyclerView.ViewHolder {
        TextView qr_control;
        ImageView iv_top;
        public YearViewHolderTop(View view) {
            super(view);
            qr_control =(TextView)view.findViewById(R.id.tv_control);
            iv_top =(ImageView) view.findViewById(R.id.iv_top);
        }
    }
}
