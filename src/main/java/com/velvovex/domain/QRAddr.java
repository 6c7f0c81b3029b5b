/*
 * Plain serializable holder for a QR record and its address: int flags, string values and a
 * lift_id, with getters and setters that store and return values unchanged. Its fields match
 * Lift's, except that qrFlag and type stand where Lift has currentFloor, and nothing in this file
 * converts between the two.
 */
package com.velvovex.domain;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape;
 * changing the field set breaks reading back instances serialized earlier.
 */
public class QRAddr implements Serializable {
    /**
     * qr_id, flag and extend default to 0, and the string fields stay null until their setters are
     * called.
     */
    private int qr_id;
    private String qr_pass;
    private String qr_card;
    private String qr_key;
    private String qr_floor;
    private int flag;
    private String city;
    private String area;
    private String village;
    private String building;
    private String unit;
    private int extend;
    private String qr_control;
    private String lift_id;
    /**
     * This is the only explicit default, so a new QRAddr reports qrextend 1 rather than 0.
     */
    private int qrextend=1;
    /**
     * qrFlag and type are free strings, and unlike the int flag field, no allowed values are
     * checked here.
     */
    private String qrFlag;
    private String type;

    public void setQrFlag(String qrFlag) {
        this.qrFlag = qrFlag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQrFlag() {
        return qrFlag;
    }

    public String getType() {
        return type;
    }

    public void setQrextend(int qrextend) {
        this.qrextend = qrextend;
    }

    public int getQrextend() {
        return qrextend;
    }

    public String getLift_id() {
        return lift_id;
    }

    public void setLift_id(String lift_id) {
        this.lift_id = lift_id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getQr_pass() {
        return qr_pass;
    }

    public void setQr_pass(String qr_pass) {
        this.qr_pass = qr_pass;
    }

    public String getQr_card() {
        return qr_card;
    }

    public void setQr_card(String qr_card) {
        this.qr_card = qr_card;
    }

    public String getQr_key() {
        return qr_key;
    }

    public void setQr_key(String qr_key) {
        this.qr_key = qr_key;
    }

    public String getQr_floor() {
        return qr_floor;
    }

    public void setQr_floor(String qr_floor) {
        this.qr_floor = qr_floor;
    }

    public int getExtend() {
        return extend;
    }

    public void setExtend(int extend) {
        this.extend = extend;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getQr_control() {
        return qr_control;
    }

    public void setQr_control(String qr_control) {
        this.qr_control = qr_control;
    }

    public int getQr_id() {
        return qr_id;
    }

    public void setQr_id(int qr_id) {
        this.qr_id = qr_id;
    }
}
