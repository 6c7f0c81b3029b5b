package com.velvovex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 引导页适配器：page i is views.get(i) with image imgs[i] as its background. The two lists have
 * the same length, so either one gives the page count. The context is not needed.
 */
public class LeadPageAdapter extends PagerAdapter {

    private ArrayList<View> views;
    private int[] imgs;

    public LeadPageAdapter(ArrayList<View> views, int[] imgs, Context context) {
        this.views = views;
        this.imgs = imgs;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        view.setBackgroundResource(imgs[position]);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
