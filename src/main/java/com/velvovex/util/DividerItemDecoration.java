package com.velvovex.util;

import android.content.Context;

/**
 * 列表分隔线：使用支持库的 DividerItemDecoration（主题的 listDivider），
 * orientation 为 LinearLayoutManager.VERTICAL(1) 或 HORIZONTAL(0)
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
	public DividerItemDecoration(Context context, int orientation) {
		super(context, orientation);
	}
}
