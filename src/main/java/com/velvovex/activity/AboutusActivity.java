/*
 * Checks the server for a newer build of the app, downloads it and hands it to the system
 * installer; the screen also links to feedback and guide screens. A tap on the update row sends a
 * version request, and its JSON reply arrives in the handler. When the server's version number
 * exceeds the installed versionCode, the handler starts DownloadApkService with a url and a target
 * path and opens a progress dialog. The service reports back through the listener registered in
 * onCreate, which updates that dialog. When the download finishes, the listener launches the
 * installer only if the archive carries this app's package name and signatures.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.net.VolleyNet;
import com.velvovex.service.DownLoadListener;
import com.velvovex.service.DownloadApkService;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.SDCardUtil;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomProgressPro;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class AboutusActivity extends Activity{
	private TextView tv_back;
	private LinearLayout ll_feedback;
	private LinearLayout ll_guide_page;
	private LinearLayout ll_update_version;
	private Handler handler ;
	private CustomProgressPro customProgressPro;
	/**
	 * Expected download size, parsed from the reply's "file" field. It stays 0 until a reply
	 * supplies a number, and the progress dialog is scaled against it.
	 */
	private int totals;
	private DisplayMetrics dm;  
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.about_us);
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		tv_back = (TextView)findViewById(R.id.tv_back);
		ll_feedback = (LinearLayout)findViewById(R.id.ll_feedback);
		ll_guide_page = (LinearLayout)findViewById(R.id.ll_guide_page);
		ll_update_version = (LinearLayout)findViewById(R.id.ll_update_version);
		handler = new Handler(){


			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					JSONObject jsonObject = (JSONObject)msg.obj;
					// Installed versionCode, compared numerically with the server's "version"
					// string. For example, server 12 against local 11 starts a download.
					int versionCode = AboutusActivity.this.getPackageManager().getPackageInfo(AboutusActivity.this.getPackageName(), 0).versionCode;
					LogUtil.log("本地版本::"+versionCode);
					if (jsonObject.getInt("result")==1) {
						System.out.println("网络版本::"+jsonObject);
						JSONObject	versionMessage = jsonObject.getJSONObject("data");
						if(versionMessage.getString("version")!= null)
						{
							// A newer server version starts the APK download service
							if (Integer.parseInt(versionMessage.getString("version"))>versionCode) {
								final String url = versionMessage.getString("url");
								Intent intent = new Intent(AboutusActivity.this, DownloadApkService.class);
								String basePath = new SDCardUtil(AboutusActivity.this).getPath();
								// Keeps only the last path segment of the url, slash included, so
								// ".../files/app.apk" becomes basePath + "/app.apk". A url with no
								// slash makes substring(-1) throw, and the catch below absorbs it.
								String target =basePath+(url.substring(url.lastIndexOf("/")));
								File file = new File(target);
								// The canonical path must stay inside basePath. A url ending in
								// "/.." resolves to basePath's parent and is rejected before
								// anything is deleted or downloaded.
								if (!file.getCanonicalPath().startsWith(new File(basePath).getCanonicalPath() + File.separator)) {
									LogUtil.log("invalid update file name::"+url);
									return;
								}
								if(file.exists()&&file.isFile())
								{
									file.delete();
								}
								intent.putExtra("url", url);
								intent.putExtra("target", target);
								AboutusActivity.this.startService(intent);
								// The "file" field is either a number or a fixed marker text. Only
								// a number updates totals; otherwise the previous value is kept.
								if (!versionMessage.getString("file").equals("文件丢失")) {
									totals = Integer.parseInt(versionMessage.getString("file"));
								}
								// The dialog is five sixths of the screen width; for example, a
								// 1080 px screen gives 900 px.
								customProgressPro = CustomProgressPro.show(AboutusActivity.this, "版本更新...", false, null, dm.widthPixels*5/6);
							}else {
								Toast.makeText(AboutusActivity.this, "已是最新版本", Toast.LENGTH_LONG).show();
							}
						}
					}else {
						Toast.makeText(AboutusActivity.this, "已是最新版本1", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		};
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(AboutusActivity.this, FeedBackAcitivity.class));
			}
		});
		ll_guide_page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(AboutusActivity.this, GuidePageActivity.class));
			}
		});
		ll_update_version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply is delivered to handler as a JSONObject in msg.obj.
				VolleyNet.newLoadRequest(AboutusActivity.this, handler, null, Action.VERSION, "program_update");
			}
		});
		MyApp.getInstance().addActivity(this);
		// The listener is registered through a static setter on the service class, so the
		// callbacks below act on this activity's dialog field. customProgressPro stays null until
		// a download has started, hence the null checks.
		DownloadApkService.setDownLoadListener(new DownLoadListener() {

			@Override
			public void downLoadFinish(String target) {
				if(customProgressPro != null)
				{
					customProgressPro.dismiss();
				}
				if (!isOwnPackageArchive(new File(target))) {
					LogUtil.log("update package does not match this app::"+target);
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(target)),
						"application/vnd.android.package-archive"); 
				startActivity(intent);
			}

			@Override
			public void downLoadFail() {
				if(customProgressPro != null)
				{
					customProgressPro.dismiss();
				}
				Toast.makeText(AboutusActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void downloading(long total, long prog) {
				if(customProgressPro != null)
				{
					LogUtil.log(">>>:"+totals+">>"+prog);
					// Progress is set against totals from the server reply, not against the total
					// argument the service passes.
					customProgressPro.setProgress(totals,prog);
					customProgressPro.setMessage("版本更新...");
				}
			}
		});
	}

	/**
	 * Returns true only when the file parses as an archive, declares this app's package name,
	 * carries signatures, and has a signature array equal to the installed one element by element
	 * in the same order. Any exception yields false.
	 */
	private boolean isOwnPackageArchive(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
