package com.lorritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorritec.TestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsTheFourTabsAndFillsTheFirstList() {
		MainActivity main = start();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
		String[] labels = { "囧事", "段子", "趣图", "视频" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((RadioButton) tabs.getChildAt(i)).getText().toString());
		}
		final ZrcListView list = (ZrcListView) main.findViewById(R.id.em_cream_list);
		final List<String> first = ListsTest.serverIds("0xFF001019", null);
		TestSupport.waitFor(() -> ListsTest.ids(list).equals(first));
	}

	@Test
	public void eachTabShowsItsFragment() {
		MainActivity main = start();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
		int[] pagers = { R.id.vp_em_guide, R.id.vp_kidding_guide, R.id.vp_image_guide, R.id.vp_video_guide };
		for (int i = pagers.length - 1; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			TestSupport.idle();
			for (int j = 0; j < pagers.length; j++) {
				View pager = main.findViewById(pagers[j]);
				assertEquals(i == j, pager != null && pager.isShown());
			}
		}
	}

	@Test
	public void aListTabButtonRefreshesItsList() throws Exception {
		MainActivity main = start();
		final ZrcListView list = (ZrcListView) main.findViewById(R.id.em_news_list);
		final List<String> first = ListsTest.serverIds("0xFF001018", null);
		TestSupport.waitFor(() -> ListsTest.ids(list).equals(first));

		String userId = TestSupport.login("tester01", "123456");
		final String id = TestSupport.call("0xFF001006", new JSONObject().put("userId", userId)
				.put("content", "刚发的新段子")).getString("contentId");
		main.findViewById(R.id.rbtn_tab_embarrassedthings_news).performClick();
		TestSupport.waitFor(() -> id.equals(ListsTest.ids(list).get(0)));
	}

	@Test
	public void withoutNetworkTheListGivesWayToNoWebImage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		MainActivity main = start();
		TestSupport.idle();
		ZrcListView list = (ZrcListView) main.findViewById(R.id.em_cream_list);
		assertFalse(list.isShown());
		assertTrue(((View) list.getParent()).findViewById(R.id.no_web_bg).isShown());
	}
}
