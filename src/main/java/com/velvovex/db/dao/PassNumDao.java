/*
 * Contract for storing, listing and deleting NumPass records, with each data call declaring
 * SQLException, plus a call that releases the underlying Realm.
 */
package com.velvovex.db.dao;

import com.velvovex.domain.NumPass;

import java.sql.SQLException;
import java.util.List;

public interface PassNumDao {
    void insert(NumPass dev) throws SQLException;
    List<NumPass> getAllNumPass() throws SQLException;
    void deleteId(String id) throws SQLException;
    void deleteAll()throws SQLException;
    void closeRealm();
}
