/*
 * Downloads one file per start request. onStartCommand reads the "url" and "target" extras and
 * passes them to xUtils HttpUtils.download, which writes to the target path. Progress, the saved
 * file's path and failures go to the static DownLoadListener. The service stops itself once the
 * download succeeds or fails. Binding is not offered, and onBind returns null.
 */
package com.velvovex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 下载apk文件
 */
public class DownloadApkService extends Service {

    /**
     * Public static field: the last listener set receives progress, completion and failure for
     * every download.
     */
    public static DownLoadListener downLoadListener;

    public static void setDownLoadListener(DownLoadListener downLoadListener) {
        DownloadApkService.downLoadListener = downLoadListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url= intent.getStringExtra("url");
        String target=intent.getStringExtra("target");
        download(url,target);
        // START_REDELIVER_INTENT lets the system restart the service after killing it with the
        // same intent, so the download goes on where it stopped.
        return START_REDELIVER_INTENT;
    }

    /**下载文件
     *
     * @param url:文件下载网络地址
     * @param target:绝对保存地址
     */
    private void download(String url, String target) {
        HttpUtils httpUtils = new HttpUtils();
        // The two true flags are xUtils' autoResume and autoRename: a partial file already at
        // target is continued, and the name may be taken from the response headers.
        httpUtils.download(url, target, true, true, new RequestCallBack<File>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                System.out.println("total" + total);
                // The listener is read on every progress call, so one set mid-download gets
                // progress from then on, and a null one is skipped.
                if (downLoadListener != null) {
                    downLoadListener.downloading(total, current);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                Log.i("tag", ">>>>>>>>>>\u4e0b\u8f7d\u5b8c\u6210");
                if (downLoadListener != null) {
                    // Reports the path of the file actually written, which can differ from target
                    // because autoRename is on.
                    downLoadListener.downLoadFinish(responseInfo.result.getPath());
                }
                // stopSelf without a start id ends the service as soon as this download finishes.
                stopSelf();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                if (downLoadListener != null) {
                    downLoadListener.downLoadFail();
                }
                stopSelf();
            }
        });
    }
}
