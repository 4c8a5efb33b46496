/*
 * Robolectric tests that reach a post's detail the way a user does, through a row of a
 * MainActivity list. Each test waits for the comment replies that land from background threads,
 * then drives taps, pulls and typed text. It checks both the views and what the server stored,
 * read back with raw calls. Tests that point Url.URL_HEAD at the answering server set it back to
 * the stub before the request they expect to succeed.
 */
package com.lorritec.ui;

import static com.lorritec.TestSupport.call;
import static com.lorritec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorritec.TestSupport;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The post detail reached from a row: comments, paging, sending, praise, a comment's popup and the reply screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailPostTest {

	@Before
	public void setUp() {
		// Points Url.URL_HEAD at a fresh stub server and clears App.USERID, so each test starts
		// logged out.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/** Opens MainActivity on a tab, taps a view of a list row and returns the Intent that starts. */
	static Intent fromRow(int tab, int listId, int row, int viewId) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(tab).performClick();
		TestSupport.idle();
		ListView list = (ListView) main.findViewById(listId);
		int at = row + list.getHeaderViewsCount();
		// at skips the header views, and the count leaves out footer views, so the wait ends only
		// once a real item is at that position.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() > at);
		// The row is built by the adapter directly rather than found among the list's children.
		// Its click starts the screen the shadow records.
		list.getAdapter().getView(at, null, list).findViewById(viewId).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** The detail of Em cream's row (0: a text post with 14 comments, 2: one with 2), its comments loaded. */
	static EvolutionCardActivity detail(int row) {
		Intent intent = fromRow(R.id.main_tab_em, R.id.em_cream_list, row, R.id.em_content);
		EvolutionCardActivity a = Robolectric.buildActivity(EvolutionCardActivity.class, intent).setup().get();
		// Comments reach the list after a background reply, so its child count is polled.
		waitFor(() -> comments(a).getChildCount() > 0);
		// onResume asks for the comments a second time: its reply lands before the test goes on.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		return a;
	}

	static ListView comments(EvolutionCardActivity a) {
		return (ListView) a.findViewById(R.id.lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String contentId(EvolutionCardActivity a) {
		return ((EmThing) a.getIntent().getSerializableExtra("EmThing")).getContentId();
	}

	/** Drags the scroll view up from its bottom as a finger does, then lets the 2 s delay pass. */
	static void pullUp(PullToRefreshScrollView p) {
		ScrollView s = p.getRefreshableView();
		// Scrolling to the end first means an upward drag pulls up instead of scrolling. The
		// finger goes down at y 300, makes 15 moves of 20 px to y 0, and lifts.
		s.scrollTo(0, s.getChildAt(0).getHeight());
		for (int y = 300; y >= 0; y -= 20) {
			p.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Pulls up on a refused page, on a failed request and on the server, the indicator closing each time. */
	static void pullAfterErrors(PullToRefreshScrollView p) {
		for (String url : new String[] { TestSupport.answering(TestSupport.REFUSED),
				TestSupport.server.url() + "/files/none", TestSupport.server.url() }) {
			// The bases used in turn are the answering server's refused reply, a failing stub
			// path, and the stub itself. The stub comes last, so later requests in the test go to
			// it.
			Url.URL_HEAD = url;
			pullUp(p);
			// The indicator must close after each of the three pulls, errors included.
			waitFor(() -> !p.isRefreshing());
		}
	}

	/** Taps a comment's text and then the popup's action (0 赞, 1 评论). */
	static void popup(View commentRow, int action) {
		commentRow.findViewById(R.id.evolution_content).performClick();
		View actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((LinearLayout) actions).getChildAt(action).performClick();
	}

	/** The reply screen that the popup's 评论 opens for a comment. */
	static EvolutionReplyActivity reply(EvolutionCardActivity a, View commentRow) {
		popup(commentRow, 1);
		// The 评论 action starts the reply screen from the detail, and that Intent is built here.
		return Robolectric.buildActivity(EvolutionReplyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** What the server holds: a post list's first page, or the last comment of a post's first page. */
	static JSONObject stored(String command, String contentId) {
		try {
			if (contentId == null) {
				// With no contentId, the list's first page is asked for and its first post is
				// returned.
				return call(command, new JSONObject().put("updateType", "1")).getJSONArray("contents").getJSONObject(0);
			}
			// Otherwise the post's comments under data are read and the last one is returned,
			// which is where the tests look for a new reply.
			JSONArray c = call(command, new JSONObject().put("contentId", contentId)).getJSONArray("data");
			return c.getJSONObject(c.length() - 1);
		} catch (JSONException e) {
			// An unexpected reply shape fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void postThenMostPraisedCommentsThenMoreOnPullAndPraise() {
		EvolutionCardActivity a = detail(0);
		EmThing em = (EmThing) a.getIntent().getSerializableExtra("EmThing");
		assertEquals(em.getContent(), text(a.getWindow().getDecorView(), R.id.ev_content));
		ListView lv = comments(a);
		// 13 rows are 3 most-praised comments plus a first page of 10 regular ones. The successful
		// pull adds the other 4, giving 3 + 14 = 17.
		waitFor(() -> lv.getChildCount() == 13);
		pullAfterErrors((PullToRefreshScrollView) a.findViewById(R.id.pull_refresh_scrollview));
		waitFor(() -> lv.getChildCount() == 17);
		List<Integer> all = new ArrayList<Integer>();
		for (int k = 0; k < 17; k++) {
			all.add(Integer.parseInt(text(lv.getChildAt(k), R.id.evolution_praise_number)));
			// Only the first 3 rows show the mark.
			assertEquals(k < 3 ? View.VISIBLE : View.INVISIBLE, lv.getChildAt(k).findViewById(R.id.evolution_good_sign).getVisibility());
		}
		List<Integer> regular = new ArrayList<Integer>(all.subList(3, 17));
		regular.sort(Collections.reverseOrder());
		// The 3 rows at the top must hold the 3 largest counts among the 14 regular comments, in
		// descending order.
		assertEquals(regular.subList(0, 3), all.subList(0, 3));

		int praise = em.getGoodNumber() + 1;
		a.findViewById(R.id.ev_good).performClick();
		assertEquals(praise + "", text(a.getWindow().getDecorView(), R.id.ev_good_number));
		// The post is row 0 of the list, so it is the first post of the stored first page read
		// back here.
		waitFor(() -> stored("0xFF001019", null).optInt("praiseCount") == praise);
	}

	@Test
	public void sendingAComment() {
		EvolutionCardActivity a = detail(2);
		EditText edit = (EditText) a.findViewById(R.id.evolution_edit);
		View send = a.findViewById(R.id.btn_evolution);
		send.performClick();
		// Without a user, sending opens the login screen instead.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login("tester01", "123456");
		send.performClick();
		// Empty text is refused at once with a toast.
		assertEquals("大侠，说点什么吧！", ShadowToast.getTextOfLatestToast());
		edit.setText("a<b");
		send.performClick();
		// This toast is waited for rather than read at once.
		waitFor(() -> "非法字符".equals(ShadowToast.getTextOfLatestToast()));
		Url.URL_HEAD = TestSupport.answering("not json");
		send.performClick();
		waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
		// A reply that is not JSON gives the failure toast, and the progress dialog is closed
		// again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Url.URL_HEAD = TestSupport.server.url();
		edit.setText("笑死我了");
		send.performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		ListView lv = comments(a);
		// The sent comment appears as the list's last row, and the edit box is cleared.
		waitFor(() -> lv.getChildCount() > 0 && text(lv.getChildAt(lv.getChildCount() - 1), R.id.evolution_content).equals("笑死我了"));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void commentPopupPraisesAndRepliesAreStored() {
		// Logs in before the detail opens, so the comment actions run as this user.
		TestSupport.login("tester01", "123456");
		EvolutionCardActivity a = detail(2);
		ListView lv = comments(a);
		View row = lv.getChildAt(lv.getChildCount() - 1);
		String name = text(row, R.id.evolution_user_name), content = text(row, R.id.evolution_content);
		int praise = Integer.parseInt(text(row, R.id.evolution_praise_number));
		popup(row, 0);
		waitFor(() -> text(lv.getChildAt(lv.getChildCount() - 1), R.id.evolution_praise_number).equals(praise + 1 + ""));
		// The praised comment is the post's last stored comment, whose count must reach praise +
		// 1.
		waitFor(() -> stored("0xFF001007", contentId(a)).optInt("praiseCount") == praise + 1);

		// The row is taken from the list again rather than reused, since the list may have rebuilt
		// its views after the praise.
		EvolutionReplyActivity reply = reply(a, lv.getChildAt(lv.getChildCount() - 1));
		EditText field = (EditText) reply.findViewById(R.id.evalution_content_edit);
		// The reply box starts as "@name:content" of the comment replied to.
		assertEquals("@" + name + ":" + content, field.getText().toString());
		field.append("！");
		// The counter shows 200 minus the text length: a 12-character text shows 188.
		assertEquals(200 - field.length() + "", text(reply.getWindow().getDecorView(), R.id.evalution_content_count));
		Url.URL_HEAD = TestSupport.answering("not json");
		reply.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> "回复失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Url.URL_HEAD = TestSupport.server.url();
		reply.findViewById(R.id.btn_reply).performClick();
		waitFor(reply::isFinishing);
		// The stored last comment must end with the full reply text.
		assertTrue(stored("0xFF001007", contentId(a)).optString("content").endsWith(field.getText().toString()));
	}

	@Test
	public void overLongReplyIsRefused() throws Exception {
		TestSupport.login("tester01", "123456");
		Intent intent = fromRow(R.id.main_tab_em, R.id.em_cream_list, 2, R.id.em_content);
		String id = ((EmThing) intent.getSerializableExtra("EmThing")).getContentId();
		call("0xFF001008", new JSONObject().put("contentId", id).put("userId", App.USERID)
				.put("comment", "哈".repeat(199)));
		EvolutionCardActivity a = Robolectric.buildActivity(EvolutionCardActivity.class, intent).setup().get();
		ListView lv = comments(a);
		// Waits for all 5 rows, since the over-long comment is replied to through row 4.
		waitFor(() -> lv.getChildCount() == 5);
		EvolutionReplyActivity reply = reply(a, lv.getChildAt(4));
		reply.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> "回复字数过多！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused reply leaves the reply screen open.
		assertFalse(reply.isFinishing());
		// A character typed at the start of the over-long text is taken off again.
		EditText field = (EditText) reply.findViewById(R.id.evalution_content_edit);
		String text = field.getText().toString();
		field.setSelection(0);
		field.getText().insert(0, "x");
		// The text must be unchanged after the insert.
		assertEquals(text, field.getText().toString());
	}
}
