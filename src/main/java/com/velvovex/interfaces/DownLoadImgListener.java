/*
 * Declares one callback that receives a single String argument, uri.
 */
package com.velvovex.interfaces;

public interface DownLoadImgListener {
    void downLoadFinish(String uri);
}
