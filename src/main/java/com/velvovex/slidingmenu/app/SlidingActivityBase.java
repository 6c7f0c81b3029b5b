package com.velvovex.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.velvovex.slidingmenu.SlidingMenu;

/**
 * 滑动基类
 */
public interface SlidingActivityBase {

	/**
	 * Sets the behind view.
	 *
	 * @param layoutResID the new behind view
	 */
	public void setBehindContentView(int layoutResID);

	/**
	 * Sets the behind view.
	 *
	 * @param view the view
	 * @param layoutParams the layout params
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Sets the behind view.
	 *
	 * @param view the new behind view
	 */
	public void setBehindContentView(View view);

	/**
	 * 获取滑动菜单.
	 *
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 切换菜单.
	 */
	public void toggle();

	/**
	 * 显示内容
	 */
	public void showContent();

	/**
	 * 显示菜单
	 */
	public void showMenu();

	/**
	 * 显示第二菜单
	 */
	public void showSecondaryMenu();

	/**
	 * Sets the slide action bar enabled.
	 *
	 */
	public void setSlidingActionBarEnabled(boolean b);

}
