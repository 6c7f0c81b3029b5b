/*
 * Shows repair requests as a RecyclerView list built from a JSONArray, where each element holds a
 * "repair" object plus "comment" and "adminComment" arrays. Each row shows the requester's avatar,
 * name, text, time and solved state, an optional photo grid and two comment lists built as views
 * at bind time. Every row shares one bottom popup for writing a comment: tapping a row's comment
 * label stores that row's index in no, and the send button reads it to pick the repair number.
 * Sending goes through VolleyNet, and the reply reaches the Handler passed in. Tapping a photo
 * opens a full-screen zoomable pager, which a single tap closes through onSingTouch.
 */
package com.velvovex.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.BackgroundDark;
import com.velvovex.util.RoundRectImageView;
import com.velvovex.view.MyGridView;
import com.velvovex.view.ZoomImageView;
import com.velvovex.view.ZoomViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class RepairAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ZoomImageView.OnSingleTouchListener {
    private LayoutInflater inflater;
    private JSONArray data = new JSONArray();
    private Context context;
    private View view;
    private PopupWindow pop = null;
    private boolean popflag = false;
    private EditText et_comment;
    private Button bt_send;
    private String name;
    /**
     * Index into data of the row whose comment label was last tapped; the send handler reads it,
     * so it must be set before the popup is shown.
     */
    private int no = 0;
    private Handler handler;
    private int height;
    /**
     * The open photo pager, kept so onSingTouch can dismiss it; null while none is shown.
     */
    private Dialog dialog = null;
    private SharedPreferences sp;

    private int currentPosition = -1;

    public RepairAdapter(Context context, View v, Handler handler) {
        // The "name" and "phone" entries of this preferences file fill the comment_person and
        // phone fields of each comment sent.
        sp = context.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
        this.handler = handler;
        view = v;
        // The listener is set through a static method on ZoomImageView, so single taps on any zoom
        // image call this adapter's onSingTouch.
        ZoomImageView.setOnSingleTouchListener(this);
        inflater = LayoutInflater.from(context);
        this.context = context;
        name = sp.getString("name", "");
        // The comment popup is built once here and reused for every row.
        setpop();
    }

    public JSONArray getData() {
        return data;
    }

    /**
     * Only the reference is swapped; nothing here notifies the RecyclerView, so the caller has to
     * refresh the list.
     */
    public void setData(JSONArray data) {
        this.data = data;

    }

    /**
     * Builds the shared comment popup: an input box and a send button inside a full-width,
     * content-height PopupWindow at the bottom of the screen.
     */
    private void setpop() {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.public_content,
                null);
        et_comment = (EditText) textEntryView.findViewById(R.id.et_content);
        et_comment.setFocusable(true);
        et_comment.setFocusableInTouchMode(true);
        et_comment.requestFocus();
        bt_send = (Button) textEntryView.findViewById(R.id.bt_send);
        pop = new PopupWindow(context);
        pop.setFocusable(true);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // ADJUST_RESIZE lets the popup move up above the soft keyboard instead of being covered by
        // it.
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_pop_comment));
        pop.setContentView(textEntryView);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Resets the window background alpha to 1 (fully opaque) whenever the popup
                // closes, however it was closed.
                BackgroundDark.setBackgroundViewDark(1f, context);
            }
        });
        bt_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blank input only shows a toast and leaves the popup open, so the user can keep
                // typing.
                if (TextUtils.isEmpty(et_comment.getText().toString())) {
                    Toast.makeText(context, "内容为空", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(et_comment.getText().toString())) {
                    try {
                        JSONObject temp = new JSONObject();
                        temp.put("comment_person", name);
                        temp.put("comment_content", et_comment.getText().toString());
                        // The repair number comes from the row stored in no, so the comment is
                        // sent for the row whose label opened the popup.
                        temp.put("repair_no", data.getJSONObject(no).getJSONObject("repair").getString("no"));
                        temp.put("phone", sp.getString("phone", ""));
                        temp.put("url", "");
                        // The request runs asynchronously, and its result is delivered to the
                        // Handler given to the constructor; the popup closes as soon as the
                        // request is queued.
                        VolleyNet.loadRequest(context, handler, temp, Action.REPAIRCOMMENT);
                        pop.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for both empty and non-empty input, so the keyboard is hidden after every
                // tap on send.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Holders are never reused, because the comment containers below are only appended to and
        // never cleared; a recycled holder would pile comments from earlier rows onto the new one.
        holder.setIsRecyclable(false);
        currentPosition = position;
        ((ItemViewHolder) holder).tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the tapped label's window at the bottom edge; no is set
                // right after, before any send can happen.
                pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                no = position;
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard so it opens together with the popup.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        try {
            JSONObject repair = new JSONObject();
            JSONArray comment = new JSONArray();
            // A missing "repair", "comment" or "adminComment" key throws here and jumps to the
            // catch, so the row stays unfilled.
            repair = data.getJSONObject(position).getJSONObject("repair");
            comment = data.getJSONObject(position).getJSONArray("comment");
            JSONArray admincomment = data.getJSONObject(position).getJSONArray("adminComment");
            ImageLoaderUtil.circleImageLoader(((ItemViewHolder) holder).iv_img, repair.getString("img"));
            ((ItemViewHolder) holder).tv_name.setText(repair.getString("name"));
            ((ItemViewHolder) holder).tv_content.setText(repair.getString("content"));
            ((ItemViewHolder) holder).tv_time.setText(repair.getString("repair_time").substring(0, 19));
            // Only the string "1" counts as solved; any other state value, including an absent
            // one, is shown as unsolved with the dark red style.
            if ("1".equals(repair.getString("state"))) {
                ((ItemViewHolder) holder).tv_state.setBackgroundResource(R.drawable.shape_repair_state);
                ((ItemViewHolder) holder).tv_state.setText("已解决");
                ((ItemViewHolder) holder).tv_state.setTextColor(context.getResources().getColor(R.color.repair_state));
            } else {
                ((ItemViewHolder) holder).tv_state.setBackgroundResource(R.drawable.shape_repair_stateed);
                ((ItemViewHolder) holder).tv_state.setText("未解决");
                ((ItemViewHolder) holder).tv_state.setTextColor(context.getResources().getColor(R.color.dark_red));
            }

            RepairGridViewAdapter adapter;
            // The grid is filled only when there is at least one photo; with none, its visibility
            // is left as the layout sets it.
            if (repair.getJSONArray("repair_img").length() > 0) {
                ((ItemViewHolder) holder).gv_img.setVisibility(View.VISIBLE);
                adapter = new RepairGridViewAdapter(context);
                adapter.setData(repair.getJSONArray("repair_img"));
                ((ItemViewHolder) holder).gv_img.setAdapter(adapter);
                ((ItemViewHolder) holder).gv_img.setSelector(R.drawable.select_gridview_repair);
                ((ItemViewHolder) holder).gv_img.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener() {

                    // Returns false for every touch on an empty area of the grid.
                    @Override
                    public boolean onTouchInvalidPosition(int motionEvent) {
                        return false;
                    }
                });
                // Final copy of the photo URL array, shared by the click listener, the pager
                // adapter and the page counter.
                final JSONArray url = repair.getJSONArray("repair_img");
                ((ItemViewHolder) holder).gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int index, long id) {
                        // A full-screen dialog without an action bar is created on each photo tap
                        // and stored in the field, so the single-tap callback can close it.
                        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
                        dialog.setContentView(R.layout.yf_dialog_view_pager);
                        ZoomViewPager zoomViewPager = (ZoomViewPager) dialog.findViewById(R.id.zoomViewPager);
                        final TextView pageCount = (TextView) dialog.findViewById(R.id.tv_page_count);
                        // Each page is a new ZoomImageView loaded from the URL at that page index;
                        // an entry that cannot be read as a string leaves url1 null.
                        zoomViewPager.setAdapter(new CommonPagerAdapter<String>(url) {
                            @Override
                            public View instantiateItem(ViewGroup container, int position) {
                                ZoomImageView pagerView = new ZoomImageView(container.getContext());
                                pagerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

                                String url1 = null;
                                try {
                                    url1 = url.getString(position);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ImageLoaderUtil.imageloader(pagerView, url1);
                                container.addView(pagerView);
                                return pagerView;

                            }
                        });
                        // Opens the pager on the tapped photo; tapping the third of five photos
                        // gives index 2 and the counter "3 / 5".
                        zoomViewPager.setCurrentItem(index);
                        pageCount.setText((index + 1) + " / " + url.length());
                        // 为viewpager添加页面滑动事件监听器
                        zoomViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int page) {
                                // The counter is updated only while the array has at least one
                                // URL.
                                int mPagerCount = url.length();
                                if (mPagerCount > 0) {
                                    pageCount.setText((page + 1) + " / " + mPagerCount);
                                }
                            }

                            @Override
                            public void onPageScrolled(int page, float offset, int offsetPixels) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });

                        dialog.show();
                    }

                });
            }

            // Each staff comment adds three views: a row with the person's name and a
            // property-staff badge, the comment text, and its time cut to 19 characters.
            for (int i = 0; i < admincomment.length(); i++) {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView tv_name = new TextView(context);
                TextView tv_mode = new TextView(context);
                TextView tv_time = new TextView(context);
                tv_name.setTextSize(13);
                tv_mode.setTextSize(12);
                tv_time.setTextSize(11);

                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lParams1.leftMargin = 20;
                lParams1.topMargin = 20;
                lParams1.bottomMargin = 10;
                tv_name.setGravity(Gravity.START);

                lParams2.leftMargin = 20;
                lParams2.topMargin = 20;
                lParams2.bottomMargin = 10;
                tv_mode.setGravity(Gravity.START);
                linearLayout.addView(tv_name, lParams1);
                linearLayout.addView(tv_mode, lParams2);
                tv_name.setText(admincomment.getJSONObject(i).getString("admin_comment_person"));
                tv_name.setTextColor(context.getResources().getColor(R.color.dark_gray));
                // Fixed badge text that marks the entry as a reply from property staff.
                tv_mode.setText("物业");
                tv_mode.setTextColor(context.getResources().getColor(R.color.wuye));
                tv_mode.setBackgroundResource(R.drawable.shape_wuye);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((ItemViewHolder) holder).ll_admin_comment.addView(linearLayout, layoutParams);

                TextView divider1 = new TextView(context);
                divider1.setLayoutParams(new LinearLayout.LayoutParams(10, 10));

                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutParams2.leftMargin = 20;
                layoutParams2.bottomMargin = 10;
                TextView ptv_con = new TextView(context);
                ptv_con.setTextSize(13);
                ptv_con.setText(admincomment.getJSONObject(i).getString("admin_comment_content"));
                ((ItemViewHolder) holder).ll_admin_comment.addView(ptv_con, layoutParams2);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutParams1.bottomMargin = 10;
                layoutParams1.leftMargin = 20;
                tv_time.setText(admincomment.getJSONObject(i).getString("admin_comment_time").substring(0, 19));
                tv_time.setTextColor(context.getResources().getColor(R.color.dark_gray));
                ((ItemViewHolder) holder).ll_admin_comment.addView(tv_time, layoutParams1);
                TextView divider = new TextView(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(context.getResources().getColor(R.color.gray));
                // A 1-pixel gray divider goes between entries but not after the last; with three
                // comments, two dividers are added.
                if (i != admincomment.length() - 1) {
                    ((ItemViewHolder) holder).ll_admin_comment.addView(divider);
                }
            }
            // Each user comment is one horizontal row of "person:" followed by the text, with the
            // same divider rule as the staff comments.
            for (int i = 0; i < comment.length(); i++) {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView tv_name = new TextView(context);
                TextView tv_content = new TextView(context);
                tv_name.setTextSize(13);
                tv_content.setTextSize(13);

                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lParams2.bottomMargin = 10;
                lParams2.rightMargin = 20;
                lParams2.topMargin = 20;
                // The text view is pushed toward the end of the row, while the name keeps to the
                // start.
                lParams2.gravity = Gravity.END;
                tv_content.setGravity(Gravity.START);
                lParams1.gravity = Gravity.START;
                lParams1.leftMargin = 20;
                lParams1.topMargin = 20;
                lParams1.bottomMargin = 10;
                tv_name.setGravity(Gravity.START);
                linearLayout.addView(tv_name, lParams1);
                linearLayout.addView(tv_content, lParams2);
                tv_content.setText(comment.getJSONObject(i).getString("comment_content"));
                tv_name.setText(comment.getJSONObject(i).getString("comment_person") + ":");
                tv_name.setTextColor(context.getResources().getColor(R.color.dark_gray));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutParams.topMargin = 20;
                ((ItemViewHolder) holder).ll_comment.addView(linearLayout, layoutParams);
                TextView divider = new TextView(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(context.getResources().getColor(R.color.gray));
                if (i != comment.length() - 1) {
                    ((ItemViewHolder) holder).ll_comment.addView(divider);
                }
            }
        } catch (Exception e) {
            // Any JSON or substring failure ends here, so the views added before the failing step
            // stay in the row.
            e.printStackTrace();
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the width and height are set explicitly on the next line;
        // otherwise the row would not fill the list width.
        View mView = inflater.inflate(R.layout.repair_list_content, null);
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ItemViewHolder holder = new ItemViewHolder(mView);
        return holder;
    }

    /**
     * Caches the row's fixed views; the comment containers are filled dynamically in
     * onBindViewHolder.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        RoundRectImageView iv_img;
        TextView tv_name;
        TextView tv_state;
        TextView tv_content;
        TextView tv_time;
        TextView tv_comment;
        LinearLayout ll_comment;
        LinearLayout ll_admin_comment;
        MyGridView gv_img;

        public ItemViewHolder(View v) {
            super(v);
            iv_img = (RoundRectImageView) v.findViewById(R.id.iv_repair_img);
            tv_name = (TextView) v.findViewById(R.id.tv_user_name);
            tv_state = (TextView) v.findViewById(R.id.tv_state);
            tv_content = (TextView) v.findViewById(R.id.tv_content);
            tv_time = (TextView) v.findViewById(R.id.tv_time);
            tv_comment = (TextView) v.findViewById(R.id.tv_comment);
            gv_img = (MyGridView) v.findViewById(R.id.gv_phone);
            ll_admin_comment = (LinearLayout) v.findViewById(R.id.ll_admincomment);
            ll_comment = (LinearLayout) v.findViewById(R.id.ll_comment);
        }
    }


    @Override
    public int getItemCount() {
        // One row per element of data; an empty array shows an empty list.
        return data.length();
    }

    @Override
    public void onSingTouch() {
        // Called on a single tap in the zoom pager; it closes the photo dialog and clears the
        // field so the next photo tap builds a fresh one.
        dialog.dismiss();
        dialog = null;
    }

}
