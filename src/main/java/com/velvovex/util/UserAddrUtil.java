package com.velvovex.util;

import android.content.Context;

import com.velvovex.db.impl.UserAddrDaoImpl;
import com.velvovex.domain.UserAddr;

import java.sql.SQLException;

/**
 * 当前选中的地址：addrId 等于 "qingniu" 配置中 id 的 UserAddr，没有时为 null
 */
public class UserAddrUtil {
	public static UserAddr addr(Context context) {
		String id = context.getSharedPreferences("qingniu", Context.MODE_PRIVATE).getString("id", "0");
		try {
			// 返回的对象属于 dao 的 Realm，调用者还要读它，所以这里不关闭
			return new UserAddrDaoImpl(context).findAddrId(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
