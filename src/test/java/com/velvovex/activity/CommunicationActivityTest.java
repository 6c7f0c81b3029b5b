/*
 * Tests the phone book once NoticeActivityTest.home has set a province and community. The list
 * shows the two service types the server returns. A type opens its entries, and tapping an entry
 * offers its numbers and dials the chosen one. Without the call permission nothing is dialled and
 * a toast says so. A province with no entries gives its own toast, and an unreachable server gives
 * a warning.
 */
package com.velvovex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.velvovex.AppCase;
import com.velvovex.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.NoticeActivityTest.deadAddress;
import static com.velvovex.activity.NoticeActivityTest.denyCall;
import static com.velvovex.activity.NoticeActivityTest.home;
import static com.velvovex.activity.NoticeActivityTest.text;
import static com.velvovex.activity.NoticeActivityTest.waitForToast;
import static com.velvovex.activity.NoticeActivityTest.waitForWarning;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunicationActivityTest extends AppCase {

	@Test
	public void thePhoneBookShowsTheCitysEntriesByTypeAndDialsTheChosenNumber() throws Exception {
		home("浙江省", "翠竹花园");
		CommunicationActivity book = start();
		ListView types = (ListView) book.findViewById(R.id.lv_communication);
		assertEquals("物业服务", text(types.getChildAt(0), R.id.tv_title));
		assertEquals("翠竹花园物业: 0571-88880001", text(types.getChildAt(0), R.id.tv_phone1));
		assertEquals("公共服务", text(types.getChildAt(1), R.id.tv_title));

		// Item 0 is the property-service type; follow then starts the detail screen from the
		// intent that this tap recorded.
		shadowOf(types).performItemClick(0);
		CommunicationDetailActivity detail = follow(book, CommunicationDetailActivity.class);
		ListView entries = (ListView) detail.findViewById(R.id.lv_listview);
		// populateItems lays out the adapter's rows, so getChildAt can reach them without a real
		// layout pass.
		shadowOf(entries).populateItems();
		assertEquals("物业服务", text(detail.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(3, entries.getCount());
		assertEquals("维修值班", text(entries.getChildAt(2), R.id.tv_name));
		assertEquals("0571-88880010 13900000010", text(entries.getChildAt(2), R.id.tv_detail));

		// This entry has two numbers, so a chooser dialog lists both; picking item 1 dials the
		// mobile number.
		shadowOf(entries).performItemClick(2);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("选择号码", choice.getTitle().toString());
		assertArrayEquals(new CharSequence[] { "0571-88880010", "13900000010" }, choice.getItems());
		choice.clickOnItem(1);
		Intent call = shadowOf(detail).getNextStartedActivity();
		// The intent uses ACTION_CALL, which dials directly, and that is why the next test covers
		// the refused permission.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000010", call.getDataString());
	}

	@Test
	public void withoutThePermissionNothingIsDialledAndAnEmptyOrFailedPhoneBookIsSaid() throws Exception {
		home("浙江省", "翠竹花园");
		denyCall();
		CommunicationActivity book = start();
		shadowOf((ListView) book.findViewById(R.id.lv_communication)).performItemClick(1);
		CommunicationDetailActivity detail = follow(book, CommunicationDetailActivity.class);
		ListView entries = (ListView) detail.findViewById(R.id.lv_listview);
		shadowOf(entries).populateItems();
		shadowOf(entries).performItemClick(0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The first public-service entry has one number, so the chooser lists just that one.
		assertArrayEquals(new CharSequence[] { "110" }, shadowOf(choice).getItems());
		shadowOf(choice).clickOnItem(0);
		// With the permission refused, the tap starts nothing and only toasts.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals("拨打电话权限已被限制", ShadowToast.getTextOfLatestToast());

		// The same community in another province: the server has no entries for that city, and the
		// screen toasts so.
		home("江苏省", "翠竹花园");
		Robolectric.buildActivity(CommunicationActivity.class).setup();
		waitForToast("您所在的城市暂无通讯录");

		// With the server address replaced by deadAddress(), the request fails and the warning
		// dialog is shown.
		Url.URL = deadAddress();
		Robolectric.buildActivity(CommunicationActivity.class).setup();
		waitForWarning("网络连接失败");
	}

	private static CommunicationActivity start() throws Exception {
		CommunicationActivity book = Robolectric.buildActivity(CommunicationActivity.class).setup().get();
		final ListView types = (ListView) book.findViewById(R.id.lv_communication);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits until both types from the seed data have arrived, because the
				// reply comes from Volley's threads.
				return types.getCount() == 2;
			}
		});
		// The rows are laid out and the looper idled so that getChildAt returns filled rows to the
		// callers.
		shadowOf(types).populateItems();
		shadowOf(Looper.getMainLooper()).idle();
		return book;
	}
}
