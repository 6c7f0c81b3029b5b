/*
 * Realm-persisted address and access-permission record keyed by an integer id and holding eighteen
 * required strings. UserAddrDaoImpl inserts, sorts, queries and deletes these rows, matching on
 * id, addrId and villageId. Beyond its two constructors it has only getters and setters. Once an
 * instance is managed by Realm, those setters write to the database and must run inside a write
 * transaction.
 */
package com.velvovex.domain;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class UserAddr extends RealmObject{
    @Required
    private String qrFalg; //实体钟楼按【钟楼按 电梯梯控 数梯】
    @Required
    private String linkFalg;//【电梯梯控可联动   电梯梯控不可联动   数梯    】
    @Required
    private String card; //下发门卡注册卡号(小区门卡)
    @Required
    private String area; //CityName 所属地区
    @Required
    private String city;  //省
    /**
     * This is the only primary key. copyToRealm in UserAddrDaoImpl.insert throws when the id
     * already exists, and updateVillage overwrites the row with a matching id. Neither constructor
     * sets it, so every new object starts at 0, and callers must call setId with a distinct value
     * before inserting.
     */
    @PrimaryKey
    private int id;
    /**
     * addrId is not a Realm primary key, so the database does not enforce its uniqueness, and
     * findAddrId returns the first matching row.
     */
    @Required
    private String addrId;  //存址码  -  唯一 ，增加修改删除用
  @Required
  private String building;    //楼栋
    @Required
    private String doorName;  //门禁名称
    @Required
    private String startTime;//权限开始时间
    @Required
    private String endTime;  //权限结束时间
    /**
     * villageId is kept as text, which is why findUserAddrId converts its int argument to a string
     * before matching.
     */
    @Required
    private String villageId; //小区id
    @Required
    private String village; //小区
    @Required
    private String liftFloor;
    @Required
    private String deviceId; //设备id
    @Required
    private String qrId;//  实体钟楼主键
    @Required
    private String deviceKey; //安全验证码
    @Required
    private String type;//判断闸机类型
    @Required
    private String powerType;//梯控类型（手机号）
    /**
     * Realm requires this public no-argument constructor; it leaves every string field null and id
     * at 0.
     */
    public UserAddr(){}

    /**
     * Takes 19 strings and assigns every string field, leaving id unset. The village field is
     * taken from the Villages argument, and card is assigned near the end even though it comes
     * third in the argument list.
     */
    public UserAddr(String qrFalg,String linkFalg,String card,String area,String city,String village,String addrId,String building,String doorName,
                    String startTime,String endTime,String villageId,String Villages,String liftFloor,String deviceId,String qrId,String deviceKey,String type,String powerType){
        this.qrFalg=qrFalg;
        this.linkFalg=linkFalg;
        this.area=area;
        this.city=city;
        this.addrId=addrId;
        this.building=building;
        this.doorName=doorName;
        this.startTime=startTime;
        this.endTime=endTime;
        this.villageId=villageId;
        this.village=Villages;
        this.liftFloor=liftFloor;
        this.deviceId=deviceId;
        this.qrId=qrId;
        this.deviceKey=deviceKey;
        this.type=type;
        this.card=card;
        this.powerType=powerType;
    }

    public void setQrFalg(String qrFalg) {
        this.qrFalg = qrFalg;
    }
    public String getQrFalg() {
        return qrFalg;
    }
    public void setLinkFalg(String linkFalg) {
        this.linkFalg = linkFalg;
    }
    public String getLinkFalg() {
        return linkFalg;
    }
    public void setPowerType(String phoneNum) {
        this.powerType = phoneNum;
    }
    public String getPowerType() {
        return powerType;
    }
    public void setCard(String card) {
        this.card = card;
    }
    public String getCard() {
        return card;
    }

    public String getArea() {
        return area;
    }
    public String getCity() {
        return city;
    }
    public void setArea(String area) {
        this.area = area;
    }
    public void setCity(String city) {
        this.city = city;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public String getAddrId() {
        return addrId;
    }

    public void setAddrId(String addrId) {
        this.addrId = addrId;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getVillageId() {
        return villageId;
    }

    public void setVillageId(String villageId) {
        this.villageId = villageId;
    }

    public String getLiftFloor() {
        return liftFloor;
    }

    public void setLiftFloor(String liftFloor) {
        this.liftFloor = liftFloor;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getQrId() {
        return qrId;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
