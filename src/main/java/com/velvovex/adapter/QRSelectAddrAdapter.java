/*
 * Lists QRAddr items in a RecyclerView with four row kinds chosen by each item's getExtend()
 * value. Types 0 and 2 show the item's control text on the control_content and control_content_top
 * layouts, type 1 shows village, building and unit with a selection icon set by flag, and type 3
 * shows a fixed label. onCreateViewHolder and onBindViewHolder switch on the same constants, so
 * each cast in binding relies on the holder having been built for that type. Clicks are reported
 * to the listener as the adapter position, which indexes list.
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

public class QRSelectAddrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Compared against QRAddr.getExtend(); LIFT adds a fourth kind that reuses the control_content
     * layout with its own holder.
     */
    private final int YEAR_TYPE =0;
    private final int MONTH_TYPE =1;
    private final int TOP =2;
    private final int LIFT =3;

    private LayoutInflater inflater;
    private RecyclerViewItemListener itemListener;
    /**
     * Starts empty so getItemCount is 0 until setList is called.
     */
    private ArrayList<QRAddr> list=new ArrayList<>();

    public QRSelectAddrAdapter(Context context){
        inflater= LayoutInflater.from(context);
    }

    public void setItemListener(RecyclerViewItemListener itemListener){
        this.itemListener =itemListener;
    }
    /**
     * Keeps the caller's list itself, so later count and bind calls read it directly; a null list
     * makes getItemCount throw.
     */
    public void setList(ArrayList<QRAddr> list) {
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's extend value as the view type; a position outside the list throws.
        return list.get(position).getExtend();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        try {
            switch (getItemViewType(i)){
                // Type 0 rows show only the control text; unlike QRAddrAdapter there is no
                // qrextend icon.
                case YEAR_TYPE:
                    ((YearViewHolder)viewHolder).qr_control.setText(list.get(i).getQr_control());
                    break;
                case MONTH_TYPE:
                    // The flag only selects the icon, selects for 0 and selected otherwise; both
                    // branches put the village in tv_city and getBuilding()+getUnit() in
                    // tv_village.
                    if (list.get(i).getFlag()==0){
                        ((MonthViewHolder)viewHolder).iv_select.setBackgroundResource(R.mipmap.selects);
                        ((MonthViewHolder)viewHolder).tv_city.setText(list.get(i).getVillage());
                        ((MonthViewHolder)viewHolder).tv_village.setText(list.get(i).getBuilding()+list.get(i).getUnit());
                    }else{
                        ((MonthViewHolder)viewHolder).iv_select.setBackgroundResource(R.mipmap.selected);
                        ((MonthViewHolder)viewHolder).tv_city.setText(list.get(i).getVillage());
                        ((MonthViewHolder)viewHolder).tv_village.setText(list.get(i).getBuilding()+list.get(i).getUnit());
                    }
                    break;
                // Type 2 rows show the same control text, on the control_content_top layout.
                case TOP:
                    ((YearViewHolderTop)viewHolder).qr_control.setText(list.get(i).getQr_control());
                    break;
                // LIFT rows ignore the item's fields and always show the same fixed label.
                case LIFT:
                    ((LiftViewHolder)viewHolder).qr_control.setText("电梯");
                    break;
            }
        }catch (Exception e){
            // Exceptions, such as a holder of the wrong class, are only printed; the row keeps its
            // earlier content and the click listener is still attached.
            e.printStackTrace();
        }

        // Attached on every bind; the position is read from the holder at click time rather than
        // from i.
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
                // Inflating with a null parent drops the root layout params, so match-parent width
                // is set here.
                View view = inflater.inflate(R.layout.control_content,null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new YearViewHolder(view);
                break;
            case MONTH_TYPE:
                View view2 = inflater.inflate(R.layout.control_content_id,null);
                view2.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card

                viewHolder=new MonthViewHolder(view2);
                break;
            case TOP:
                View view4 = inflater.inflate(R.layout.control_content_top,null);
                view4.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new YearViewHolderTop(view4);
                break;
            // LIFT inflates the same layout as type 0 but wraps it in LiftViewHolder, the class
            // the LIFT case in onBindViewHolder casts to.
            case LIFT:
                View view5= inflater.inflate(R.layout.control_content,null);
                view5.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new LiftViewHolder(view5);
                break;
            // Values outside 0–3 get the type 0 layout, and onBindViewHolder has no case for them,
            // so they keep the layout's initial text.
            default:
                View view3= inflater.inflate(R.layout.control_content,null);
                view3.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new YearViewHolder(view3);
                break;
            }
        return viewHolder;
    }
    /**
     * Holder for type 0 rows; only the control text view is looked up.
     */
    class YearViewHolder extends RecyclerView.ViewHolder {
        TextView  qr_control;
        public YearViewHolder(View view) {
            super(view);
            qr_control =(TextView)view.findViewById(R.id.tv_control);
        }
    }
    /**
     * Holder for type 1 rows: village, building-and-unit text and the flag icon.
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
     * Looks up the same tv_control id, but in the control_content_top layout used for type 2.
     */
    class YearViewHolderTop extends RecyclerView.ViewHolder {
        TextView  qr_control;
        public YearViewHolderTop(View view) {
            super(view);
            qr_control =(TextView)view.findViewById(R.id.tv_control);
        }
    }
    /**
     * Holder for LIFT rows; its tv_control receives the fixed label.
     */
    class LiftViewHolder extends RecyclerView.ViewHolder {
        TextView  qr_control;
        public LiftViewHolder(View view) {
            super(view);
            qr_control =(TextView)view.findViewById(R.id.tv_control);
        }
    }
}
