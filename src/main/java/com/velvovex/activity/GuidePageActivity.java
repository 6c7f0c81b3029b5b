/*
 * Intro screen: a ViewPager shows one page per image in viewPage_Data, with a row of dot buttons
 * underneath marking the current page. init wires the close image to finish() and fills the image
 * array, then initViewPage inflates one view per image, hands views and images to LeadPageAdapter,
 * adds one dot per image to the viewGroup layout and registers a page listener. setImageBackground
 * highlights the dot for the selected position; it needs tips filled first, so the initial call
 * with 0 comes after the loop.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvovex.adapter.LeadPageAdapter;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;

import java.util.ArrayList;

import velvovex.com.qingniu.R;

@SuppressLint("InflateParams")
public class GuidePageActivity extends Activity {

	private ViewPager viewpage;
	private int[] viewPage_Data;
	/**
	 * Page views handed to the adapter; the isEmpty guard fills it only once, so rerunning
	 * initViewPage does not add duplicate pages.
	 */
	ArrayList<View> viewContainter = new ArrayList<View>();
	private ImageButton[] tips;//底部小点图片  
	private int currentPosition;//记录当前位置
    private LinearLayout linearLayout;
    private ImageView bt_click;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.guidepage);
        init();
        MyApp.getInstance().addActivity(this);
    }
    
    private void init(){
    	bt_click = (ImageView) findViewById(R.id.iv_back);
    	viewpage = (ViewPager) findViewById(R.id.vp_lead);
    	bt_click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	// Four images, so four pages and four dots; the page and dot counts both follow this
    	// array's length.
    	viewPage_Data = new int[]{R.mipmap.pic_lead1,R.mipmap.pic_lead2,
    			R.mipmap.pic_lead3,R.mipmap.pic_lead4};
    	initViewPage();
    }
    
    private void initViewPage(){
    	if (viewContainter.isEmpty()) {
			for (int i = 0; i < viewPage_Data.length; i++) {
				// Inflated with no parent; the adapter is given the views and attaches them to the
				// pager.
				View view = LayoutInflater.from(this).inflate(R.layout.viewpage_content, null);
				viewContainter.add(view);
			}
		}
    	//将viewPage适配到视图上
		viewpage.setAdapter(new LeadPageAdapter(viewContainter, viewPage_Data, GuidePageActivity.this));
		viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Only recorded here; the dots are refreshed from the same position.
				currentPosition = position;
				setImageBackground(currentPosition);//将当前的位置传入
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		linearLayout = (LinearLayout) findViewById(R.id.viewGroup);
		tips = new ImageButton[viewPage_Data.length];
		for (int i = 0; i < viewPage_Data.length; i++) {
			ImageButton imageView = new ImageButton(this);
			tips[i] = imageView;
			LinearLayout.LayoutParams layoutParams = new LinearLayout
					.LayoutParams(new ViewGroup.LayoutParams
					(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// These 20x20 params are replaced when addView applies layoutParams, so each dot ends
			// up 30x30 pixels with 25-pixel side margins.
			imageView.setLayoutParams(new DrawerLayout.LayoutParams(20, 20));
			layoutParams.rightMargin = 25;
			layoutParams.leftMargin = 25;
			layoutParams.height = 30;
			layoutParams.width = 30;
			linearLayout.addView(imageView, layoutParams);
		}
		setImageBackground(0);//初始进来的位置，只想第一个位置的圆点显示
    }
    
    /**
	 * 设置底部小点
	 * 
	 * @param selectItems
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.mipmap.select);
			} else {
				tips[i].setBackgroundResource(R.mipmap.mornal);
			}
		}
	}
}
