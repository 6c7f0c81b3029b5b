package com.velvovex.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.velvovex.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LeadActivityTest extends AppCase {

	@Test
	public void firstRunShowsFourGuidePagesThenLoginAndLaterStartsSkipTheGuide() throws Exception {
		LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
		ViewPager pager = (ViewPager) lead.findViewById(R.id.vp_lead);
		View start = lead.findViewById(R.id.now_click);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, start.getVisibility());
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, start.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.INVISIBLE, start.getVisibility());
		pager.setCurrentItem(3);
		start.performClick();
		follow(lead, LoginActivity.class);

		LeadActivity again = Robolectric.buildActivity(LeadActivity.class).setup().get();
		follow(again, LoginActivity.class);
	}
}
