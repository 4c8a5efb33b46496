/*
 * Robolectric tests of the user page, the collections screen and the comments screen, each run
 * against the server TestSupport starts and stops around every test. Each test first creates data
 * through the app (a post, collections or a comment) and then checks that the screen lists it in
 * the server's order. Lists are read through items, which skips header and footer positions. The
 * static helpers start, items, pullUp, pullAfter and swipe are shared with other test classes;
 * RecommendedAppsTest, for one, calls pullAfter.
 */
package com.lorritec.ui;

import static com.lorritec.TestSupport.login;
import static com.lorritec.TestSupport.waitFor;
import static com.lorritec.ui.LoginTest.click;
import static com.lorritec.ui.LoginTest.type;
import static com.lorritec.ui.LoginTest.waitForToast;
import static com.lorritec.ui.ListsTest.ids;
import static com.lorritec.ui.ListsTest.serverIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorritec.TestSupport;
import com.lorritec.adapter.CollectionListViewAdapter;
import com.lorritec.adapter.TestListViewAdapterTest;
import com.lorritec.bean.EmThing;
import com.lorritec.bean.Evolution;
import com.lorritec.common.Url;
import com.lorritec.widget.PopupWindows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

/** The user page, my collections and my comments, each started by intent. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Passes the name extra, null when a screen needs none, and runs setup, so the activity has
	 * been created, started and resumed before it is returned.
	 */
	static <T extends Activity> T start(Class<T> cls, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("name", name);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Unwraps the header wrapper, so position 0 is the first data item and the count excludes
	 * headers and footers.
	 */
	static ListAdapter items(ZrcListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Scrolls to the end until the list holds more than n items. */
	static void pullUp(ZrcListView list, int n) {
		waitFor(() -> {
			// The selection is redone on every check because the count grows as pages arrive,
			// which moves the end of the list.
			list.setSelection(list.getCount() - 2);
			return items(list).getCount() > n;
		});
	}

	/** One load-more answered by url (an error reply), then pull-ups on the server until the list holds more than n items. */
	static void pullAfter(ZrcListView list, String url, int n) {
		// URL_HEAD is a static shared by every request, so only the next load-more goes to the
		// error reply. It must be set back to the server's url before the later pull-ups, or they
		// would fail too.
		Url.URL_HEAD = url;
		list.setSelection(list.getCount() - 2);
		// Runs the pending work before the head is switched back, so the load-more is sent while
		// the error url is still set.
		TestSupport.idle();
		Url.URL_HEAD = TestSupport.server.url();
		ListsTest.atEndUntil(list, () -> items(list).getCount() > n);
	}

	/**
	 * Page 0 colours tv_userinfo_new red and tv_userinfo_content black, and page 1 the reverse.
	 * For example, assertTabs(a, 1) expects BLACK then RED.
	 */
	static void assertTabs(UserInfoActivity a, int page) {
		assertEquals(page, ((ViewPager) a.findViewById(R.id.vp_userinfo)).getCurrentItem());
		assertEquals(page == 0 ? Color.RED : Color.BLACK, ((TextView) a.findViewById(R.id.tv_userinfo_new)).getCurrentTextColor());
		assertEquals(page == 1 ? Color.RED : Color.BLACK, ((TextView) a.findViewById(R.id.tv_userinfo_content)).getCurrentTextColor());
	}

	/**
	 * Fakes a horizontal drag at y 100: DOWN at from, MOVE events 10 ms apart in steps of (to -
	 * from) / 10, then UP at to. The loop stops only when x equals to exactly, so to - from must
	 * be a nonzero multiple of 10. For 300 to 20 the step is -28, giving moves at 300, 272 and so
	 * on down to 48.
	 */
	static void swipe(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int x = from; x != to; x += (to - from) / 10) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, to, 100, 0));
		// Runs pending main-thread work so the page change is applied before callers assert on it.
		TestSupport.idle();
	}

	@Test
	public void userPageTabsSwipeNameAndPosts() throws Exception {
		login("tester01", "123456");
		PostCardActivity post = start(PostCardActivity.class, null);
		type(post, R.id.post_card_edit, "我刚发的段子");
		click(post, R.id.post_card_send);
		// The new post is made before the user page opens, so it must be the first card listed.
		waitForToast("发表成功");

		UserInfoActivity a = start(UserInfoActivity.class, "tester01");
		assertTabs(a, 0);
		assertEquals("tester01", ((TextView) a.findViewById(R.id.user_data_name)).getText().toString());
		click(a, R.id.ll_userinfo_content);
		assertTabs(a, 1);
		click(a, R.id.ll_userinfo_new);
		assertTabs(a, 0);
		View pager = a.findViewById(R.id.vp_userinfo);
		swipe(pager, 300, 20);
		assertTabs(a, 1);
		swipe(pager, 20, 300);
		assertTabs(a, 0);

		ZrcListView cards = (ZrcListView) a.findViewById(R.id.user_card_list);
		// The expected ids are the server's own first page of tester01's contents, so the list
		// must match that page exactly and in order.
		JSONArray page = TestSupport.call("0xFF00100d", new JSONObject().put("userName", "tester01")).getJSONArray("contents");
		List<String> mine = new ArrayList<String>();
		for (int i = 0; i < page.length(); i++) {
			mine.add(page.getJSONObject(i).getString("contentId"));
		}
		waitFor(() -> ids(cards).equals(mine));
		assertEquals("我刚发的段子", ((EmThing) items(cards).getItem(0)).getContent());
		// A further page must then bring the list past 10 items.
		pullUp(cards, 10);
	}

	@Test
	public void collectionsNewestFirstByTypePagedAndOpenDetail() {
		login("tester01", "123456");
		MyCollectionActivity a = start(MyCollectionActivity.class, null);
		View none = a.findViewById(R.id.rl_no_collection);
		// Before anything is collected, the no-collection view must appear.
		waitFor(() -> none.getVisibility() == View.VISIBLE);

		List<String> collected = serverIds("0xFF001018", null);
		// Takes the server's first page of ids, then the first id of the page after its tenth,
		// giving eleven ids: one more than a page.
		collected.add(serverIds("0xFF001018", collected.get(9)).get(0));
		for (int i = 0; i < collected.size(); i++) {
			EmThing em = new EmThing();
			em.setContentId(collected.get(i));
			// Each id is collected through the popup's collect button. Waiting for the toast count
			// to reach i + 1 finishes each request before the next, so the send order is fixed.
			new PopupWindows(a, none, em).getContentView().findViewById(R.id.btn_colloction).performClick();
			int n = i + 1;
			waitFor(() -> ShadowToast.shownToastCount() == n);
			assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		}
		// The screen lists the newest collection first, so the send order reversed is the expected
		// order.
		Collections.reverse(collected);

		ZrcListView list = (ZrcListView) a.findViewById(R.id.my_collection_list);
		// The screen loaded while it had nothing, so it is refreshed to fetch the new collections.
		list.refresh();
		waitFor(() -> ids(list).equals(collected.subList(0, 10)));
		assertEquals(View.GONE, none.getVisibility());
		// Maps content type to the view holding its text (index 0 is unused): types 1 and 2 use
		// em_content, 3 uses video_content_01 and 4 uses em_content_gif.
		int[] text = { 0, R.id.em_content, R.id.em_content, R.id.video_content_01, R.id.em_content_gif };
		Set<Integer> types = new HashSet<Integer>();
		for (int i = 0; i < 10; i++) {
			int type = ((EmThing) items(list).getItem(i)).getContentType();
			types.add(type);
			View row = items(list).getView(i, null, list);
			assertNotNull(row.findViewById(text[type]));
			if (type < 3) {
				// For types 1 and 2, em_image must be visible only for type 2.
				assertEquals(type == 2, row.findViewById(R.id.em_image).getVisibility() == View.VISIBLE);
			}
		}
		// The first page must contain all four content types.
		assertEquals(4, types.size());
		// After one refused load-more, later pages must bring all eleven ids in order.
		pullAfter(list, TestSupport.answering(TestSupport.REFUSED), 10);
		assertEquals(collected, ids(list));

		int type = ((EmThing) items(list).getItem(0)).getContentType();
		// Clicking the first row's text must open EvolutionCardActivity, carrying that row's
		// EmThing.
		items(list).getView(0, null, list).findViewById(text[type]).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(EvolutionCardActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(collected.get(0), ((EmThing) detail.getSerializableExtra("EmThing")).getContentId());
		List<EmThing> posts = new ArrayList<EmThing>();
		// Runs the shared adapter check from TestListViewAdapterTest on a fresh
		// CollectionListViewAdapter over an empty list that the check receives as well.
		TestListViewAdapterTest.lateImageIsIgnored(new CollectionListViewAdapter(a, posts), posts);
	}

	@Test
	public void myCommentsListedPagedAndPraised() throws Exception {
		login("newbie01", "123456");
		start(MyEvolutionActivity.class, null);
		// A user with no comments gets the no-comments toast.
		waitForToast("暂无评论");

		// The value login returns is kept as the userId for the later server query.
		String me = login("tester01", "123456");
		// The comment is posted on the detail screen built from row 2 of the cream list on the
		// main tab.
		Intent intent = DetailPostTest.fromRow(R.id.main_tab_em, R.id.em_cream_list, 2, R.id.em_content);
		EvolutionCardActivity detail = Robolectric.buildActivity(EvolutionCardActivity.class, intent).setup().get();
		type(detail, R.id.evolution_edit, "我的新评论");
		click(detail, R.id.btn_evolution);
		waitForToast("评论成功");

		MyEvolutionActivity a = start(MyEvolutionActivity.class, null);
		ZrcListView list = (ZrcListView) a.findViewById(R.id.my_evolution_list);
		// The first page holds 10 comments, and the one just posted must be first.
		waitFor(() -> items(list).getCount() == 10);
		Evolution first = (Evolution) items(list).getItem(0);
		assertEquals("我的新评论", first.getContent());
		// This time the failed load-more is answered with a body that is not JSON.
		pullAfter(list, TestSupport.answering("not json"), 10);

		// The praise count is read before the click, so the server's count must end one higher.
		int praise = first.getPraiseCount();
		items(list).getView(0, null, list).findViewById(R.id.evolution_praise_icon).performClick();
		waitFor(() -> {
			try {
				return TestSupport.call("0xFF00100c", new JSONObject().put("userId", me))
						.getJSONArray("data").getJSONObject(0).getInt("praiseCount") == praise + 1;
			} catch (Exception e) {
				// JSON calls throw checked exceptions that the waitFor lambda cannot declare, so
				// they are rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
	}
}
