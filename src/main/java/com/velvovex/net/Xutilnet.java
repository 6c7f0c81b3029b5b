/*
 * Sends multipart POST requests with the xUtils HttpUtils client and a 30000 ms timeout. Each call
 * puts a JSON payload in a "data" part plus one or more file parts, and posts to Url.URL with the
 * numeric request code appended. A progress dialog is shown in onStart and dismissed once every
 * byte is sent or the request fails, and the response JSON counts as success when its "result"
 * reads "1". A single-file upload also updates the local user table and notifies the static
 * PostImgListener. A multi-file post reports back through a Handler message and then clears the
 * shared selected-bitmap list.
 */
package com.velvovex.net;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.velvovex.db.DbHelper;
import com.velvovex.interfaces.PostImgListener;
import com.velvovex.util.Bimp;
import com.velvovex.util.Url;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Xutilnet {

    /**
     * Shared static slot: the last listener set is told of every later successful upload, and null
     * means nobody is notified.
     */
    private static PostImgListener postImgListener;

    public static void setPostImgListener(PostImgListener postImgListener) {
        Xutilnet.postImgListener = postImgListener;
    }

    //提交图片文件
    public static void requestXutil(int num, File file,
                                    final Context context, JSONObject json) {
        // num picks the endpoint by string concatenation, so num 5 posts to Url.URL + "5". json
        // travels as its string form in the "data" part and the file in the "file" part.
        RequestParams param = new RequestParams();
        param.addBodyParameter("data", json.toString());
        param.addBodyParameter("file", file);
        String url = Url.URL + num;
        HttpUtils httpUtils = new HttpUtils(30000);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param,
                new RequestCallBack<String>() {
                    // Set in onStart, and the other callbacks check it for null before dismissing
                    // it.
                    CustomProgress progressdialog;

                    @Override
                    public void onStart() {
                        progressdialog = CustomProgress.show(context,
                                "\u6b63\u5728\u4e0a\u4f20\u5934\u50cf\uff0c\u8bf7\u7a0d\u5019", false, null);

                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        // A total of 0 is skipped, so a report of 0 of 0 bytes never closes the
                        // dialog. With total 2048, current 2048 dismisses it and current 1024 does
                        // not; the server's answer has not arrived yet at that point.
                        if (total != 0l) {
                            if (total == current) {
                                if (null != progressdialog) {
                                    progressdialog.dismiss();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (null != progressdialog) {
                            progressdialog.dismiss();
                        }
                        // A failed connection only shows a toast, and the listener is not called.
                        Toast.makeText(context, "\u8fde\u63a5\u7f51\u7edc\u5931\u8d25",
                                Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        // A body without a "result" key makes get throw JSONException, which is
                        // told as a failed upload.
                        String json = response.result.toString();
                        JSONObject jo;
                        try {
                            jo = new JSONObject(json);
                            // The value is compared through toString, so a numeric 1 and the
                            // string "1" both pass, while 1.0 or any other value shows the failure
                            // toast.
                            if ("1".equals(jo.get("result").toString())) {
                                // The table is updated before the toast and before the listener
                                // runs, so a listener that reads the user table sees the new
                                // value.
                                insertlocal(context);//更新本地用户记录
                                Toast.makeText(context, "\u4e0a\u4f20\u6210\u529f",
                                        Toast.LENGTH_SHORT).show();
                                if (postImgListener != null) {
                                    postImgListener.postImgFinish();
                                }

                            } else {
                                Toast.makeText(context, "\u4e0a\u4f20\u5931\u8d25",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "\u4e0a\u4f20\u5931\u8d25",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                });
    }

    //将本地 user 表中当前手机号记录的 falg 置为 0
    private static void insertlocal(Context context) {
        // Only rows whose phone equals UserUtil's current phone are changed; with no matching row
        // the update touches nothing.
        DbHelper helper = new DbHelper(context, "qingniu", null, DbHelper.version);
        SQLiteDatabase db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("falg", 0);
        db.update("user", values, "phone=?",
                new String[]{UserUtil.getPhones(context)});
        // The database and the helper are both closed after the single update, so no connection
        // stays open between uploads.
        if (db != null) {
            db.close();
        }
        if (helper != null) {
            helper.close();
        }
    }

    //提交报修信息
    public static void postPhones(final int num, ArrayList<File> file,
                                  final Context context, JSONObject json, final Handler handler) {

        // num both picks the endpoint and comes back as Message.what, so the caller's Handler can
        // tell which request finished.
        RequestParams param = new RequestParams();
        param.addBodyParameter("data", json.toString());
        // Each file gets its own part, named by its list index: three files become file0, file1
        // and file2. An empty list sends only the data part.
        for (int i = 0; i < file.size(); i++) {
            param.addBodyParameter("file" + i, file.get(i));
        }
        String url = Url.URL + num;
        HttpUtils httpUtils = new HttpUtils(30000);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param,
                new RequestCallBack<String>() {

                    ProgressDialog progressdialog;

                    @Override
                    public void onStart() {
                        progressdialog = ProgressDialog.show(context, "", "\u6b63\u5728\u53d1\u8868\u62a5\u4fee");
                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        if (total != 0l) {
                            if (total == current) {
                                progressdialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (null != progressdialog) {
                            progressdialog.dismiss();
                        }
                        Toast.makeText(context, "\u8fde\u63a5\u7f51\u7edc\u5931\u8d25",
                                Toast.LENGTH_SHORT).show();
                        // The handler is also messaged on failure, with the same what value as on
                        // success, so the message alone does not tell the two outcomes apart.
                        Message message = Message.obtain();
                        message.what = num;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        String json = response.result.toString();
                        JSONObject jo;
                        try {
                            jo = new JSONObject(json);
                            if ("1".equals(jo.get("result").toString())) {
                                Toast.makeText(context, "\u53d1\u8868\u6210\u529f",
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(context, "\u53d1\u8868\u5931\u8d25",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "\u53d1\u8868\u5931\u8d25",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The message is sent whatever the parsed result, so the handler also runs
                        // when the server reports failure or the body is not valid JSON.
                        Message message = Message.obtain();
                        message.what = num;
                        handler.sendMessage(message);
                        // The shared selection is cleared only on this path; after a network
                        // failure the selected bitmaps stay in place.
                        Bimp.tempSelectBitmap.clear();
                    }

                });
    }
}
