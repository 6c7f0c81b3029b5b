/*
 * Binds notice entries from a JSONArray to RecyclerView rows showing a shortened time and a
 * prefixed title. A row shows the "new" icon when its "no" appears in the separate list given to
 * setList. Row taps are passed on as adapter positions to the optional RecyclerViewItemListener
 * set through setItemListener.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovex.interfaces.RecyclerViewItemListener;

import java.util.ArrayList;

import org.json.JSONArray;

import velvovex.com.qingniu.R;

/**
 * 类描述：通知公告适配器
 *
 */
public class NoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
	
	private JSONArray data = new JSONArray();
	private LayoutInflater inflater;
	private RecyclerViewItemListener itemListener = null;
	/**
	 * Holds the "no" values to flag. contains uses equals, so the entries must be Strings: an
	 * Integer 5 does not match the string "5".
	 */
	private ArrayList list = new ArrayList();
	
	public NoticeListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}
	public void setItemListener(RecyclerViewItemListener itemListener)
	{
		this.itemListener = itemListener;
	}
	
	public JSONArray getData()
	{
		return data;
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
	
	public void setList(ArrayList list)
	{
		this.list = list;
	}
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
	{
		// Holders are never reused for another position, so the iv_new shown below never needs to
		// be hidden again.
		viewHolder.setIsRecyclable(false);
		try
		{
			((ItemViewHolder) viewHolder).tv_time.setText(data.getJSONObject(position).getString("time").substring(0, 19));
			((ItemViewHolder) viewHolder).tv_title.setText("【温馨提示】   "+data.getJSONObject(position).getString("title"));
			// Only makes the icon visible. Otherwise it keeps the layout's own visibility. A
			// missing key or a time shorter than 19 characters stops the binding in the catch.
			if(list.contains(data.getJSONObject(position).getString("no")))
			{
				((ItemViewHolder) viewHolder).iv_new.setVisibility(View.VISIBLE);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		viewHolder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read when the click happens rather than captured at bind time, so the listener
				// gets the holder's current position.
				int pos = viewHolder.getPosition();
				if(itemListener != null)
		        {
					itemListener.OnItemClickListener(pos);
		        }
			}
		});
		
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflated without a parent, which drops the root layout params, so match-width and
		// wrap-height params are set explicitly.
		View view = inflater.inflate(R.layout.notice_list_content, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		RecyclerView.ViewHolder viewHolder = new ItemViewHolder(view);
		return viewHolder;
	}
	
	class  ItemViewHolder extends RecyclerView.ViewHolder
	{
		TextView tv_time;
		TextView tv_title;
		ImageView iv_new;
		
		public ItemViewHolder(View itemView)
		{
			super(itemView);
			tv_time = (TextView) itemView.findViewById(R.id.tv_time);
			tv_title = (TextView) itemView.findViewById(R.id.tv_title);
			iv_new = (ImageView) itemView.findViewById(R.id.iv_new);
		}
	}


	/**
	 * Does nothing. Item clicks go through the per-row listeners set in onBindViewHolder.
	 */
	@Override
	public void onClick(View v)
	{
		
	}
	

}
