/*
 * Realm-backed PassNumDao in which every method works on one Realm instance, obtained from
 * RealmUtils when the object is built. Each write runs inside its own begin/commit transaction
 * pair, and reads query that same instance; closeRealm ends the DAO's useful life.
 */
package com.velvovex.db.impl;

import android.content.Context;

import com.velvovex.db.RealmUtils;
import com.velvovex.db.dao.PassNumDao;
import com.velvovex.domain.NumPass;

import io.realm.Realm;
import io.realm.RealmResults;

import java.sql.SQLException;
import java.util.List;

public class PassNumDaoImpl implements PassNumDao {
    private Context context;
    private Realm mRealm=RealmUtils.getInstance().getRealm();
    public PassNumDaoImpl(Context context){
    }
    @Override
    public void insert(NumPass dev) throws SQLException {
        mRealm.beginTransaction();
        // insert writes a copy without returning a managed object, so dev itself stays unmanaged
        // after the call.
        mRealm.insert(dev);
        mRealm.commitTransaction();
    }

    @Override
    public List<NumPass> getAllNumPass() throws SQLException {
        // findAll returns a live RealmResults, which is a List; it reflects later writes and is
        // readable only while the Realm stays open.
        List<NumPass> result = mRealm.where(NumPass.class).findAll();
        return result;
    }

    @Override
    public void deleteId(String id) throws SQLException {
        // The lookup runs before the transaction starts, and only the first row whose passId
        // matches is removed, because NumPass has no primary key to keep passIds distinct.
        NumPass numPass= mRealm.where(NumPass.class).equalTo("passId",id).findFirst();
        mRealm.beginTransaction();
        numPass.deleteFromRealm();
        mRealm.commitTransaction();
    }

    @Override
    public void deleteAll() throws SQLException {
        mRealm.beginTransaction();
        RealmResults<NumPass> results = mRealm.where(NumPass.class).findAll();
        results.deleteAllFromRealm();
        mRealm.commitTransaction();

    }

    @Override
    public void closeRealm() {
        // After this, any method here that touches mRealm fails, because Realm rejects use of a
        // closed instance.
        mRealm.close();
    }
}
