/*
 * Runs the same three checks on each of the twelve lists named by the parameter rows, opening each
 * one through its main tab and list button on a fresh MainActivity. Expected content comes from
 * the stub server through serverIds, and ids reads what the list's adapter holds, so two lists of
 * content ids are compared. The error and cancel tests steer requests by setting Url.URL_HEAD and
 * choosing replies through TestSupport.answering. atEndUntil keeps scrolling to the list's end, so
 * load-more requests go out until a condition holds.
 */
package com.lorritec.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import zrc.widget.ZrcListView;

/** Each of the twelve lists, reached as a user does: main tab, then list tab. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListsTest {

	@Parameters(name = "{0}")
	public static List<Object[]> lists() {
		// Each row gives the server command for the list, the index of its main tab in the
		// RadioGroup, the id of its list button and the id of the list view.
		return Arrays.asList(new Object[][] {
				{ "0xFF001019", 0, R.id.rbtn_tab_embarrassedthings_cream, R.id.em_cream_list },
				{ "0xFF001018", 0, R.id.rbtn_tab_embarrassedthings_news, R.id.em_news_list },
				{ "0xFF00101b", 0, R.id.rbtn_tab_embarrassedthings_through, R.id.em_images_list },
				{ "0xFF001013", 1, R.id.rbtn_tab_kidding_cream, R.id.kidding_cream_list },
				{ "0xFF001012", 1, R.id.rbtn_tab_kidding_news, R.id.kidding_news_list },
				{ "0xFF00101c", 1, R.id.rbtn_tab_kidding_through, R.id.kidding_through_list },
				{ "0xFF001015", 2, R.id.rbtn_tab_image_cream, R.id.image_cream_list },
				{ "0xFF001014", 2, R.id.rbtn_tab_image_news, R.id.image_news_list },
				{ "0xFF00101d", 2, R.id.rbtn_tab_image_through, R.id.image_through_list },
				{ "0xFF001017", 3, R.id.rbtn_tab_video_cream, R.id.video_cream_list },
				{ "0xFF001016", 3, R.id.rbtn_tab_video_news, R.id.video_news_list },
				{ "0xFF00101e", 3, R.id.rbtn_tab_video_through, R.id.video_through_list } });
	}

	private final String command;
	private final int tab, button, listId;

	public ListsTest(String command, int tab, int button, int listId) {
		this.command = command;
		this.tab = tab;
		this.button = button;
		this.listId = listId;
	}

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	private ActivityController<MainActivity> controller;

	private ZrcListView open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(tab).performClick();
		// The idle lets the tab's fragment and pages come up before its list button is clicked.
		TestSupport.idle();
		main.findViewById(button).performClick();
		return (ZrcListView) main.findViewById(listId);
	}

	@Test
	public void refreshesThenLoadsTheNextPage() {
		final ZrcListView list = open();
		// A null last id asks for the first page; the next page is asked for with the last id of
		// the page before.
		final List<String> first = serverIds(command, null);
		TestSupport.waitFor(() -> ids(list).equals(first));

		final List<String> all = new ArrayList<String>(first);
		all.addAll(serverIds(command, first.get(first.size() - 1)));
		TestSupport.waitFor(() -> {
			// Scrolling near the end starts a load-more; it is repeated inside waitFor until both
			// pages are in.
			list.setSelection(list.getCount() - 2);
			return ids(list).equals(all);
		});
	}

	/**
	 * Replies with an error code, with no JSON, or that break off at an item lacking a key: the
	 * list shows what came, a refresh's header ends, and the next load-more still goes out.
	 */
	@Test
	public void errorRepliesLeaveTheListWorking() {
		final ZrcListView list = open();
		final List<String> first = serverIds(command, null);
		TestSupport.waitFor(() -> ids(list).equals(first));

		// Three bad replies in turn: a refused request, a body that is not JSON, and a page whose
		// second item lacks its keys. Only the whole item of the broken page is expected to be
		// added, so the list must start with the first page plus that one id.
		Url.URL_HEAD = TestSupport.answering(TestSupport.REFUSED);
		atEndUntil(list, () -> TestSupport.answered.get() >= 1);
		TestSupport.answering("not json");
		atEndUntil(list, () -> TestSupport.answered.get() >= 2);
		List<String> more = new ArrayList<String>(first);
		more.add(serverIds(command, first.get(first.size() - 1)).get(0));
		TestSupport.answering(brokenPage(more.get(first.size())));
		atEndUntil(list, () -> ids(list).size() > first.size());
		assertEquals(more, ids(list).subList(0, more.size()));

		// A refresh that fails must still end with the header showing its finished text, and one
		// answered with a broken page must put that page's whole post first.
		TestSupport.answering(TestSupport.REFUSED);
		int asked = TestSupport.answered.get();
		list.refresh();
		TestSupport.waitFor(() -> TestSupport.answered.get() > asked && header(list).equals("刷新成功"));
		TestSupport.answering(brokenPage(first.get(0)));
		list.refresh();
		TestSupport.waitFor(() -> !ids(list).isEmpty() && ids(list).get(0).equals(first.get(0))
				&& header(list).equals("刷新成功"));
	}

	/**
	 * A load-more still pending when the user turns to another list, or when the screen stops, is
	 * cancelled; back on the list, the next load-more goes out.
	 */
	@Test
	public void loadMoreGoesOnAfterAPendingOneIsCancelled() throws Exception {
		final ZrcListView list = open();
		final List<String> first = serverIds(command, null);
		TestSupport.waitFor(() -> ids(list).equals(first));
		// The reply used once requests may go through: code 0 with the server's first page, so
		// each served load-more adds that many rows.
		String page = new JSONObject().put("code", "0").put("contents", TestSupport.serverPage(command, null)).toString();
		View mine = controller.get().findViewById(button);
		RadioGroup group = (RadioGroup) mine.getParent();
		List<Socket> pending = new ArrayList<Socket>();
		// Port 0 picks a free port on the loopback address; the 50 ms timeout makes accept throw
		// when no request has come, so atEndUntil scrolls again.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			silent.setSoTimeout(50);
			for (int stop = 0; stop < 2; stop++) {
				Url.URL_HEAD = "http://127.0.0.1:" + silent.getLocalPort();
				atEndUntil(list, () -> {
					try {
						// Accepted sockets are kept open and never answered, which leaves the
						// load-more pending; the finally block closes them.
						pending.add(silent.accept());
						return true;
					} catch (IOException e) {
						return false;
					}
				});
				// From here requests go to the answering server, so only a load-more issued after
				// the cancel can be served.
				Url.URL_HEAD = TestSupport.answering(page);
				final int shown = ids(list).size();
				if (stop == 0) {
					// The first round turns to the next of three list buttons in the group and
					// back; the second round pauses and stops the activity, then restarts and
					// resumes it.
					group.getChildAt((group.indexOfChild(mine) + 1) % 3).performClick();
					TestSupport.idle();
					mine.performClick();
				} else {
					controller.pause().stop();
					controller.restart().resume();
				}
				// The list must grow past its size from before the cancel.
				atEndUntil(list, () -> ids(list).size() > shown);
			}
		} finally {
			for (Socket s : pending) {
				s.close();
			}
		}
	}

	/** Scrolls away from the list's end and back until the condition holds. */
	static void atEndUntil(ZrcListView list, BooleanSupplier cond) {
		TestSupport.waitFor(() -> {
			// Going to the top first makes every pass a new arrival at the end rather than a
			// scroll that does not move.
			list.setSelection(0);
			TestSupport.idle();
			list.setSelection(list.getCount() - 2);
			return cond.getAsBoolean();
		});
	}

	/** A reply of one whole text post with this id, then one that lacks every key but its type. */
	private static String brokenPage(String id) {
		return "{\"code\":\"0\",\"message\":\"BS_E_OK\",\"contents\":[{\"contentType\":1,\"contentId\":\"" + id
				+ "\",\"content\":\"x\",\"praiseCount\":0,\"createTime\":\"\",\"ifPraise\":0},{\"contentType\":1}]}";
	}

	/** The refresh header's text; the header is the list's first row. */
	private static String header(ZrcListView list) {
		list.setSelection(0);
		TestSupport.idle();
		return ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	/** The content ids of the posts a list holds, in order. */
	static List<String> ids(ZrcListView list) {
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// The adapter may be wrapped for the header and footer; unwrapping counts only posts. A
		// null adapter gives an empty list.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			ids.add(((EmThing) adapter.getItem(i)).getContentId());
		}
		return ids;
	}

	static List<String> serverIds(String command, String lastId) {
		JSONArray page = TestSupport.serverPage(command, lastId);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < page.length(); i++) {
			// optString gives an empty string for an item without contentId, so such items still
			// take a place in the list.
			ids.add(page.optJSONObject(i).optString("contentId"));
		}
		return ids;
	}
}
