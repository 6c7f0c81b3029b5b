/*
 * Robolectric tests for VisiterLongUserActivity's long-term code. A door is chosen in
 * QRSelectAddrAcitivity, the picker's result is handed back, and the code popup then shows text
 * that plain() decodes. The code's fixed start and end are stored in the "qingniu" preferences,
 * and a fresh screen shows a new popup built from them. For a door with a lift, the code is
 * refused until a floor is chosen through SelectFloorActivity, and the floor then goes into the
 * code's end.
 */
package com.velvovex.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velvovex.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.VisiterNewActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisiterLongUserActivityTest extends AppCase {

	@Test
	public void longTermCodeIsKeptAndShownAgainOnTheNextVisit() throws Exception {
		loggedIn();
		VisiterLongUserActivity v = Robolectric.buildActivity(VisiterLongUserActivity.class).setup().get();
		QRSelectAddrAcitivity pick = addrPicker(v);
		tap(pick, 5); // 绿洲小区2幢1单元, no lift
		pick.findViewById(R.id.fl_finish).performClick();
		back(v, pick);
		v.findViewById(R.id.bt_code).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Expected start and end for row 5's door. The ten digits between them are left open by
		// the match.
		String start = "12345678" + "0A000003" + "200001" + "0100" + zeros(30) + "22220001";
		String end = "01" + "000001" + zeros(14) + "20"; // long-term kind, fixed order
		// plain undoes each byte and checks the checksum first, so a corrupt image fails inside
		// plain.
		assertTrue(plain(read(popup)).matches(start + "\\d{10}" + end));
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", 0);
		// The preferences must hold exactly the start and end seen in the popup, because the next
		// visit rebuilds the code from them.
		assertEquals(start, sp.getString("qrStrStart", null));
		assertEquals(end, sp.getString("qrStrEnd", null));

		// A second, separate screen gets window focus. It must put up its own popup from the kept
		// strings with no picking.
		Robolectric.buildActivity(VisiterLongUserActivity.class).setup().windowFocusChanged(true);
		PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// assertNotSame shows that the popup is new rather than the first screen's popup still
		// found as the latest one.
		assertNotSame(popup, again);
		assertTrue(again.isShowing());
		assertTrue(plain(read(again)).matches(start + "\\d{10}" + end));
	}

	@Test
	public void aLiftDoorWaitsForAFloorWhichEndsTheCode() throws Exception {
		loggedIn();
		VisiterLongUserActivity v = Robolectric.buildActivity(VisiterLongUserActivity.class).setup().get();
		QRSelectAddrAcitivity pick = addrPicker(v);
		tap(pick, 1); // 翠竹花园1幢1单元, lift 300001
		pick.findViewById(R.id.fl_finish).performClick();
		back(v, pick);
		// Choosing a lift door reveals the floor row before any code is asked for.
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_floor).getVisibility());
		v.findViewById(R.id.bt_code).performClick();
		assertEquals("未选择楼层", warning());
		v.findViewById(R.id.tv_floor).performClick();
		SelectFloorActivity floors = follow(v, SelectFloorActivity.class);
		((ListView) floors.findViewById(R.id.lv_addr)).performItemClick(null, 0, 0); // 1层
		floors.findViewById(R.id.tv_find).performClick();
		back(v, floors);
		// Row 0 of the floor list is shown as "1楼".
		assertEquals("1楼", text(v, R.id.tv_floor));
		v.findViewById(R.id.bt_code).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// With a lift door, the door's group field is all zeros and the lift id with its floor
		// data ends the code.
		assertTrue(plain(read(popup)).matches("12345678" + "0A000001" + zeros(40) + "11110001" + "\\d{10}" + "01000001" + "300001" + "00000001" + "20"));
	}
}
