package com.velvovex.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * A pager over a JSONArray: one page per entry (T is the entry's type, e.g. String for image URLs).
 * The caller builds each page in instantiateItem and adds it to the container; this class removes
 * it again.
 */
public abstract class CommonPagerAdapter<T> extends PagerAdapter {

    private JSONArray data;

    public CommonPagerAdapter(JSONArray data) {
        this.data = data;
    }

    @Override
    public abstract View instantiateItem(ViewGroup container, int position);

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
