/*
 * Plain serializable holder of QR and address values together with a current floor. It has no
 * logic beyond getters and setters, which store and return values unchanged without validation. It
 * carries the same fields as QRAddr, except that currentFloor stands where QRAddr has qrFlag and
 * type.
 */
package com.velvovex.domain;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape; adding,
 * removing or retyping fields makes previously serialized instances fail to deserialize.
 */
public class Lift implements Serializable {
    /**
     * The int fields qr_id, flag, extend and currentFloor default to 0, and every string field
     * stays null until its setter runs.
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
     * This is the only field with an explicit default, so a freshly built Lift reports qrextend 1,
     * not 0.
     */
    private int qrextend=1;
    /**
     * This is a plain int, so a Lift made without setCurrentFloor reports 0, and the value is
     * never compared with qr_floor.
     */
    private int currentFloor;

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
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

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getExtend() {
        return extend;
    }

    public void setExtend(int extend) {
        this.extend = extend;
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

    public String getLift_id() {
        return lift_id;
    }

    public void setLift_id(String lift_id) {
        this.lift_id = lift_id;
    }

    public int getQrextend() {
        return qrextend;
    }

    public void setQrextend(int qrextend) {
        this.qrextend = qrextend;
    }

    public int getCurrentFloor() {
        return currentFloor;
    }

    public void setCurrentFloor(int currentFloor) {
        this.currentFloor = currentFloor;
    }
}
