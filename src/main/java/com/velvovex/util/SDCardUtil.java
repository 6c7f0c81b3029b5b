/*
 * Returns the app's external files directory, or internal storage when that is unavailable, and
 * creates the directory when it is missing.
 */
package com.velvovex.util;

import android.content.Context;

import java.io.File;

/**
 * 下载文件、图片的保存目录（应用的外部文件目录，不可用时用内部文件目录）。
 * 返回的路径末尾没有 "/"，调用者拼接 "/文件名"。
 */
public class SDCardUtil {
	private Context context;

	public SDCardUtil(Context context) {
		this.context = context;
	}

	public String getPath() {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// The result of mkdirs is ignored, since it returns false for a directory that already
		// exists.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
