/*
 * Walks the feedback form, reached from the about screen, through its checks in turn. It tries
 * empty fields, then a ten-digit phone, then content of spaces only, which the server rejects. A
 * valid send last toasts success and finishes the screen.
 */
package com.velvovex.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedBackAcitivityTest extends AccountCase {

	@Test
	public void feedbackIsCheckedThenSent() throws Exception {
		AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		tap(about, R.id.ll_feedback);
		FeedBackAcitivity feedback = follow(about, FeedBackAcitivity.class);
		tap(feedback, R.id.tv_send);
		assertEquals("内容或联系方式为空", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.et_content, "开门有点慢");
		type(feedback, R.id.et_phone, "1380000000");
		tap(feedback, R.id.tv_send);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.et_phone, PHONE);
		// Two spaces get past the local emptiness check, but the server's answer is a failure, so
		// the test waits for that toast.
		type(feedback, R.id.et_content, "  ");
		tap(feedback, R.id.tv_send);
		waitUntil(toastShows("提交失败"));
		type(feedback, R.id.et_content, "开门有点慢");
		tap(feedback, R.id.tv_send);
		waitUntil(toastShows("提交成功"));
		waitUntil(finishing(feedback));
	}
}
