/*
 * A plain holder whose fields are only set and read through their accessors. SelectFloorAdapter
 * reads addr, floor and flag to draw a row.
 */
package com.velvovex.domain;

/**
 * 楼层选择列表的一项：地址、楼层号、在原楼层数组中的下标、是否选中
 */
public class Floor {
    private String addr;
    private int floor;
    private int index;
    private boolean flag;

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
