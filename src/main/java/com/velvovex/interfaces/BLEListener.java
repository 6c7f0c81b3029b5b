/*
 * Declares five no-argument callbacks, and a caller invokes whichever one applies.
 */
package com.velvovex.interfaces;

public interface BLEListener {
    void Onfinish();

    void NofindBluetooth();

    void BluetoothNoEnable();

    void BluetoothNameSizeNotTheSame();

    void Card_numSizeNotTheSame();
}
