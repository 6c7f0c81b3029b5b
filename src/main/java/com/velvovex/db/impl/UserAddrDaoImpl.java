/*
 * Realm-backed UserAddrDao in which every method shares one Realm instance, taken from RealmUtils
 * when the object is built. Each write wraps its change in its own transaction. Lookups run
 * without one and return live managed objects that stay usable only until closeRealm.
 */
package com.velvovex.db.impl;

import android.content.Context;

import com.velvovex.db.RealmUtils;
import com.velvovex.db.dao.UserAddrDao;
import com.velvovex.domain.UserAddr;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.sql.SQLException;
import java.util.List;

public class UserAddrDaoImpl implements UserAddrDao {
    private Context context;
    private Realm mRealm=RealmUtils.getInstance().getRealm();
    @Override
    public void insert(UserAddr dev) throws SQLException {
        mRealm.beginTransaction();
        // copyToRealm keys the row on the id primary key and throws if that id already exists;
        // updateVillage is the call that overwrites an existing row.
        mRealm.copyToRealm(dev);
        mRealm.commitTransaction();
    }

    public UserAddrDaoImpl(Context context){
    }
    @Override
    public List<UserAddr> getAllUserAddr() throws SQLException {
        RealmResults<UserAddr> results = mRealm.where(UserAddr.class).findAll();
        // Rows come back in descending id order, for example ids 1, 3, 2 come back as 3, 2, 1.
        results = results.sort("id", Sort.DESCENDING);
        return results;
    }

    @Override
    public List<UserAddr> findUserAddrId(int villageId) throws SQLException {
        // villageId is a string column, so an argument of 12 becomes "12" and matches only that
        // exact text.
        List<UserAddr> result = mRealm.where(UserAddr.class).equalTo("villageId", villageId+"").findAll();
        return result;
    }

    @Override
    public UserAddr updateVillage(UserAddr userAddr) throws SQLException {
        mRealm.beginTransaction();
        // Matches on id: an existing row gets all of its fields replaced, otherwise a new row is
        // added, and the managed object is returned.
        UserAddr changeVillage = mRealm.copyToRealmOrUpdate(userAddr);
        mRealm.commitTransaction();
        return changeVillage;
    }

    @Override
    public void deleteVillage(int id) throws SQLException {

        UserAddr userAddr= mRealm.where(UserAddr.class).equalTo("id",id).findFirst();
        mRealm.beginTransaction();
        userAddr.deleteFromRealm();

        mRealm.commitTransaction();
    }

    @Override
    public UserAddr findId(int aid) throws SQLException {
        // Returns null when no row has this id.
        return mRealm.where(UserAddr.class).equalTo("id", aid).findFirst();
    }

    @Override
    public UserAddr findAddrId(String addrId) throws SQLException {
        return mRealm.where(UserAddr.class).equalTo("addrId",addrId).findFirst();
    }

    @Override
    public void deleteAll() throws SQLException {
        mRealm.beginTransaction();
        RealmResults<UserAddr> results = mRealm.where(UserAddr.class).findAll();
        results.deleteAllFromRealm();
        mRealm.commitTransaction();

    }

    @Override
    public void closeRealm() {
        mRealm.close();
    }
}
