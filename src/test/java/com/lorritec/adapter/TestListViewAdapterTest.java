/*
 * Robolectric tests that take posts MainActivity loaded from the stub server and feed them
 * straight into TestListViewAdapter and VideoListViewAdapter. Each test loads a list by tapping
 * tabs and polls with waitFor until the background replies land. It then checks the bound rows,
 * the screens their buttons start, the share popup's actions and the praise counts the server
 * stores. lateImageIsIgnored takes any BaseAdapter and a list that the adapter reads, so it can
 * run against other adapters.
 */
package com.lorritec.adapter;

import static com.lorritec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;
import com.lorritec.ui.MainActivity;
import com.lorritec.ui.R;
import com.lorritec.ui.VideoEvolutionActivity;
import com.lorritec.ui.VideoPlayerActivity;
import com.lorritec.ui.VideoTestActivity;
import com.lorritec.utils.ToStringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The adapters nothing creates yet, fed with Kidding news (text, image, text, GIF, video) and Video cream. */
@RunWith(RobolectricTestRunner.class)
public class TestListViewAdapterTest {
	/**
	 * The list command whose first page serverPraise reads to get the video posts' stored praise
	 * counts.
	 */
	private static final String VIDEO_CREAM = "0xFF001017";

	@Before
	public void setUp() {
		// Points Url.URL_HEAD at a fresh stub server and clears App.USERID, so each test starts
		// logged out.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Stops the stub server and, if one was started, the answering server.
		TestSupport.stopServer();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsOfEachKindBindAndShareCopiesAndCollects() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.main_tab_kidding).performClick();
		TestSupport.idle();
		main.findViewById(R.id.rbtn_tab_kidding_news).performClick();
		ListView list = (ListView) main.findViewById(R.id.kidding_news_list);
		int h = list.getHeaderViewsCount();
		// Polls until the background load has put more than five items past the headers, since
		// rows h to h + 4 are copied out below.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > h + 5);
		List<EmThing> posts = new ArrayList<EmThing>();
		for (int i = 0; i < 5; i++) {
			posts.add((EmThing) list.getAdapter().getItem(h + i));
		}
		TestListViewAdapter adapter = new TestListViewAdapter(main, posts);
		// For each of the five rows, the views holding its text and its praise count. The text and
		// image rows share em_content, while the GIF and video rows have their own views.
		int[] content = { R.id.em_content, R.id.em_content, R.id.em_content, R.id.em_content_gif, R.id.video_content_01 };
		int[] number = { R.id.em_good_number, R.id.em_good_number, R.id.em_good_number, R.id.em_good_number_gif, R.id.video_good_number_01 };
		View[] rows = new View[5];
		for (int i = 0; i < 5; i++) {
			rows[i] = adapter.getView(i, null, list);
			// The row must show the content as filtered by StringFilter, not the raw string.
			assertEquals(ToStringUtil.StringFilter(posts.get(i).getContent()), text(rows[i], content[i]));
			assertEquals(posts.get(i).getGoodNumber() + "", text(rows[i], number[i]));
		}
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.em_image).getVisibility());
		// Polled, because the GIF view turns visible only after a background load.
		waitFor(() -> rows[3].findViewById(R.id.em_image_gif).getVisibility() == View.VISIBLE);
		// A post whose image width is 0 must still get a visible GIF view when a row is bound
		// afresh.
		posts.get(3).setImageWidth(0);
		assertEquals(View.VISIBLE, adapter.getView(3, null, list).findViewById(R.id.em_image_gif).getVisibility());
		rows[4].findViewById(R.id.video_start_btn_01).performClick();
		Intent played = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoTestActivity.class.getName(), played.getComponent().getClassName());
		// Compared by contentId on the EmThing extra the tap put into the Intent.
		assertEquals(posts.get(4).getContentId(), ((EmThing) played.getSerializableExtra("EmThing")).getContentId());

		rows[0].findViewById(R.id.em_share).performClick();
		// Taps the copy button in the popup that the share tap just showed.
		popup(R.id.btn_copy);
		assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the raw content, not the filtered text the row shows.
		assertEquals(posts.get(0).getContent(), clip.getText().toString());
		// Collecting needs a user, so App.USERID is set before the second share. The success toast
		// follows a server reply, so it is waited for.
		TestSupport.login("tester01", "123456");
		rows[0].findViewById(R.id.em_share).performClick();
		popup(R.id.btn_colloction);
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Emptying the list lets lateImageIsIgnored put its two posts at positions 0 and 1 of the
		// same adapter.
		posts.clear();
		lateImageIsIgnored(adapter, posts);
	}

	/** A post of this type with this picture and no video. */
	public static EmThing post(int type, String imageUrl) {
		// Only the type, the image URL and the text fields are filled in. Content and video URL
		// are empty strings rather than unset.
		EmThing p = new EmThing();
		p.setContentType(type);
		p.setContent("");
		p.setIsGood("赞");
		p.setImageUrl(imageUrl);
		p.setVideoUrl("");
		return p;
	}

	private static Bitmap bitmap(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.em_image)).getDrawable()).getBitmap();
	}

	/** A row bound to a post whose picture is loading, then at once to one whose picture is in memory, keeps the latter. */
	public static void lateImageIsIgnored(BaseAdapter adapter, List<EmThing> posts) {
		String files = TestSupport.server.url() + "/files/";
		// Post 0 uses the stub's pic.png. Post 1's icon.png gets a nanoTime query so that its URI
		// is new to the image loader's memory cache and has to be fetched.
		posts.add(post(2, files + "pic.png"));
		posts.add(post(2, files + "icon.png?" + System.nanoTime()));
		View shown = adapter.getView(0, null, null);
		// Binding post 0 first and waiting for its progress view to be hidden lets pic.png finish
		// loading into memory.
		waitFor(() -> shown.findViewById(R.id.loading_prograss).getVisibility() == View.GONE);
		// A fresh view starts loading post 1's uncached picture and is rebound to post 0 at once.
		// The pending load for post 1 must not replace post 0's picture.
		View row = adapter.getView(1, null, null);
		adapter.getView(0, row, null);
		// Waits until post 1's bitmap is in the memory cache, meaning the late load has finished.
		waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(posts.get(1).getImageUrl(),
				ImageLoader.getInstance().getMemoryCache()).isEmpty());
		// A further 200 ms of idling lets any display step posted after caching run before the
		// check.
		long end = System.currentTimeMillis() + 200;
		waitFor(() -> System.currentTimeMillis() > end);
		TestSupport.idle();
		// The same Bitmap in both rows shows that the reused row still holds pic.png.
		assertSame(bitmap(shown), bitmap(row));
	}

	@Test
	public void videoRowOpensDetailAndPlayerPraisesOnceAndShares() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.main_tab_video).performClick();
		TestSupport.idle();
		ListView list = (ListView) main.findViewById(R.id.video_cream_list);
		int h = list.getHeaderViewsCount();
		// Also waits for a non-null item at h, because it is cast and read at once.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > h
				&& list.getAdapter().getItem(h) != null);
		EmThing post = (EmThing) list.getAdapter().getItem(h);
		List<EmThing> posts = new ArrayList<EmThing>();
		posts.add(post);
		VideoListViewAdapter adapter = new VideoListViewAdapter(main, posts);
		View row = adapter.getView(0, null, list);
		int before = post.getGoodNumber();
		assertEquals(post.getContent(), text(row, R.id.video_content_01));
		assertEquals(before + "", text(row, R.id.video_good_number_01));
		// The server must agree with the local count before any tap, so later counts can be
		// compared with before + 1.
		assertEquals(before, TestSupport.serverPraise(VIDEO_CREAM, post.getContentId()));

		row.findViewById(R.id.video_content_01).performClick();
		// Each assertOpened consumes one started Intent, so the checks follow the order of the
		// taps.
		assertOpened(main, VideoEvolutionActivity.class, post);
		row.findViewById(R.id.video_start_btn_01).performClick();
		assertOpened(main, VideoPlayerActivity.class, post);

		// A praise updates the row at once and the server after a background request.
		row.findViewById(R.id.video_good_01).performClick();
		assertEquals(before + 1 + "", text(row, R.id.video_good_number_01));
		waitFor(() -> TestSupport.serverPraise(VIDEO_CREAM, post.getContentId()) == before + 1);
		// A second tap changes neither the row nor the server, so a post is praised only once.
		row.findViewById(R.id.video_good_01).performClick();
		TestSupport.idle();
		assertEquals(before + 1 + "", text(row, R.id.video_good_number_01));
		assertEquals(before + 1, TestSupport.serverPraise(VIDEO_CREAM, post.getContentId()));

		row.findViewById(R.id.video_share_01).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Rebinding the same view to a type-3 post with an empty video URL must make the start
		// button start no screen.
		posts.add(post(3, ""));
		adapter.getView(1, row, list);
		row.findViewById(R.id.video_start_btn_01).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static void assertOpened(MainActivity main, Class<?> screen, EmThing post) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(post.getContentId(), ((EmThing) intent.getSerializableExtra("EmThing")).getContentId());
	}

	/**
	 * Reads the latest popup window, so a tap must have shown the wanted popup just before.
	 */
	private static void popup(int button) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
	}
}
