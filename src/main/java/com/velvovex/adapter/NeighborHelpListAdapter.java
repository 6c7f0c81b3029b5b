/*
 * Builds the list rows for neighbor-help posts from a JSONArray in which each element holds a
 * "neighbor_help" object plus "comment" and "adminComment" arrays. getView inflates a fresh row
 * for each call, fills the avatar, name, text and time, adds an image grid whose tap opens a
 * full-screen zoomable pager dialog, and adds the comment rows by hand. Tapping a row's comment
 * label stores that row's index in `no` and shows one shared bottom popup. Its send button posts
 * the typed text with that row's post "no" through VolleyNet, and replies go to the caller's
 * handler. A single tap on a zoom image calls onSingTouch, which closes the open pager dialog.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.RoundRectImageView;
import com.velvovex.view.MyGridView;
import com.velvovex.view.ZoomImageView;
import com.velvovex.view.ZoomViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * 类描述：
 *         邻里帮助ListViewadapter
 */
@SuppressLint("InflateParams")
public class NeighborHelpListAdapter extends BaseAdapter implements ZoomImageView.OnSingleTouchListener
{
	
	/**
	 * Replaced by setData without any notify call, so the list redraws only when the caller
	 * triggers it.
	 */
	private JSONArray data = new JSONArray();
	private LayoutInflater inflater;
	private Context context ;
	/**
	 * The popup and its input widgets are created once in setpop and shared by every row.
	 */
	private EditText et_comment;
	private Button bt_send;
	private PopupWindow pop = null;
	/**
	 * The popup is shown only while this is true. It starts true.
	 */
	private boolean popflag = true;
	/**
	 * Index into data of the row whose comment label was tapped last. The send button reads it to
	 * find which post the comment belongs to.
	 */
	private int no = 0;
	/**
	 * Commenter name read once from the "name" preference. It is "" when that key is missing.
	 */
	private String name;
	/**
	 * Vertical offset passed to showAtLocation together with Gravity.BOTTOM.
	 */
	private int height;
	/**
	 * Anchor view for the popup, also used to get the InputMethodManager when sending.
	 */
	private View view ;
	/**
	 * The pager dialog currently shown. onSingTouch dismisses it and clears this field.
	 */
	private Dialog dialog = null;
	
	private SharedPreferences sp;
	
	/**
	 * Receives the result of the comment request sent by VolleyNet.
	 */
	private Handler handler;

	/**
	 * The order of the steps matters: inflater and context must be set before setpop, because
	 * setpop inflates the popup layout and loads its background through context.
	 */
	public NeighborHelpListAdapter( Context context,View view, Handler handler)
	{
		
		sp = context.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
		this.handler = handler;
		this.view = view;
		// Registered through the class rather than an instance, so single taps on the pager's zoom
		// images reach this adapter's onSingTouch.
		ZoomImageView.setOnSingleTouchListener(this);
		inflater = LayoutInflater.from(context);  
		this.context = context ;
		this.name = sp.getString("name", "");
		setpop();
	}
	
	public JSONArray getData()
	{
		return data;
	}
	public void setData(JSONArray data)
	{
		this.data = data;
	}
	
	/**
	 * Builds the comment popup. It is focusable so the EditText can take the keyboard, and it has
	 * a background drawable so that touching outside dismisses it.
	 */
	private void setpop()
	{
		View vi = inflater.inflate(R.layout.public_content, null);
		pop = new PopupWindow(vi, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		et_comment = (EditText) vi.findViewById(R.id.et_content);
		bt_send = (Button)vi.findViewById(R.id.bt_send);
	    pop.setFocusable(true);
        pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_pop_comment));
        pop.setOutsideTouchable(true);
        
       bt_send.setOnClickListener(new View.OnClickListener()
       {
		@Override
		public void onClick(View v)
		{
			// Blank text only shows a toast and sends nothing. The keyboard is hidden below in
			// both branches.
			if(TextUtils.isEmpty(et_comment.getText().toString()))
			{
				Toast.makeText(context, "内容为空", Toast.LENGTH_SHORT).show();
			}else
			{
				try
				{
					// Request body: the poster name, the text, and the "no" of the post at index
					// `no`. If data has shrunk since the tap, getJSONObject throws, the catch logs
					// it, and the popup stays open.
					JSONObject parms = new JSONObject();
	        		parms.put("comment_person", name);
	        		parms.put("comment_content", et_comment.getText().toString());
	        		parms.put("neighbor_no",data.getJSONObject(no).getJSONObject("neighbor_help").getString("no"));
	        		VolleyNet.loadRequest(context, handler, parms, Action.NEIGHBORCOMMENT);
	        		
	        		// Dismissed only after the request has been handed to VolleyNet, so on any
	        		// exception the popup stays open with the text still in it.
	        		pop.dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			// Uses the clicked button's window token to hide the keyboard after either branch.
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive())
			{
			    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

		    }

		}
       });
        
	}


	@Override
	public int getCount()
	{
		return data.length();
	}


