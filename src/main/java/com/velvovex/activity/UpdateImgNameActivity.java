package com.velvovex.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovex.db.DbHelper;
import com.velvovex.interfaces.UpdateNameListener;
import com.velvovex.net.Xutilnet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * 修改头像和昵称, opened from the sliding menu. A photo picked from the gallery is uploaded at once
 * as the avatar (10010); Xutilnet then tells the main screen, which fetches and shows it. The name
 * is kept where the main screens read it, the "name" preference and the user row, and the main
 * screen is told to show it.
 */
public class UpdateImgNameActivity extends Activity {

	private static final int PICK_PHOTO = 1;

	/** Static: the main screen that registered last is told. */
	private static UpdateNameListener updateNameListener;

	public static void setUpdateNameListener(UpdateNameListener listener) {
		updateNameListener = listener;
	}

	private Button bt_back, bt_img, bt_save;
	private ImageView iv_user_img;
	private EditText et_name;
	private SharedPreferences sp;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.new_update_img_name);
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		sp = getSharedPreferences("qingniu", Activity.MODE_PRIVATE);
		phone = UserUtil.getPhones(this);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_img = (Button) findViewById(R.id.bt_img);
		bt_save = (Button) findViewById(R.id.bt_save);
		iv_user_img = (ImageView) findViewById(R.id.iv_user_img);
		et_name = (EditText) findViewById(R.id.et_name);
		et_name.setText(sp.getString("name", ""));

		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
		bt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(UpdateImgNameActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				saveName(name);
				if (updateNameListener != null) {
					updateNameListener.updateName();
				}
				finish();
			}
		});
	}

	/**
	 * MainActivity reads the "name" preference, MainLActivity and MainSPPActivity the name column
	 * of the user row (through GetPhone), so both are written.
	 */
	private void saveName(String name) {
		sp.edit().putString("name", name).commit();
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		db.update("user", cv, "phone=?", new String[]{phone});
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		File file = new File(getCacheDir(), "avatar.jpg");
		try {
			copy(data.getData(), file);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		iv_user_img.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		try {
			JSONObject object = new JSONObject();
			object.put("phone", phone);
			// 10010 (Action.USERIMG): Xutilnet shows the progress and the outcome, and on success
			// calls the main screen's PostImgListener.
			Xutilnet.requestXutil(Action.USERIMG, file, this, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
