/*
 * Turns a JSON list of year entries into a flat list of rows for a RecyclerView. setData walks the
 * input and builds yearData: one year row per entry and, when the entry's "extend" is non-zero,
 * one month row after it for each value in its "month" array. getItemCount, getItemViewType and
 * onBindViewHolder read only yearData, so rows exist only after setData has run; the input array
 * is kept just for getData. Each built row stores "position", the index of its source entry, so a
 * clicked index into yearData can be mapped back to data.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovex.interfaces.RecyclerViewItemListener;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class OpenRecordYearAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * setData writes these as each row's "viewType", and getItemViewType returns that stored
     * number.
     */
    private final int YEAR_TYPE =1;
    private final int MONTH_TYPE =2;

    private Context context;
    private LayoutInflater inflater;
    private RecyclerViewItemListener itemListener;
    /**
     * Holds the last array given to setData, as given; it is empty only until the first call.
     */
    private JSONArray data=new JSONArray();
    /**
     * Flat rows built by setData, each with year, month (0 on year rows), viewType and position.
     * This is the adapter's only source for count, type and text.
     */
    private JSONArray yearData =new JSONArray();

    public OpenRecordYearAdapter(Context context){
        inflater= LayoutInflater.from(context);
        this.context = context;
    }

    public void setItemListener(RecyclerViewItemListener itemListener){
        this.itemListener =itemListener;
    }

    public JSONArray getYearData() {
        return yearData;
    }

    /**
     * Rebuilds yearData from an empty array, so a second call replaces rows rather than appending.
     * Example: [{year:2019, extend:0}, {year:2020, extend:1, month:[3,5]}] gives four rows: 2019
     * year (position 0), 2020 year (position 1), then month 3 and month 5 (both position 1). A
     * missing key or wrong type throws, and the catch leaves yearData with only the rows built
     * before that entry.
     */
    public void setData(JSONArray data) {
        yearData =new JSONArray();
        try {
            this.data=data;
            for(int i=0;i<data.length();i++){
                JSONObject jsonObject =data.getJSONObject(i);
                // A collapsed entry adds only its year row and never reads its "month" array, so
                // that key may be absent.
                if(jsonObject.getInt("extend")==0){
                    JSONObject object=new  JSONObject();
                    object.put("year",jsonObject.getInt("year"));
                    object.put("month",0);
                    object.put("viewType",YEAR_TYPE);
                    object.put("position",i);
                    yearData.put(object);
                }else{
                    JSONObject object=new  JSONObject();
                    object.put("year",jsonObject.getInt("year"));
                    object.put("month",0);
                    object.put("viewType",YEAR_TYPE);
                    object.put("position",i);
                    yearData.put(object);
                    // The year row is added first so its months follow it directly; each month row
                    // copies the parent's year and source index, and month holds the raw array
                    // element.
                    JSONArray jsonArray =jsonObject.getJSONArray("month");
                    for(int j=0;j<jsonArray.length();j++){
                        JSONObject object2=new  JSONObject();
                        object2.put("year",jsonObject.getInt("year"));
                        object2.put("month",jsonArray.get(j));
                        object2.put("viewType",MONTH_TYPE);
                        object2.put("position",i);
                        yearData.put(object2);
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        Log.i("tag",">>>>>>>>>"+yearData);
    }

    public JSONArray getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return yearData.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to YEAR_TYPE when the row is missing or has no int viewType, the same layout
        // the default branch of onCreateViewHolder uses.
        int viewType=YEAR_TYPE;
        try {
            viewType= yearData.getJSONObject(position).getInt("viewType");
        }catch (Exception e){
            e.printStackTrace();
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        try {
            // The holder was built by onCreateViewHolder for this same type, so each cast matches;
            // getString turns the stored int year or month into text.
            switch (getItemViewType(i)){
                case YEAR_TYPE:
                    ((YearViewHolder)viewHolder).tv_year.setText(yearData.getJSONObject(i).getString("year"));
                    break;
                case MONTH_TYPE:
                    ((MonthViewHolder)viewHolder).tv_month.setText(""+yearData.getJSONObject(i).getString("month"));
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Attached on every bind; the position is read from the holder when the click happens
        // instead of using i, and it indexes yearData, not data.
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
                // Inflating with a null parent drops the layout's root params, so width and height
                // are set here to make each row span the list width.
                View view = inflater.inflate(R.layout.year_content,null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new YearViewHolder(view);
                break;
            case MONTH_TYPE:
                View view2 = inflater.inflate(R.layout.month_content,null);
                view2.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));  //setting layout parameters for card
                viewHolder=new MonthViewHolder(view2);
                break;
            // Unknown types still get a year row, so a non-null holder is returned for every type.
            default:
                View view3 = inflater.inflate(R.layout.year_content,null);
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
     * Caches the year TextView so binding does not search the view tree each time.
     */
    class YearViewHolder extends RecyclerView.ViewHolder {
        TextView  tv_year;
        public YearViewHolder(View view) {
            super(view);
            tv_year =(TextView)view.findViewById(R.id.tv_year);
        }
    }
    /**
     * Caches the month TextView for MONTH_TYPE rows.
     */
    class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView  tv_month;
        public MonthViewHolder(View view) {
            super(view);
            tv_month =(TextView)view.findViewById(R.id.tv_month);
        }
    }
}
