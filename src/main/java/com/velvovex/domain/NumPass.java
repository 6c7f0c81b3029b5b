/*
 * Realm-persisted record of five required strings, which PassNumDaoImpl inserts, lists and removes
 * by passId.
 */
package com.velvovex.domain;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class NumPass extends RealmObject {
     @Required
     private String passId;//二维码通行证id
    @Required
       private   String addr;//地址
        /// 时间
   @Required
    private String startEndTime;
     /// 次数
    @Required
    private String num;
    ///  验证码
    @Required
    private String code;

    /**
     * Arguments come in the order addr, startEndTime, num, code, passId, which differs from the
     * field order; passId comes last.
     */
    public NumPass(String addr,String startEndTime,String num,String code,String passId){
        this.addr=addr;
        this.startEndTime=startEndTime;
        this.num=num;
        this.code=code;
        this.passId=passId;
    }
    /**
     * Realm needs this public no-argument constructor to build the objects it reads back.
     */
    public NumPass(){};

    public String getPassId() {
        return passId;
    }

    public void setPassId(String passId) {
        this.passId = passId;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getStartEndTime() {
        return startEndTime;
    }

    public void setStartEndTime(String startEndTime) {
        this.startEndTime = startEndTime;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
