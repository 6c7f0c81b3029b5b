/*
 * Shows one notice whose title, time and content arrive as intent extras, and lets the user call
 * the property phone number. onCreate reads the extras and the user's address in init, sends the
 * phone lookup in postdata, then wires the popup buttons in initcallphone, and the handler fills
 * in the number from the reply. The popup is built anew on each tap of the phone icon, and
 * popupwindow is set to null whenever it closes, so the cancel and call buttons act on whichever
 * instance is showing.
 */
package com.velvovex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.domain.UserAddr;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserAddrUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "HandlerLeak" })
public class NoticeDetailActivity extends Activity {

	private ImageView tv_back;
	// phone_num stays null until the phone reply arrives. city, area and village are the stored
	// user address sent with that lookup.
	private String phone_num = null, city, area, village;
	private View view = null;
	private TextView tv_phone_text, tv_cancel, tv_call, tv_title, tv_time, tv_content;
	private PopupWindow popupwindow;
	private int width;
	private ImageView iv_phone;
	private Handler handler;
	private String time, title, content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtil.barNot(this);

		setContentView(R.layout.notice_detail);
		view = LayoutInflater.from(this).inflate(R.layout.call_phone, null);

		init();
		postdata();
		initcallphone();

		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		UserAddr addr = UserAddrUtil.addr(this);// 当前用户地址
		city = addr.getCity();
		area = addr.getArea();
		village = addr.getVillage();

		// The extras come from NoticeActivity's item click, which already cut time to 19
		// characters; it is cut again to its first 19 characters here.
		title = getIntent().getStringExtra("title");
		time = getIntent().getStringExtra("time");
		content = getIntent().getStringExtra("content");
		tv_back = (ImageView) findViewById(R.id.iv_back);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		// The title is shown after a fixed prefix.
		tv_title.setText("【温馨提示】   " + title);
		tv_time.setText(time.substring(0, 19));
		tv_content.setText(content);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080 px wide screen gives a 720 px popup.
		width = dm.widthPixels * 2 / 3;

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Only the phone lookup uses this handler, so msg.what is not checked. Result
					// 0 shows a toast; any other result is read as a data array whose first tele
					// is shown.
					if (((JSONObject) msg.obj).getInt("result") == 0) {
						Toast.makeText(NoticeDetailActivity.this, "暂无物业电话", Toast.LENGTH_SHORT).show();
					} else {
						JSONArray array = ((JSONObject) msg.obj).getJSONArray("data");
						phone_num = array.getJSONObject(0).getString("tele");
						tv_phone_text.setText(phone_num);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		setonclick();
	}

	@SuppressWarnings("deprecation")
	private void setonclick() {

		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		iv_phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on every tap but reuses the single inflated view, so its
				// buttons keep the listeners set in initcallphone.
				popupwindow = new PopupWindow(NoticeDetailActivity.this);
				popupwindow.setWidth(width);
				popupwindow.setOutsideTouchable(true);// 设置点击区域外的消失事件
				popupwindow.setTouchable(true);
				popupwindow.setHeight(LayoutParams.WRAP_CONTENT);
				Drawable drawable = getResources().getDrawable(R.drawable.openpopshape);
				popupwindow.setBackgroundDrawable(drawable);
				popupwindow.setContentView(view);
				popupwindow.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						// Clearing the reference lets the touch listener below tell that nothing
						// is showing.
						popupwindow = null;
					}
				});
				popupwindow.showAtLocation(v, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void initcallphone() {
		tv_phone_text = (TextView) view.findViewById(R.id.tv_phone_num);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_call = (TextView) view.findViewById(R.id.tv_call);

		// 点击“取消”按钮
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupwindow.dismiss();
			}
		});
		// 点击“拨号”按钮
		tv_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only checks whether CALL_PHONE is already granted to this package and never
				// prompts.
				int permission = getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, getPackageName());
				boolean canUsephone = permission == PackageManager.PERMISSION_GRANTED;

				if (canUsephone) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_num));
					startActivity(intent);
				} else {
					Toast.makeText(NoticeDetailActivity.this, "拨打电话权限被禁止", Toast.LENGTH_SHORT).show();
				}

				// The popup closes whether or not the call was placed.
				popupwindow.dismiss();
			}
		});

		// Touches on the popup content dismiss it. Returning false leaves the event unconsumed.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});

	}

	private void postdata() {
		JSONObject obj = new JSONObject();
		try {
			// Uses the address read in init, which therefore has to run before postdata.
			obj.put("city", city);
			obj.put("area", area);
			obj.put("village", village);
			VolleyNet.loadRequest(NoticeDetailActivity.this, handler, obj, Action.PROPERTYTELE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
