package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.domain.UserAddr;
import com.velvovex.net.Xutilnet;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserAddrUtil;
import com.velvovex.util.UserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * The form both posting screens share (报修 and 邻居帮): text plus photos picked from the
 * gallery, posted for the user's current village through Xutilnet.postPhones. Each subclass gives
 * the action code, the title and whom to tell when the post is done.
 */
@SuppressLint("HandlerLeak")
public abstract class AddPostActivity extends Activity {

	private static final int PICK_PHOTO = 1;

	private Button bt_back, bt_add_phone, bt_post;
	private TextView tv_title;
	private EditText et_content;
	private LinearLayout ll_phones;
	private Handler handler;
	private SharedPreferences sp;
	/** The picked photos, copied into the cache directory; sent as file0, file1, … */
	private ArrayList<File> files = new ArrayList<File>();

	/** The multipart action Xutilnet.postPhones posts to. */
	protected abstract int postCode();

	protected abstract int titleId();

	/** Tells the list screen that the post is done, so it reloads. */
	protected abstract void postFinish();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.new_add_post);
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		sp = getSharedPreferences("qingniu", Activity.MODE_PRIVATE);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_add_phone = (Button) findViewById(R.id.bt_add_phone);
		bt_post = (Button) findViewById(R.id.bt_post);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_content = (EditText) findViewById(R.id.et_content);
		ll_phones = (LinearLayout) findViewById(R.id.ll_phones);
		tv_title.setText(titleId());

		// postPhones sends what = postCode() once the server answers or the connection fails, and
		// has already shown the outcome in a toast; either way the list is reloaded and this
		// screen closes.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == postCode()) {
					postFinish();
					finish();
				}
			}
		};

		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_add_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});

		bt_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = et_content.getText().toString();
				if (TextUtils.isEmpty(content.trim())) {
					Toast.makeText(AddPostActivity.this, "内容为空", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					UserAddr addr = UserAddrUtil.addr(AddPostActivity.this);
					JSONObject object = new JSONObject();
					object.put("phone", UserUtil.getPhones(AddPostActivity.this));
					object.put("name", sp.getString("name", ""));
					object.put("content", content);
					object.put("city", addr.getCity());
					object.put("area", addr.getArea());
					object.put("village", addr.getVillage());
					Xutilnet.postPhones(postCode(), files, AddPostActivity.this, object, handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		File file = new File(getCacheDir(), "post" + files.size() + ".jpg");
		try {
			copy(data.getData(), file);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		files.add(file);
		// A thumbnail per picked photo, 150 x 150 px, in the order they are sent.
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 150);
		params.rightMargin = 10;
		ll_phones.addView(imageView, params);
	}

	/** Copies the picked content into target, replacing what was there. */
	private void copy(Uri uri, File target) throws Exception {
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
