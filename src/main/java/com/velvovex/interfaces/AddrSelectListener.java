/*
 * Declares one no-argument callback that an implementing class supplies.
 */
package com.velvovex.interfaces;

public interface AddrSelectListener {
    void addrSelectListener();
}
