/*
 * A shared static list of picked images, kept across screens until it is cleared.
 */
package com.velvovex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选择、待上传的图片；报修提交后清空
 */
public class Bimp {
	public static List<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
