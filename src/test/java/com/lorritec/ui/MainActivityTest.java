/*
 * Tests MainActivity's four tabs and the lists inside them against the stub server started around
 * each test. The tests read lists through ListsTest.ids and ListsTest.serverIds and click the
 * RadioGroup tabs and list buttons. They also drive the fragment manager and the activity
 * lifecycle by hand, checking that tab fragments cope with taps before the first layout, with
 * rebuilt views and with a missing network.
 */
package com.lorritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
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
import org.robolectric.android.controller.ActivityController;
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
		// The first list must fill with the server's first page without any tap.
		TestSupport.waitFor(() -> ListsTest.ids(list).equals(first));
	}

	@Test
	public void eachTabShowsItsFragment() {
		MainActivity main = start();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
		int[] pagers = { R.id.vp_em_guide, R.id.vp_kidding_guide, R.id.vp_image_guide, R.id.vp_video_guide };
		// Going from the last tab down means every click leaves a different tab. Each time only
		// the pager of the clicked tab may be shown; the others may also be missing from the view
		// tree.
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
		// The news list is full before the post is made, so the post can only reach its top
		// through the refresh that the button click starts.
		TestSupport.waitFor(() -> ListsTest.ids(list).equals(first));

		String userId = TestSupport.login("tester01", "123456");
		// The post is made by a direct server call, not through the screen.
		final String id = TestSupport.call("0xFF001006", new JSONObject().put("userId", userId)
				.put("content", "刚发的新段子")).getString("contentId");
		main.findViewById(R.id.rbtn_tab_embarrassedthings_news).performClick();
		TestSupport.waitFor(() -> id.equals(ListsTest.ids(list).get(0)));
	}

	/**
	 * A tap on a tab's news or through button before the tab's first layout, while those pages
	 * have no view yet: the app goes on, and once shown each tapped list holds its first page.
	 */
	@Test
	public void aListButtonTappedBeforeTheFirstLayoutLeavesTheListsWorking() {
		int[][] buttons = { { R.id.rbtn_tab_embarrassedthings_news, R.id.rbtn_tab_kidding_news,
				R.id.rbtn_tab_image_news, R.id.rbtn_tab_video_news }, { R.id.rbtn_tab_embarrassedthings_through,
				R.id.rbtn_tab_kidding_through, R.id.rbtn_tab_image_through, R.id.rbtn_tab_video_through } };
		// The through button of the Em tab shows em_images_list.
		int[][] lists = { { R.id.em_news_list, R.id.kidding_news_list, R.id.image_news_list, R.id.video_news_list },
				{ R.id.em_images_list, R.id.kidding_through_list, R.id.image_through_list, R.id.video_through_list } };
		String[][] commands = { { "0xFF001018", "0xFF001012", "0xFF001014", "0xFF001016" },
				{ "0xFF00101b", "0xFF00101c", "0xFF00101d", "0xFF00101e" } };
		for (int page = 0; page < 2; page++) {
			// Only create and start run here, so no resume or layout has happened when the buttons
			// are tapped.
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
			final MainActivity main = controller.get();
			RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
			for (int i = 0; i < 4; i++) {
				tabs.getChildAt(i).performClick();
				// Running the pending transactions puts the tab's fragment in place, so its list
				// button can be found.
				main.getSupportFragmentManager().executePendingTransactions();
				main.findViewById(buttons[page][i]).performClick();
			}
			// Resuming and showing the activity lays the pages out. Every tapped list must then
			// hold its first page, and waitFor also waits for the list view to exist.
			controller.resume().visible();
			for (int i = 0; i < 4; i++) {
				tabs.getChildAt(i).performClick();
				final int listId = lists[page][i];
				final List<String> first = ListsTest.serverIds(commands[page][i], null);
				TestSupport.waitFor(() -> main.findViewById(listId) != null
						&& ListsTest.ids((ZrcListView) main.findViewById(listId)).equals(first));
			}
		}
	}

	/** A tab whose view is built again (detached and attached) keeps its three pages and receivers. */
	@Test
	public void aTabBuiltAgainKeepsThreePagesAndItsReceivers() {
		MainActivity main = start();
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
		FragmentManager manager = main.getSupportFragmentManager();
		int[] pagers = { R.id.vp_em_guide, R.id.vp_kidding_guide, R.id.vp_image_guide, R.id.vp_video_guide };
		for (int i = 0; i < pagers.length; i++) {
			tabs.getChildAt(i).performClick();
			TestSupport.idle();
			// The receiver count is taken before the fragment is detached and attached, so a
			// rebuilt view that registers its receivers again or drops them changes the count.
			int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
			Fragment tab = manager.findFragmentById(R.id.main_content);
			manager.beginTransaction().detach(tab).commit();
			manager.executePendingTransactions();
			manager.beginTransaction().attach(tab).commit();
			manager.executePendingTransactions();
			TestSupport.idle();
			// The rebuilt pager must still hold three pages.
			assertEquals(3, ((ViewPager) main.findViewById(pagers[i])).getAdapter().getCount());
			assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		}
	}

	@Test
	public void withoutNetworkTheListGivesWayToNoWebImage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity shadow reports a disconnected Wi-Fi network before the activity starts,
		// so the screen sees no network from its first check on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		MainActivity main = start();
		TestSupport.idle();
		ZrcListView list = (ZrcListView) main.findViewById(R.id.em_cream_list);
		assertFalse(list.isShown());
		// The no-network image is looked up among the list's siblings in its parent.
		assertTrue(((View) list.getParent()).findViewById(R.id.no_web_bg).isShown());
	}
}
