/*
 * Declares one callback that is given an item's int position.
 */
package com.velvovex.interfaces;

public interface RecyclerViewItemListener {
    void OnItemClickListener(int position);
}
