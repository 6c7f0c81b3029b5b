/*
 * Single no-argument callback interface that passes no data to the implementer.
 */
package com.velvovex.interfaces;

public interface UpdateNameListener {
    void updateName();
}
