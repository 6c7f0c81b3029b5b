package com.velvovex.service;

/**
 * 服务下载进度监听
 */
public interface DownLoadListener {
    void downloading(long total, long current);
    void downLoadFinish(String path);
    void downLoadFail();
}
