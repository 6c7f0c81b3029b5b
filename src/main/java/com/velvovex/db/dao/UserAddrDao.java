/*
 * Contract for UserAddr storage: insert, list, look up by integer id, by addrId string or by
 * village id, update, and delete one row or all rows, plus releasing the Realm.
 */
package com.velvovex.db.dao;

import com.velvovex.domain.UserAddr;

import java.sql.SQLException;
import java.util.List;

public interface UserAddrDao {
    void insert(UserAddr dev) throws SQLException;

    List<UserAddr> getAllUserAddr() throws SQLException;

    /**
     * The village id arrives as an int here, while UserAddr keeps villageId as a string.
     */
    List<UserAddr> findUserAddrId(int villageId) throws SQLException;


    UserAddr updateVillage(UserAddr userAddr)throws SQLException;

    void deleteVillage(int id)throws SQLException;

    UserAddr findId(int id)throws SQLException;

    UserAddr findAddrId(String addrId)throws SQLException;

    void deleteAll()throws SQLException;
    void closeRealm();

}
