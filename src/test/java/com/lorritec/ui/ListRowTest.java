/*
 * Checks a text row of the Em cream list on MainActivity: praise, a gif stored on the device, and
 * the copy and collect buttons of the share popup. setUp waits until the list holds ten posts and
 * a row with a praise button is laid out. row() finds that row again on every call and records its
 * list position, which post() reads, so row() must run before post(). Server state is read through
 * TestSupport with the list's command.
 */
package com.lorritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorritec.TestSupport;
import com.lorritec.adapter.ListViewAdapter;
import com.lorritec.adapter.TestListViewAdapterTest;
import com.lorritec.bean.EmThing;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import zrc.widget.ZrcListView;

/** A text row of the first list (Em cream): praise and the share popup. */
@RunWith(RobolectricTestRunner.class)
public class ListRowTest {
	/**
	 * Command that TestSupport.serverPraise is given to read this list's praise counts.
	 */
	private static final String EM_CREAM = "0xFF001019";
	private MainActivity main;
	private ZrcListView list;
	private int position;

	@Before
	public void setUp() {
		TestSupport.startServer();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ZrcListView) main.findViewById(R.id.em_cream_list);
		TestSupport.waitFor(() -> ListsTest.ids(list).size() == 10);
		TestSupport.waitFor(() -> row() != null);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/** The first text row on screen; its list position is kept in position. */
	private View row() {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.em_good) != null) {
				// The child index counts from the first visible row, so adding
				// getFirstVisiblePosition gives the adapter position that post() looks up.
				position = list.getFirstVisiblePosition() + i;
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private EmThing post() {
		return (EmThing) list.getItemAtPosition(position);
	}

	private String shownPraise() {
		return ((TextView) row().findViewById(R.id.em_good_number)).getText().toString();
	}

	@Test
	public void praiseCountsOnceOnScreenAndOnServer() {
		row();
		final EmThing post = post();
		// The count shown must match the server's before the click; after one click both show one
		// more.
		final int before = TestSupport.serverPraise(EM_CREAM, post.getContentId());
		assertEquals(before + "", shownPraise());

		row().findViewById(R.id.em_good).performClick();
		assertEquals(before + 1 + "", shownPraise());
		TestSupport.waitFor(() -> TestSupport.serverPraise(EM_CREAM, post.getContentId()) == before + 1);

		// A second click after the first has settled changes neither the label nor the server, so
		// praise counts once per post.
		TestSupport.idle();
		row().findViewById(R.id.em_good).performClick();
		TestSupport.idle();
		assertEquals(before + 1 + "", shownPraise());
		assertEquals(before + 1, TestSupport.serverPraise(EM_CREAM, post.getContentId()));
	}

	@Test
	public void storedGifWithoutWidthIsShown() throws Exception {
		// nanoTime keeps the file name unique between runs; the post's URL ends in the same name
		// under /files/, so the adapter can match it to the stored file.
		String name = "w0" + System.nanoTime() + ".gif";
		File gif = new File("/sdcard/qsjh/gif/" + name);
		gif.getParentFile().mkdirs();
		Files.write(gif.toPath(), StubServer.class.getResourceAsStream("/stubserver/pic.gif").readAllBytes());
		EmThing post = TestListViewAdapterTest.post(4, TestSupport.server.url() + "/files/" + name);
		// getView runs on a fresh adapter with no recycled view, and the file is deleted right
		// after, so the visibility checked was set during getView.
		View row = new ListViewAdapter(main, Collections.singletonList(post)).getView(0, null, list);
		gif.delete();
		assertEquals(View.VISIBLE, row.findViewById(R.id.em_image_gif).getVisibility());
	}

	private PopupWindow share() {
		row().findViewById(R.id.em_share).performClick();
		// The latest popup of the application is taken to be the one the share click opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void tap(PopupWindow popup, int button) {
		popup.getContentView().findViewById(button).performClick();
		// Each popup button must also dismiss the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void copyPutsThePostOnTheClipboard() {
		tap(share(), R.id.btn_copy);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(post().getContent(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void collectAsksForLoginThenCollectsOnce() {
		tap(share(), R.id.btn_colloction);
		// Logged out, collecting starts LoginActivity; once logged in, the first collect succeeds
		// and a second one on the same post gets the already-collected toast.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login("tester01", "123456");
		tap(share(), R.id.btn_colloction);
		TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		tap(share(), R.id.btn_colloction);
		TestSupport.waitFor(() -> "该段子已被收藏".equals(ShadowToast.getTextOfLatestToast()));
	}
}
