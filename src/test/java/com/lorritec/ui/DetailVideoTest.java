/*
 * Drives the video detail screen, opened with the intent that DetailPostTest.fromRow builds for
 * the Video tab's cream list, against the stub server that each test starts and stops. One test
 * plays the video through the shadow VideoView and checks the time label, the seek bar, the start
 * button, the fullscreen orientation and the video's size across configuration changes. The other
 * two check comment paging and posting. The activity is destroyed before the server stops, so no
 * request from the screen outlives the server.
 */
package com.lorritec.ui;

import static com.lorritec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The video detail opened from the Video tab's cream list (row 2: a video with two comments). */
@RunWith(RobolectricTestRunner.class)
public class DetailVideoTest {
	private ActivityController<VideoTestActivity> screen;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// setup() takes the activity through create, start and resume, so the views exist and the
		// first requests have gone out when each test begins.
		screen = Robolectric.buildActivity(VideoTestActivity.class,
				DetailPostTest.fromRow(R.id.main_tab_video, R.id.video_cream_list, 2, R.id.video_content_01)).setup();
	}

	@After
	public void tearDown() {
		screen.destroy();
		TestSupport.stopServer();
	}

	@Test
	public void playsOnceReadyWithControls() {
		VideoTestActivity a = screen.get();
		ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.video));
		ViewGroup.LayoutParams size = a.findViewById(R.id.video).getLayoutParams();
		int height = size.height;
		// The screen must play the URL carried by the EmThing extra of its own intent.
		assertEquals(((EmThing) a.getIntent().getSerializableExtra("EmThing")).getVideoUrl(), video.getVideoPath());
		video.setDuration(120000);
		// The prepared listener is fired after a 120000 ms duration is set; from then on the
		// screen must be playing with its progress bar gone.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());

		((VideoView) a.findViewById(R.id.video)).seekTo(30000);
		TextView time = (TextView) a.findViewById(R.id.all_time);
		// With 120000 ms in all and 30000 ms played, the label reads 00:30/02:00 and the bar shows
		// 25, as 30000 / 120000 of a bar of 100 steps.
		waitFor(() -> time.getText().toString().equals("00:30/02:00"));
		assertEquals(25, ((SeekBar) a.findViewById(R.id.video_seekbar)).getProgress());

		// The start button toggles: one click pauses, the next resumes.
		a.findViewById(R.id.media_start).performClick();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		a.findViewById(R.id.media_start).performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		a.findViewById(R.id.media_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		a.findViewById(R.id.media_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		// size is the LayoutParams object read before, so these checks pass only if the screen
		// changes that same object: full display height in landscape, then the first height and
		// the full display width back in portrait.
		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		assertEquals(a.getResources().getDisplayMetrics().heightPixels, size.height);
		RuntimeEnvironment.setQualifiers("+port");
		screen.configurationChange();
		assertEquals(height, size.height);
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, size.width);

		// A drag that outlasts a tick of the time label seeks to where it was dropped.
		SeekBar bar = (SeekBar) a.findViewById(R.id.video_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Progress 80 is set while dragging, and a 45000 ms seek moves the label meanwhile; on
		// release the video goes to 80% of 120000 = 96000 ms, so the dropped position wins over
		// the playback ticks.
		bar.setProgress(80);
		((VideoView) a.findViewById(R.id.video)).seekTo(45000);
		waitFor(() -> time.getText().toString().equals("00:45/02:00"));
		drag.onStopTrackingTouch(bar);
		assertEquals(96000, ((VideoView) a.findViewById(R.id.video)).getCurrentPosition());
	}

	@Test
	public void pullsAfterAFailedPageAreServed() {
		ListView lv = (ListView) screen.get().findViewById(R.id.lv_01);
		// Waits for the first comment page before DetailPostTest.pullAfterErrors takes over the
		// pull-to-refresh view.
		waitFor(() -> lv.getChildCount() > 0);
		DetailPostTest.pullAfterErrors((PullToRefreshScrollView) screen.get().findViewById(R.id.pull_refresh_scrollview_01));
	}

	@Test
	public void commentIsSentAndListed() {
		VideoTestActivity a = screen.get();
		// Sending needs a logged-in user; after the success toast the new comment must be the last
		// row of the comment list.
		TestSupport.login("tester01", "123456");
		((EditText) a.findViewById(R.id.evolution_edit)).setText("这个视频好看");
		a.findViewById(R.id.btn_evolution).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		ListView lv = (ListView) a.findViewById(R.id.lv_01);
		waitFor(() -> lv.getChildCount() > 0 && DetailPostTest.text(lv.getChildAt(lv.getChildCount() - 1),
				R.id.evolution_content).equals("这个视频好看"));
	}
}
