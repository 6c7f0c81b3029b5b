/*
 * Shows door-opening records from a JSONArray in RecyclerView rows: the phone, the time, the
 * "door" value in the address field, and an upload-state badge chosen from the integer "falg".
 * There is one view type. setData replaces the array and does not notify the adapter.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

import velvovex.com.qingniu.R;

public class OpenRecordMonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	
	/**
	 * Each element must have "phone", "falg", "time" and "door". A missing key stops binding that
	 * row in the catch, leaving the later fields unset.
	 */
	private JSONArray data = new JSONArray();
	private LayoutInflater inflater;
	private Context context;
	
	public OpenRecordMonthAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	
	public void setData(JSONArray data)
	{
		this.data = data;
	}
	@Override
	public int getItemCount()
	{
		return data.length();
	}
	
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		try
		{
			((MonthViewHolder) viewHolder).tv_phone.setText(data.getJSONObject(position).getString("phone"));
			// 0 selects the "未上传" text and its background, and 1 selects "已上传" with the other
			// background. Any other value leaves tv_state unchanged.
			if(data.getJSONObject(position).getInt("falg")==0)
			{
				((MonthViewHolder) viewHolder).tv_state.setText("未上传");
				((MonthViewHolder) viewHolder).tv_state.setBackgroundResource(R.drawable.shape_record_state);
			}else if(data.getJSONObject(position).getInt("falg")==1)
			{
				((MonthViewHolder) viewHolder).tv_state.setText("已上传");
				((MonthViewHolder) viewHolder).tv_state.setBackgroundResource(R.drawable.shape_record_state_now);
			}
			((MonthViewHolder) viewHolder).tv_time.setText(data.getJSONObject(position).getString("time"));
			((MonthViewHolder) viewHolder).tv_addr.setText(data.getJSONObject(position).getString("door"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflated without a parent, so the full-width, wrap-height params are set by hand on the
		// next line.
		View view = inflater.inflate(R.layout.content_open_door_record,null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		MonthViewHolder viewHolder = new MonthViewHolder(view);
		return viewHolder;
	}
	
	class MonthViewHolder extends RecyclerView.ViewHolder
	{
		TextView tv_phone;
		TextView tv_time;
		TextView tv_state;
		TextView tv_addr;
		public MonthViewHolder(View itemView)
		{
			super(itemView);
			tv_phone = (TextView) itemView.findViewById(R.id.tv_phone);
			tv_state = (TextView) itemView.findViewById(R.id.tv_state);
			tv_time = (TextView) itemView.findViewById(R.id.tv_time);
			tv_addr = (TextView) itemView.findViewById(R.id.tv_addr);
		}
		
	}
	

}
