package com.velvovex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.velvovex.interfaces.DownLoadImgListener;

import java.io.File;

/**
 * 下载头像: downloads the extra "url" to the file named by the extra "target", tells the listener
 * the file's path on the main thread, and stops.
 */
public class DownloadService extends Service {

    /**
     * Static: the main screen that registered last is told.
     */
    private static DownLoadImgListener downLoadImgListener;

    public static void setDownLoadImgListener(DownLoadImgListener listener) {
        downLoadImgListener = listener;
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        download(intent.getStringExtra("url"), intent.getStringExtra("target"));
        // One download per start: nothing to redo if the service is killed.
        return START_NOT_STICKY;
    }

    private void download(String url, String target) {
        HttpUtils httpUtils = new HttpUtils();
        // No resume and no renaming: the callers chose the target name and removed any old file.
        httpUtils.download(url, target, false, false, new RequestCallBack<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                final String path = responseInfo.result.getPath();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downLoadImgListener != null) {
                            downLoadImgListener.downLoadFinish(path);
                        }
                    }
                });
                stopSelf();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                stopSelf();
            }
        });
    }
}