	@Override
	@SuppressLint({ "ViewHolder"})
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A new holder and a new inflated row are made on every call and convertView is never
		// reused. Each row's comment containers therefore start empty, which is why the loops
		// below can add views without clearing anything first.
		final ViewHolder holder = new ViewHolder();
		convertView = inflater.inflate(R.layout.neighbor_list_content, null);
		holder.iv_img = (RoundRectImageView) convertView.findViewById(R.id.iv_repair_img);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_user_name);
		holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		holder.tv_comment  = (TextView) convertView.findViewById(R.id.tv_comment);
		holder.gv_img = (MyGridView) convertView.findViewById(R.id.gv_phone);
		holder.ll_admin_comment = (LinearLayout) convertView.findViewById(R.id.ll_admincomment);
		holder.ll_comment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
		holder.tv_comment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The toggle is posted through a new Handler with zero delay, so it runs after the
				// current click has been handled.
				final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 0);
				
				if(popflag)
				{
					pop.showAtLocation(view, Gravity.BOTTOM, 0, height);
				}
				// Captures this row's final position, so a later send posts against the post that
				// was tapped.
				no = position;
			}
		});
									
		try
		{
			JSONObject neighbor = new JSONObject();
			JSONArray comment = new JSONArray();
			JSONArray adminComment = new JSONArray();
			// A missing key throws JSONException. The catch at the end skips the rest of the row
			// and leaves the widgets as the layout inflated them.
			neighbor = data.getJSONObject(position).getJSONObject("neighbor_help");
            comment = data.getJSONObject(position).getJSONArray("comment");
            adminComment = data.getJSONObject(position).getJSONArray("adminComment");
            ImageLoaderUtil.circleImageLoader(holder.iv_img, neighbor.getString("img"));
            holder.tv_name.setText(neighbor.getString("name"));
            holder.tv_content.setText(neighbor.getString("content"));
            // Keeps the first 19 characters, the length of a "yyyy-MM-dd HH:mm:ss" stamp. A
            // shorter string throws StringIndexOutOfBoundsException, which the outer catch also
            // swallows.
            holder.tv_time.setText(neighbor.getString("neighbor_help_time").substring(0, 19));
            // The grid is made visible only when there is at least one image. Otherwise it keeps
            // the visibility the layout gives it.
            if(neighbor.getJSONArray("repair_img").length()>0)
            {
            	holder.gv_img.setVisibility(View.VISIBLE);
            	RepairGridViewAdapter adapt = new RepairGridViewAdapter(context);
            	adapt.setData(neighbor.getJSONArray("repair_img"));
            	holder.gv_img.setAdapter(adapt);
            	holder.gv_img.setSelector(R.drawable.select_gridview_repair);
            	holder.gv_img.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener()
            	{
					
					@Override
					public boolean onTouchInvalidPosition(int motionEvent)
					{
						return false;
					}
				});
            	
            	// Final copy so the item-click listener below can read the image list.
            	final JSONArray imgArr = neighbor.getJSONArray("repair_img");
            	holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener()
            	{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
					{
						// A new full-screen dialog is built for each tap and kept in the field, so
						// onSingTouch can close it.
						dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_NoActionBar);
						dialog.setContentView(R.layout.yf_dialog_view_pager);
						ZoomViewPager zoomViewPager = (ZoomViewPager) dialog.findViewById(R.id.zoomViewPager);
						final TextView tv_pageCount = (TextView) dialog.findViewById(R.id.tv_page_count);
						final JSONArray url = imgArr;
						// One ZoomImageView is created per page. If getString fails, urlData stays
						// null and is still passed to the loader.
						zoomViewPager.setAdapter(new CommonPagerAdapter<String>(url)
						{
							@Override
							public View instantiateItem(ViewGroup container, final int itemPosition)
							{
								
								ZoomImageView view = new ZoomImageView(container.getContext());
								view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								String urlData = null;
								try
								{
									urlData = url.getString(itemPosition);
								} catch (JSONException e1)
								{
									e1.printStackTrace();
								}
								ImageLoaderUtil.imageloader(view, urlData);
								container.addView(view);
			                    return view;
							}
						});
						// Opens at the tapped image. The counter is 1-based: tapping the third of
						// five images gives position 2 and the text "3 / 5".
						zoomViewPager.setCurrentItem(position);
						tv_pageCount.setText((position + 1) + " / " + url.length());
						zoomViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
						{
							@Override
							public void onPageScrollStateChanged(int state)
							{

							}
							@Override
							public void onPageScrolled(int page, float offset, int offsetPixels)
							{

							}
							@Override
							public void onPageSelected(int page)
							{
								// Recomputes the count on each page change and updates the label
								// only when there are images.
								int pageCount = url.length();
								if (pageCount > 0)
								{
									tv_pageCount.setText((page + 1) + " / " + pageCount);
								}
							}
						});
						dialog.show();
					}
				});
            }
            // Each admin entry adds a header row (the person plus a "物业" badge), then the content,
            // then the time. A gray separator follows every entry except the last, so three
            // entries get two separators.
            for(int i=0;i<adminComment.length();i++)
            {
            	LinearLayout lin = new LinearLayout(context);
    			lin.setOrientation(LinearLayout.HORIZONTAL);
    			TextView tv_type = new TextView(context);
    			TextView tv_status = new TextView(context);
    			TextView tv_time = new TextView(context);
    			tv_type.setTextSize(13);
    			tv_status.setTextSize(12);
    			tv_time.setTextSize(11);
            	LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            	params1.leftMargin = 20;
            	params1.topMargin = 20;
            	params1.bottomMargin = 10;
            	tv_type.setGravity(Gravity.START);
            	params2.leftMargin = 20;
            	params2.topMargin = 20;
            	params2.bottomMargin = 10;
            	tv_status.setGravity(Gravity.START);
    			lin.addView(tv_type,params1);
    			lin.addView(tv_status,params2);
    			tv_type.setText(adminComment.getJSONObject(i).getString("admin_comment_person"));
    			tv_type.setTextColor(context.getResources().getColor(R.color.dark_gray));
    			tv_status.setText("物业");
    			tv_status.setTextColor(context.getResources().getColor(R.color.wuye));
    			tv_status.setBackgroundResource(R.drawable.shape_wuye);
    			
    			 // Reassigning params1 does not affect tv_type, because addView has already
    			 // attached the earlier params to it.
    			 params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    			 holder.ll_admin_comment.addView(lin,params1);
    			 
    			 TextView tv_content = new TextView(context);
    			 // These 10 by 10 params are replaced when the view is added with params1 below.
    			 tv_content.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
    			 
    			 params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    			 params1.leftMargin = 20;
    			 params1.bottomMargin = 10;
    			 tv_content.setTextSize(12);
    			 tv_content.setText(adminComment.getJSONObject(i).getString("admin_comment_content"));
    			 holder.ll_admin_comment.addView(tv_content,params1);
    			 							
    			 params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    			 params1.bottomMargin = 10;
    			 params1.leftMargin = 20;
    			 // The same 19-character cut as the post time. If it throws, the entries added so
    			 // far stay and the remaining comments are skipped.
    			 tv_time.setText(adminComment.getJSONObject(i).getString("admin_comment_time").substring(0, 19));
    			 tv_time.setTextColor(context.getResources().getColor(R.color.dark_gray));
    			 holder.ll_admin_comment.addView(tv_time,params1);
    			 
    			 TextView line = new TextView(context);
    			 line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
    			 line.setBackgroundColor(context.getResources().getColor(R.color.gray));
    			 if(i!=adminComment.length()-1)
    			 {
    				holder.ll_admin_comment.addView(line);
    			 }
    			
            }
           // Each user comment adds a horizontal row of "person:" followed by the content, with a
           // separator between entries but none after the last.
           for(int i=0;i<comment.length();i++)
           {
        	   LinearLayout lin = new LinearLayout(context);
        	   lin.setOrientation(LinearLayout.HORIZONTAL);
        	   TextView tv_user = new TextView(context);
        	   TextView tv_content = new TextView(context);
        	   tv_user.setTextSize(12);
        	   tv_content.setTextSize(12);
        	   
        	   LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
   			   LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
   			   params2.bottomMargin = 10;
   			   params2.rightMargin = 20;
   			   params2.gravity = Gravity.END;
   			   tv_content.setGravity(Gravity.START);
   			   params1.gravity = Gravity.START;
   			   params1.leftMargin = 20;
   			   params1.topMargin = 20;
   			   params1.bottomMargin = 10;
   			   tv_user.setGravity(Gravity.START);
        	   lin.addView(tv_user,params1);
        	   lin.addView(tv_content,params2);
        	   
        	   tv_content.setText(comment.getJSONObject(i).getString("comment_content"));
        	   tv_user.setText(comment.getJSONObject(i).getString("comment_person")+":");
        	   tv_user.setTextColor(context.getResources().getColor(R.color.dark_gray));
        	   
        	   params1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
   			   params1.topMargin = 20;
        	   
        	   // The outer row gets a fresh match-width params, separate from the params objects
        	   // already attached to the two text views.
        	   holder.ll_comment.addView(lin,params1);
   			 TextView line = new TextView(context);
   			 line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
   			 line.setBackgroundColor(context.getResources().getColor(R.color.gray));
   			 if(i!=comment.length()-1)
   			 {
   				holder.ll_comment.addView(line);
   			 }
           }
            
            
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		// Returned even after an exception, so a bad element shows a partly filled row rather than
		// breaking the list.
		return convertView;
	}
	
	/**
	 * Used only inside a single getView call. It is never stored on the row with setTag.
	 */
	class ViewHolder
	{
		RoundRectImageView iv_img;
		TextView tv_name;
		TextView tv_content;
		TextView tv_time;
		TextView tv_comment;
		LinearLayout ll_admin_comment;
		MyGridView gv_img;
		LinearLayout ll_comment;
	}

	/**
	 * Closes the dialog opened from the image grid and clears the field, so the next image tap
	 * builds a new one.
	 */
	@Override
	public void onSingTouch()
	{
		dialog.dismiss();
		dialog = null;
	}

	/**
	 * Returns null for every position, so callers read rows through getData().
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	/**
	 * Returns 0 for every position.
	 */
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	

}
