/*
 * Xutilnet.requestXutil invokes this callback after a successful upload has updated the local user
 * table.
 */
package com.velvovex.interfaces;

/**
 * 提交头像的监听
 *
 */
public interface PostImgListener {
    void postImgFinish();
}
