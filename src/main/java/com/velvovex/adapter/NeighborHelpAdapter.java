/*
 * Renders a JSONArray of neighbor-help posts in a RecyclerView and lets the user comment on a
 * post. Each row shows an avatar, name, text, trimmed timestamp, an optional image grid,
 * property-staff replies and user comments. Tapping a row's comment label records that row's index
 * in no and opens one shared bottom popup. Its send button reads that index back to build a JSON
 * request for VolleyNet. Tapping a grid image opens a full-screen zoomable pager dialog, and the
 * adapter registers itself with ZoomImageView so a single tap closes that dialog.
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

public class NeighborHelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ZoomImageView.OnSingleTouchListener {
    /**
     * Each element is read as an object holding a "neighbor_help" object plus "comment" and
     * "adminComment" arrays. It starts empty, so getItemCount reports 0 until setData supplies
     * rows.
     */
    private JSONArray data = new JSONArray();
    private Handler handler;
    /**
     * A single popup, built once in setpop, serves every row; only the index in no tells it which
     * post is being commented on.
     */
    private PopupWindow pop = null;
    private boolean popflag = false;

    /**
     * Row index set when a comment label is tapped. The send handler uses it to look up
     * neighbor_help.no in data.
     */
    private int no = 0;
    /**
     * Holds the image-viewer dialog most recently opened from a grid. onSingTouch dismisses it and
     * clears the reference.
     */
    private Dialog dialog = null;
    private int height;
    /**
     * Overwritten with each position as it is bound, so it ends up holding the last row bound.
     */
    private int currentPosition = -1;

    private Button bt_send;
    private EditText et_comment;
    private SharedPreferences sp;
    private String phone;
    /**
     * Supplies the Context used to reach the input method service when the send button hides the
     * keyboard.
     */
    private View view;

    /**
     * Returns the live array, not a copy, so edits by a caller change what later binds display.
     */
    public JSONArray getData() {
        return data;
    }

    /**
     * Replaces the array without notifying the RecyclerView, so the caller has to trigger a
     * refresh.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    private LayoutInflater inflater;

    private Context context;
    private String name;

    public NeighborHelpAdapter(Context context, View view, Handler handler) {
        // The name is read once here, while the phone is read again on every send.
        sp = context.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
        this.handler = handler;
        this.view = view;

        // The listener is set through the class rather than an instance, so a single tap on any
        // ZoomImageView reaches this adapter's onSingTouch.
        ZoomImageView.setOnSingleTouchListener(this);
        inflater = LayoutInflater.from(context);
        this.context = context;
        name = sp.getString("name", "");
        // Has to run last because setpop inflates with inflater and builds the popup with context,
        // both assigned just above.
        setpop();
    }

    /**
     * Builds the comment popup once: a full-width, content-height window that keeps focus for the
     * EditText. Soft-input resize lets the keyboard push the popup up instead of covering it.
     */
    private void setpop() {
        View popv = inflater.inflate(R.layout.public_content, null);
        et_comment = (EditText) popv.findViewById(R.id.et_content);
        et_comment.setFocusable(true);
        et_comment.setFocusableInTouchMode(true);
        et_comment.requestFocus();
        bt_send = (Button) popv.findViewById(R.id.bt_send);
        pop = new PopupWindow(context);
        pop.setFocusable(true);
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setBackgroundDrawable(context.getResources().getDrawable((R.drawable.shape_pop_comment)));
        pop.setContentView(popv);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal resets the background through BackgroundDark with 1.0f, whether
                // it follows a send or an outside tap.
                BackgroundDark.setBackgroundViewDark(1.0f, context);
            }
        });
        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input only shows a toast; the popup stays open and nothing is sent.
                if (TextUtils.isEmpty(et_comment.getText().toString())) {
                    Toast.makeText(context, "内容为空", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(et_comment.getText().toString())) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("comment_person", name);
                        jsonObject.put("comment_content", et_comment.getText().toString());
                        // Takes the id from the row recorded in no. A missing key or bad index
                        // throws and is caught below, so no request goes out and the popup stays
                        // open.
                        jsonObject.put("neighbor_no", data.getJSONObject(no).getJSONObject("neighbor_help").getString("no"));
                        jsonObject.put("phone", sp.getString("phone", ""));
                        // The request always carries an empty url field.
                        jsonObject.put("url", "");
                        // The constructor's Handler is passed along with the request.
                        VolleyNet.loadRequest(context, handler, jsonObject, Action.NEIGHBORCOMMENT);
                        // Dismisses only after the request has been handed off, so a failure in
                        // building the JSON leaves the popup up for another try.
                        pop.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after either branch, so the keyboard is hidden even when the empty-content
                // toast was shown.
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive())
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        });

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Comment and reply views are appended to the holder's containers and never removed. A
        // recycled holder would therefore show the earlier row's entries plus the new ones;
        // keeping holders non-recyclable avoids that.
        holder.setIsRecyclable(false);
        currentPosition = position;
        ((ItemViewHolder) holder).tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured as final at bind time, so no receives the index of the row
                // whose label was tapped.
                pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                no = position;

                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open, since showing the popup alone does not raise it.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
            }
        });

        try {
            // getJSONObject and getJSONArray throw if a key is missing. Because all three lookups
            // come first, a row missing "comment" or "adminComment" gets none of its fields set.
            JSONObject neighbor = data.getJSONObject(position).getJSONObject("neighbor_help");
            JSONArray comment = data.getJSONObject(position).getJSONArray("comment");
            JSONArray adminComment = data.getJSONObject(position).getJSONArray("adminComment");

            // The time string is cut to its first 19 characters, for example a "yyyy-MM-dd
            // HH:mm:ss.S" value loses its ".S". A shorter string throws, and the catch at the end
            // skips the images and comments.
            ImageLoaderUtil.circleImageLoader(((ItemViewHolder) holder).iv_img, neighbor.getString("img"));
            ((ItemViewHolder) holder).tv_name.setText(neighbor.getString("name"));
            ((ItemViewHolder) holder).tv_content.setText(neighbor.getString("content"));
            ((ItemViewHolder) holder).tv_time.setText(neighbor.getString("neighbor_help_time").substring(0, 19));
            // The grid is made visible and filled only when repair_img has entries.
            if (neighbor.getJSONArray("repair_img").length() > 0) {
                ((ItemViewHolder) holder).gv_img.setVisibility(View.VISIBLE);
                // A fresh grid adapter is created on every bind, fed with this row's image array.
                RepairGridViewAdapter adapter = new RepairGridViewAdapter(context);
                adapter.setData(neighbor.getJSONArray("repair_img"));
                ((ItemViewHolder) holder).gv_img.setAdapter(adapter);
                ((ItemViewHolder) holder).gv_img.setSelector(R.drawable.select_gridview_repair);

                ((ItemViewHolder) holder).gv_img.setOnTouchInvalidPositionListener(new MyGridView.OnTouchInvalidPositionListener() {
                    @Override
                    public boolean onTouchInvalidPosition(int motionEvent) {
                        return false;
                    }
                });

                // Declared final so the click listener and the pager adapter below can capture it.
                final JSONArray url = neighbor.getJSONArray("repair_img");
                ((ItemViewHolder) holder).gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        // A new full-screen dialog is created on each image tap, replacing
                        // whatever the dialog field held.
                        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
                        dialog.setContentView(R.layout.yf_dialog_view_pager);

                        ZoomViewPager mZoomViewPager = (ZoomViewPager) dialog.findViewById(R.id.zoomViewPager);
                        final TextView pageCount = (TextView) dialog.findViewById(R.id.tv_page_count);
                        // Pages are built on demand: each page is a ZoomImageView loaded from the
                        // URL at its index. If getString fails, s stays null and is still passed
                        // to the image loader.
                        mZoomViewPager.setAdapter(new CommonPagerAdapter<String>(url) {
                            @Override
                            public View instantiateItem(ViewGroup container, int position) {
                                ZoomImageView imageView = new ZoomImageView(container.getContext());
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                imageView.setLayoutParams(layoutParams);
                                String s = null;
                                try {
                                    s = url.getString(position);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ImageLoaderUtil.imageloader(imageView, s);
                                container.addView(imageView);
                                return imageView;
                            }
                        });
                        // Opens the pager on the tapped image rather than the first.
                        mZoomViewPager.setCurrentItem(pos);

                        // The page listener is added only after the current item is set, so this
                        // line writes the first label. For example, tapping the third of five
                        // images shows "3 / 5".
                        pageCount.setText((pos + 1) + " / " + url.length());
                        mZoomViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Re-reads the array length on each page change and updates the
                                // label only when there is at least one image.
                                int count = url.length();
                                if (count > 0) {
                                    pageCount.setText((position + 1) + " / " + count);
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        dialog.show();
                    }
                });

            }
            // Each staff reply becomes a horizontal row (author name plus a fixed "物业" tag), then
            // the reply text, then its trimmed time. Margins are given in pixels.
            for (int i = 0; i < adminComment.length(); i++) {
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                TextView name = new TextView(context);
                TextView label = new TextView(context);
                TextView tv_time = new TextView(context);


                name.setTextSize(13);
                label.setTextSize(12);
                tv_time.setTextSize(11);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                layoutParams1.leftMargin = 20;
                layoutParams1.topMargin = 20;
                layoutParams1.bottomMargin = 10;
                name.setGravity(Gravity.START);
                layoutParams2.leftMargin = 20;
                layoutParams2.topMargin = 20;
                layoutParams2.bottomMargin = 10;
                label.setGravity(Gravity.START);
                // name and label share identical margins of 20 left, 20 top and 10 bottom, placing
                // the tag beside the author name.
                line.addView(name, layoutParams1);
                line.addView(label, layoutParams2);
                name.setText(adminComment.getJSONObject(i).getString("admin_comment_person"));
                name.setTextColor(context.getResources().getColor(R.color.dark_gray));
                label.setText("物业");
                label.setTextColor(context.getResources().getColor(R.color.wuye));
                label.setBackgroundResource(R.drawable.shape_wuye);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                ((ItemViewHolder) holder).ll_admin_comment.addView(line, layoutParams3);

                TextView content = new TextView(context);
                // This 10 by 10 size does not last: addView with layoutParams4 below replaces it
                // with full width and wrapped height.
                content.setLayoutParams(new LinearLayout.LayoutParams(10, 10));

                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                layoutParams4.leftMargin = 20;
                layoutParams4.bottomMargin = 10;
                content.setTextSize(12);
                content.setText(adminComment.getJSONObject(i).getString("admin_comment_content"));
                (((ItemViewHolder) holder).ll_admin_comment).addView(content, layoutParams4);

                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                layoutParams5.bottomMargin = 10;
                layoutParams5.leftMargin = 20;
                // Uses the same 19-character cut as the post time; a shorter value throws and
                // stops the rest of the binding.
                tv_time.setText(adminComment.getJSONObject(i).getString("admin_comment_time").substring(0, 19));
                tv_time.setTextColor(context.getResources().getColor(R.color.dark_gray));
                (((ItemViewHolder) holder).ll_admin_comment).addView(tv_time, layoutParams5);
                TextView divider = new TextView(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(context.getResources().getColor(R.color.gray));
                // Dividers go only between entries, so three replies produce two divider lines and
                // a single reply produces none.
                if (i != adminComment.length() - 1) {
                    (((ItemViewHolder) holder).ll_admin_comment).addView(divider);
                }
            }

            // Each user comment is one horizontal row with "person:" followed by the comment text.
            // Rows are separated by one-pixel gray dividers, none after the last.
            for (int i = 0; i < comment.length(); i++) {
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                TextView name = new TextView(context);
                TextView content = new TextView(context);
                name.setTextSize(12);
                content.setTextSize(12);

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                layoutParams2.bottomMargin = 10;
                layoutParams2.rightMargin = 20;
                layoutParams2.gravity = Gravity.END;
                content.setGravity(Gravity.START);
                layoutParams1.gravity = Gravity.START;
                layoutParams1.leftMargin = 20;
                layoutParams1.topMargin = 20;
                layoutParams1.bottomMargin = 10;
                name.setGravity(Gravity.START);
                line.addView(name, layoutParams1);
                line.addView(content, layoutParams2);
                content.setText(comment.getJSONObject(i).getString("comment_content"));
                // A colon is appended to the commenter's name so the row reads as name, colon,
                // text.
                name.setText(comment.getJSONObject(i).getString("comment_person") + ":");
                name.setTextColor(context.getResources().getColor(R.color.dark_gray));
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                // The top margin of 20 on each comment row adds to the name's own top margin of
                // 20.
                layoutParams3.topMargin = 20;
                ((ItemViewHolder) holder).ll_comment.addView(line, layoutParams3);

                TextView divider = new TextView(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(context.getResources().getColor(R.color.gray));
                if (i != comment.length() - 1) {
                    ((ItemViewHolder) holder).ll_comment.addView(divider);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout params are dropped. Full width and
        // wrapped height are then set by hand.
        View view = inflater.inflate(R.layout.neighbor_list_content, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Tracks data directly, so after setData the count follows the new array.
        return data.length();
    }

    /**
     * ZoomImageView calls this on a single tap; it closes the open image dialog and clears the
     * field so the next tap starts fresh.
     */
    @Override
    public void onSingTouch() {
        dialog.dismiss();
        dialog = null;
    }

    /**
     * Looks up the row layout's child views once per holder so binding can use the fields
     * directly.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name, tv_content, tv_time, tv_comment;
        MyGridView gv_img;
        LinearLayout ll_admin_comment, ll_comment;
        RoundRectImageView iv_img;

        public ItemViewHolder(View itemView) {
            super(itemView);
            iv_img = (RoundRectImageView) itemView.findViewById(R.id.iv_repair_img);
            tv_name = (TextView) itemView.findViewById(R.id.tv_user_name);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
            gv_img = (MyGridView) itemView.findViewById(R.id.gv_phone);
            ll_admin_comment = (LinearLayout) itemView.findViewById(R.id.ll_admincomment);
            ll_comment = (LinearLayout) itemView.findViewById(R.id.ll_comment);
        }
    }

}
