// Stands in for the addapp pickers' OnItemPickListener (cn.addapp.pickers.listeners): told which item was picked.
package cn.addapp.pickers.listeners;

public interface OnItemPickListener<T> {
    void onItemPicked(int index, T item);
}
