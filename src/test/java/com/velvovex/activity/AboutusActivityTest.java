/*
 * Drives the about screen against the in-process server. Tapping update either downloads the newer
 * installer through DownloadApkService or, when the installed version code already matches the
 * server's, toasts that the app is current. The download test follows the progress dialog until it
 * closes at 100% and reads the written file. The guide entry opens the four-page guide, whose back
 * button finishes it.
 */
package com.velvovex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovex.service.DownloadApkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutusActivityTest extends AccountCase {

	@Test
	public void aNewerVersionIsDownloadedWithItsProgress() throws Exception {
		AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		tap(about, R.id.ll_update_version);
		waitUntil(dialogShows("版本更新..."));
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The tap starts the download service with the target file path as the "target" extra, and
		// that path decides where the installer is written.
		Intent service = shadowOf(about).getNextStartedService();
		File target = new File(service.getStringExtra("target"));
		assertEquals("app-2.apk", target.getName());
		// Robolectric only records startService, so the test builds the service itself, hands it
		// the recorded intent and starts it; afterwards it waits for the progress dialog to close.
		Robolectric.buildService(DownloadApkService.class, service).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		assertEquals("100%", ((TextView) progress.findViewById(R.id.view_percent)).getText().toString());
		assertEquals("installer of version 2", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
	}

	@Test
	public void alreadyNewestAndTheGuideAgain() throws Exception {
		AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		// the installed app is already the version the server offers
		shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 2;
		tap(about, R.id.ll_update_version);
		waitUntil(toastShows("已是最新版本"));

		tap(about, R.id.ll_guide_page);
		GuidePageActivity guide = follow(about, GuidePageActivity.class);
		// The guide's pager has four pages, and the indicator group holds one child per page.
		assertEquals(4, ((ViewPager) guide.findViewById(R.id.vp_lead)).getAdapter().getCount());
		assertEquals(4, ((ViewGroup) guide.findViewById(R.id.viewGroup)).getChildCount());
		tap(guide, R.id.iv_back);
		assertTrue(guide.isFinishing());
	}
}
