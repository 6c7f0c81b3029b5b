// Stands in for the addapp pickers' SinglePicker (cn.addapp.pickers.picker): a single-choice list dialog.
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;

/**
 * show() opens an AlertDialog with the items as a single-choice list, the selected index checked;
 * "确定" hands the checked item to the listener and it stays selected. The setters that only style
 * the wheel keep their values.
 */
public class SinglePicker<T> {

    private final Activity activity;
    private final T[] items;
    private int selectedIndex;
    private String titleText;
    private OnItemPickListener<T> onItemPickListener;

    private boolean canLoop;
    private int topBackgroundColor;
    private int topHeight;
    private int topLineColor;
    private int topLineHeight;
    private int titleTextColor;
    private int titleTextSize;
    private int cancelTextColor;
    private int cancelTextSize;
    private int submitTextColor;
    private int submitTextSize;
    private int selectedTextColor;
    private int unSelectedTextColor;
    private LineConfig lineConfig;
    private int itemWidth;
    private int backgroundColor;

    public SinglePicker(Activity activity, T[] items) {
        this.activity = activity;
        this.items = items;
    }

    /** Kept within the list: below 0 is the first item, past the end the last. */
    public void setSelectedIndex(int index) {
        selectedIndex = Math.max(0, Math.min(index, items.length - 1));
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setOnItemPickListener(OnItemPickListener<T> onItemPickListener) {
        this.onItemPickListener = onItemPickListener;
    }

    /**
     * The library's SinglePicker shows its items on a scrolling wheel; this stub shows a plain
     * list in an AlertDialog instead, so a pick is a row tap followed by 确定.
     */
    public void show() {
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = String.valueOf(items[i]);
        }
        final int[] checked = {selectedIndex};
        new AlertDialog.Builder(activity)
                .setTitle(titleText)
                .setSingleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked[0] = which;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedIndex(checked[0]);
                        if (onItemPickListener != null) {
                            onItemPickListener.onItemPicked(selectedIndex, items[selectedIndex]);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
    }

    public void setTopBackgroundColor(int topBackgroundColor) {
        this.topBackgroundColor = topBackgroundColor;
    }

    public void setTopHeight(int topHeight) {
        this.topHeight = topHeight;
    }

    public void setTopLineColor(int topLineColor) {
        this.topLineColor = topLineColor;
    }

    public void setTopLineHeight(int topLineHeight) {
        this.topLineHeight = topLineHeight;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public void setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public void setCancelTextSize(int cancelTextSize) {
        this.cancelTextSize = cancelTextSize;
    }

    public void setSubmitTextColor(int submitTextColor) {
        this.submitTextColor = submitTextColor;
    }

    public void setSubmitTextSize(int submitTextSize) {
        this.submitTextSize = submitTextSize;
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public void setUnSelectedTextColor(int unSelectedTextColor) {
        this.unSelectedTextColor = unSelectedTextColor;
    }

    public void setLineConfig(LineConfig lineConfig) {
        this.lineConfig = lineConfig;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
