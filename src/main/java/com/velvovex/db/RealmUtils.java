package com.velvovex.db;

import io.realm.Realm;

/**
 * 提供 Realm 实例；拿到的实例由使用者（各 dao 的 closeRealm）关闭
 */
public class RealmUtils {
	private static RealmUtils instance = new RealmUtils();

	public static RealmUtils getInstance() {
		return instance;
	}

	public Realm getRealm() {
		return Realm.getDefaultInstance();
	}
}
