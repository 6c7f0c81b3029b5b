/*
 * Declares six no-argument callbacks, and a caller invokes whichever one applies.
 */
package com.velvovex.interfaces;

public interface TraditionListener {

    void NoFind();

    void BluetoothNoEnable();

    void Card_numSizeNotTheSame();

    void BluetoothNameSizeNotTheSame();

    void NoLink();

    void Finish();

}
