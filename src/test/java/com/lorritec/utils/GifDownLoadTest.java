/*
 * Tests GifDownLoad, which takes a GifImageView, a ProgressBar, a loading ImageView, the post and
 * a cache name. It fetches the post's gif through downloadgif, downloadgifWithoutBar, or as an
 * AsyncTask through execute. setUp lays the three views out in a test activity, hides the gif and
 * points the post at the served pic.gif with a 4 by 3 size. A good load shows the gif, and a
 * missing file or undecodable bytes put loading_fail in the loading view. Each load gets a name
 * made unique with System.nanoTime, so each run uses its own cache key.
 */
package com.lorritec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorritec.TestSupport;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class GifDownLoadTest {

	private Activity activity;
	private GifImageView gif;
	private ProgressBar bar;
	private ImageView loading;
	private EmThing em;

	@Before
	public void setUp() {
		TestSupport.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(activity);
		gif = new GifImageView(activity);
		bar = new ProgressBar(activity);
		loading = new ImageView(activity);
		layout.addView(gif, new RelativeLayout.LayoutParams(10, 10));
		layout.addView(bar);
		layout.addView(loading);
		activity.setContentView(layout);
		// The gif starts hidden, so waiting for VISIBLE shows when a load has finished.
		gif.setVisibility(View.GONE);
		em = new EmThing();
		em.setImageUrl(TestSupport.server.url() + "/files/pic.gif");
		em.setImageWidth(4);
		// A 4 by 3 post is scaled to the screen width, so the height is width * 3 / 4; for
		// example, a width of 480 gives 360.
		em.setImageHiegh(3);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	private GifDownLoad load(String name) {
		return new GifDownLoad(gif, bar, em, activity, loading, name);
	}

	@Test
	public void downloadgifShowsGifAtScreenWidth() {
		load("t1_" + System.nanoTime() + ".gif").downloadgif();
		TestSupport.waitFor(() -> gif.getVisibility() == View.VISIBLE);
		int width = ScreenUtils.getScreenWidth(activity);
		assertEquals(width, gif.getLayoutParams().width);
		assertEquals(width * 3 / 4, gif.getLayoutParams().height);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, loading.getVisibility());

		// A post whose image width is 0 keeps the layout's height.
		em.setImageWidth(0);
		gif.setVisibility(View.GONE);
		load("t8_" + System.nanoTime() + ".gif").downloadgif();
		TestSupport.waitFor(() -> gif.getVisibility() == View.VISIBLE);
		// With width 0, the layout params keep the height set by the first load.
		assertEquals(width * 3 / 4, gif.getLayoutParams().height);
	}

	@Test
	public void downloadgifWithoutBarShowsGif() {
		load("t2_" + System.nanoTime() + ".gif").downloadgifWithoutBar();
		TestSupport.waitFor(() -> gif.getVisibility() == View.VISIBLE);
		// The gif is applied as the view's background.
		assertNotNull(gif.getBackground());
	}

	@Test
	public void asyncTaskShowsGifAndCachesBytes() {
		String name = "t3_" + System.nanoTime() + ".gif";
		load(name).execute(em.getImageUrl());
		TestSupport.waitFor(() -> gif.getVisibility() == View.VISIBLE);
		assertNotNull(gif.getBackground());
		// The served file's 43 bytes must be cached under the load's name.
		assertEquals(43, App.mCache.getAsBinary(name).length);

		em.setImageWidth(0);
		gif.setVisibility(View.GONE);
		GifDownLoad task = load("t9_" + System.nanoTime() + ".gif");
		task.execute(em.getImageUrl());
		// With width 0, the task must still finish and show the gif.
		TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(View.VISIBLE, gif.getVisibility());
	}

	@Test
	public void missingFileShowsLoadingFail() {
		em.setImageUrl(TestSupport.server.url() + "/files/none.gif");
		load("t4_" + System.nanoTime() + ".gif").downloadgif();
		// The server has no none.gif, so the load fails and the loading view gets loading_fail.
		TestSupport.waitFor(() -> loading.getDrawable() != null);
		assertEquals(R.drawable.loading_fail, shadowOf(loading.getDrawable()).getCreatedFromResId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics decode any bytes
	public void failedOrBadGifShowsLoadingFail() {
		// A url whose reply body is the text "not a gif", which cannot decode as a gif.
		String bad = TestSupport.answering("not a gif") + "/x.gif";
		// Both failure kinds are run through the AsyncTask path.
		for (String url : new String[] { TestSupport.server.url() + "/files/none.gif", bad }) {
			GifDownLoad task = load("t5_" + System.nanoTime() + ".gif");
			task.execute(url);
			TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			assertLoadingFail();
		}
		em.setImageUrl(bad);
		load("t6_" + System.nanoTime() + ".gif").downloadgif();
		TestSupport.waitFor(() -> loading.getDrawable() != null);
		assertLoadingFail();
		load("t7_" + System.nanoTime() + ".gif").downloadgifWithoutBar();
		TestSupport.waitFor(() -> loading.getDrawable() != null);
		assertLoadingFail();
	}

	private void assertLoadingFail() {
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(R.drawable.loading_fail, shadowOf(loading.getDrawable()).getCreatedFromResId());
		// Clears the drawable so the next wait on getDrawable sees a fresh failure rather than
		// this one.
		loading.setImageDrawable(null);
	}
}
