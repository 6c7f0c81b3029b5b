/*
 * Robolectric tests for VisiterQrNewActivity's one-off door code. A door is picked in
 * QRAddrAcitivity, the end time is set through the popup behind iv_xiugai, and the decoded code
 * must be DOOR, then the shown end time as yyMMddHHmm, then a fixed tail. The prefix and the
 * address list are kept in the "qingniu" preferences. The order request shares its failure check
 * with VisiterNewActivityTest. The last test reads the picker's result list directly to check
 * which lift each door keeps.
 */
package com.velvovex.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.velvovex.AppCase;
import com.velvovex.domain.QRAddr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.VisiterNewActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisiterQrNewActivityTest extends AppCase {

	/**
	 * The decoded start of the code for the door at picker row 5. It must match both the popup and
	 * the stored qrStart.
	 */
	private static final String DOOR = "12345678" + "0A000003" + "200001" + "0100" + zeros(30) + "22220001";

	@Test
	public void oneOffCodeForTheChosenDoorEndsAtTheShownTime() throws Exception {
		VisiterQrNewActivity v = doorChosen();
		assertEquals("1.绿洲小区2幢1单元", text(v, R.id.tv_addr));
		// The digits of "yyyy-MM-dd HH:mm:ss" form yyyyMMddHHmmss, and substring(2, 12) keeps
		// yyMMddHHmm. For example, "2025-03-07 08:30:00" gives "2503070830".
		String end = text(v, R.id.tv_date).replaceAll("\\D", "").substring(2, 12); // yyMMddHHmm
		v.findViewById(R.id.bt_code).performClick();
		assertEquals(DOOR + end + "00" + "00000001" + zeros(14) + "20", plain(read(shownCode())));
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", 0);
		assertEquals(DOOR, sp.getString("qrStart", null));
		// The address list is stored in its bracketed list form.
		assertEquals("[绿洲小区2幢1单元]", sp.getString("addrList", null));
	}

	@Test
	public void nothingChosenIsRefusedAChoiceSurvivesFoldingAndTomorrowCanEndTheCode() throws Exception {
		loggedIn();
		VisiterQrNewActivity v = Robolectric.buildActivity(VisiterQrNewActivity.class).setup().get();
		// With no door chosen, the code is refused before any request.
		v.findViewById(R.id.bt_code).performClick();
		assertEquals("请选择房门或梯控", warning());
		QRAddrAcitivity pick = doorPicker(v);
		pick.findViewById(R.id.fl_finish).performClick();
		assertEquals("最少选择一个门", warning());
		tap(pick, 5);
		tap(pick, 4); // fold the group of control 200001 away
		// Folding row 4's group hides the one door under it, leaving five rows, and the next tap
		// restores six.
		assertEquals(5, rows(pick));
		tap(pick, 4);
		assertEquals(6, rows(pick));
		// The tick on row 5 survives the folding, so posting returns that door.
		pick.findViewById(R.id.tv_post).performClick();
		back(v, pick);
		assertEquals("1.绿洲小区2幢1单元", text(v, R.id.tv_addr));

		v.findViewById(R.id.iv_xiugai).performClick();
		View set = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((RadioButton) set.findViewById(R.id.rb_tomorrow)).setChecked(true);
		((TimePicker) set.findViewById(R.id.tp_time)).setHour(8);
		((TimePicker) set.findViewById(R.id.tp_time)).setMinute(30);
		// The radio button and the time picker are read only when 完成 is tapped.
		set.findViewById(R.id.tv_wancheng).performClick();
		Calendar tomorrow = Calendar.getInstance();
		// add, unlike roll, carries into the next month and year, which keeps the expected date
		// correct on the last day of a month.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 08:30:00", text(v, R.id.tv_date));
		v.findViewById(R.id.bt_code).performClick();
		// The end time is built from tomorrow's date plus 0830, with no seconds.
		assertEquals(DOOR + new SimpleDateFormat("yyMMdd").format(tomorrow.getTime()) + "0830" + "00" + "00000001" + zeros(14) + "20",
				plain(read(shownCode())));
	}

	/** The screen with 绿洲小区2幢1单元 (door 3 of control 200001) chosen in its picker. */
	private static VisiterQrNewActivity doorChosen() throws Exception {
		loggedIn();
		VisiterQrNewActivity v = Robolectric.buildActivity(VisiterQrNewActivity.class).setup().get();
		QRAddrAcitivity pick = doorPicker(v);
		tap(pick, 5);
		// Finishing returns row 5's door, and back() delivers it to the screen.
		pick.findViewById(R.id.fl_finish).performClick();
		back(v, pick);
		return v;
	}

	private static QRAddrAcitivity doorPicker(VisiterQrNewActivity v) throws Exception {
		v.findViewById(R.id.tv_addr).performClick();
		final QRAddrAcitivity pick = follow(v, QRAddrAcitivity.class);
		waitUntil(new Callable<Boolean>() {
			// The picker fills its rows from a request, so the test waits for all six.
			public Boolean call() { return rows(pick) == 6; }
		});
		return pick;
	}

	@Test
	public void aTimeAlreadyPastTodayLeavesTheShownEndWhichTheCodeCarries() throws Exception {
		VisiterQrNewActivity v = doorChosen();
		v.findViewById(R.id.iv_xiugai).performClick();
		View set = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TimePicker) set.findViewById(R.id.tp_time)).setHour(0); // today 00:00, already past
		((TimePicker) set.findViewById(R.id.tp_time)).setMinute(0);
		set.findViewById(R.id.tv_wancheng).performClick();
		// The end time is taken from what the screen shows, so the test holds only that the code
		// carries the shown end, whatever the screen did with a past time.
		String end = text(v, R.id.tv_date).replaceAll("\\D", "").substring(2, 12);
		v.findViewById(R.id.bt_code).performClick();
		assertEquals(DOOR + end + "00" + "00000001" + zeros(14) + "20", plain(read(shownCode())));
	}

	@Test
	public void aFailedOrderRequestClosesTheProgress() throws Exception {
		VisiterQrNewActivity v = doorChosen();
		// Uses the door-only setup, with no floor step before the failing request.
		codeWithoutServerClosesTheProgress(v);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachDoorUnderASharedControlKeepsItsOwnLift() throws Exception {
		loggedIn();
		liftOnSharedControl();
		VisiterQrNewActivity v = Robolectric.buildActivity(VisiterQrNewActivity.class).setup().get();
		v.findViewById(R.id.tv_addr).performClick();
		final QRAddrAcitivity pick = follow(v, QRAddrAcitivity.class);
		waitUntil(new Callable<Boolean>() {
			// The extra lift row under control 100001 makes seven rows.
			public Boolean call() { return rows(pick) == 7; }
		});
		tap(pick, 2); // 东门人行门 under control 100001, lift 300002
		pick.findViewById(R.id.fl_finish).performClick();
		List<QRAddr> chosen = new ArrayList<QRAddr>();
		// The result holds every row, and only rows whose flag is 1 are counted as chosen.
		for (QRAddr row : (ArrayList<QRAddr>) shadowOf(pick).getResultIntent().getSerializableExtra("data")) {
			if (row.getFlag() == 1) chosen.add(row);
		}
		assertEquals(1, chosen.size());
		assertEquals("东门", chosen.get(0).getBuilding());
		// The door under the shared control keeps its own lift 300002, not the control's first
		// lift.
		assertEquals("300002", chosen.get(0).getLift_id());
	}
}
