/*
 * Robolectric tests of the recommended-apps screen, ADActivity, which is reached from MainActivity
 * through btn_mark and runs against the server TestSupport starts before each test and stops after
 * it. The first test waits for a 10-row page and downloads one app. It then checks the progress
 * labels, the saved bytes and the install intent, rebinds a row view to other apps and pulls a
 * second page after a failed request. The second test empties the server's app list through
 * reflection and expects the empty view instead of the list.
 */
package com.lorritec.ui;

import static com.lorritec.ui.LoginTest.click;
import static com.lorritec.ui.LoginTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorritec.TestSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Builds MainActivity through its full setup, clicks btn_mark and returns the ADActivity that
	 * LoginTest.open yields for that click.
	 */
	private ADActivity openApps() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.btn_mark);
		return open(main, ADActivity.class);
	}

	/**
	 * Counts data rows only: for example, 13 adapter entries with one header and two footers give
	 * 10.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void listFillsPagesAndDownloads() throws Exception {
		ADActivity ads = openApps();
		ListView list = (ListView) ads.findViewById(R.id.my_ad_list);
		TestSupport.waitFor(() -> rows(list) == 10);
		TextView button = (TextView) list.findViewById(R.id.down_load);
		// The app name is read from the same row as the button, because the downloaded file is
		// named after it under qsjh/apk.
		String name = ((TextView) ((View) button.getParent()).findViewById(R.id.ad_name)).getText().toString();
		List<String> shown = new ArrayList<String>();
		// Records every label the button takes while the download runs, so the progress text can
		// be checked after the label has moved on to its final value.
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		button.performClick();
		TestSupport.waitFor(() -> button.getText().toString().equals("安装"));
		// At least one recorded label must have the form of the downloading text followed by a
		// percentage. On failure the message lists every label seen.
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("下载中 \\d+%")));
		File apk = new File(Environment.getExternalStorageDirectory(), "qsjh/apk/" + name + ".apk");
		// The saved file must match the served app.apk resource byte for byte.
		assertArrayEquals(StubServer.class.getResourceAsStream("/stubserver/app.apk").readAllBytes(),
				Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(ads).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Rebinds the downloaded row's view to the second data row, an app not downloaded, so its
		// label must be the plain download text again.
		list.getAdapter().getView(list.getHeaderViewsCount() + 1, (View) button.getParent(), list);
		assertEquals("下载", button.getText().toString());
		// Rebound while its download runs, the row keeps the label of the app it now shows.
		button.performClick();
		list.getAdapter().getView(list.getHeaderViewsCount() + 2, (View) button.getParent(), list);
		// A new started activity shows that the download begun by the click finished, although the
		// row view now shows a different app.
		TestSupport.waitFor(() -> shadowOf(ads).getNextStartedActivity() != null);
		assertEquals("下载", button.getText().toString());

		// A refused load-more must not stop later pages: the list must still grow from 10 to 12
		// rows.
		UserScreensTest.pullAfter((ZrcListView) list, TestSupport.answering(TestSupport.REFUSED), 10);
		TestSupport.waitFor(() -> rows(list) == 12);
	}

	@Test
	public void noAppsShowsNoData() throws Exception {
		// The server's private apps list is cleared before the screen opens, so the first request
		// returns no apps.
		Field apps = StubServer.class.getDeclaredField("apps");
		apps.setAccessible(true);
		((List<?>) apps.get(TestSupport.server)).clear();
		ADActivity ads = openApps();
		TestSupport.waitFor(() -> ads.findViewById(R.id.rl_no_ad).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ads.findViewById(R.id.my_ad_list).getVisibility());
	}
}
