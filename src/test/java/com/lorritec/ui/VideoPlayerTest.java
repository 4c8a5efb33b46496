/*
 * Tests VideoPlayerActivity through Robolectric's ShadowVideoView, which lets a test set the
 * duration and fire the prepared and error listeners directly. setUp builds the screen with an
 * EmThing holding a local video path and checks that the path reached the VideoView. The first
 * test drives playback time with seekTo and waits for the time label and seek bar to follow; a
 * later step shows these updates end with the activity's delaythread. The other tests check that
 * controls show on touch and hide after ten seconds, and that an error finishes the screen.
 */
package com.lorritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** The full-screen player, its source played by Robolectric's ShadowVideoView. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	/**
	 * The controller is kept so a test can destroy the screen and check that its ticking thread
	 * stops.
	 */
	private ActivityController<VideoPlayerActivity> screen;
	private VideoPlayerActivity a;
	private VideoView view;
	private ShadowVideoView video;

	@Before
	public void setUp() {
		EmThing em = new EmThing();
		em.setVideoUrl("/sdcard/qsjh/video.mp4");
		screen = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("EmThing", em)).setup();
		a = screen.get();
		view = (VideoView) a.findViewById(R.id.video);
		video = shadowOf(view);
		assertEquals("/sdcard/qsjh/video.mp4", video.getVideoPath());
	}

	/**
	 * Returns the resource id the media_start image was created from, which tells the pause icon
	 * from the start icon.
	 */
	private int icon() {
		return shadowOf(((ImageView) a.findViewById(R.id.media_start)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void preparedPlaysShowsTimeAndToggles() throws Exception {
		// 125000 ms is the 02:05 shown after the slash in the time label.
		video.setDuration(125000);
		video.getOnPreparedListener().onPrepared(null);
		// The player prepares again when its surface comes back.
		video.getOnPreparedListener().onPrepared(null);
		assertTrue(view.isPlaying());
		assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());
		view.seekTo(65000);
		TextView label = (TextView) a.findViewById(R.id.all_time);
		TestSupport.waitFor(() -> label.getText().toString().equals("01:05/02:05"));
		// Progress is a percentage of the duration: 65000 * 100 / 125000 = 52.
		assertEquals(52, ((SeekBar) a.findViewById(R.id.video_seekbar)).getProgress());

		assertEquals(R.drawable.media_pause, icon());
		// While playing, the button shows the pause icon; each click toggles both the icon and
		// playback.
		a.findViewById(R.id.media_start).performClick();
		assertEquals(R.drawable.media_start, icon());
		assertFalse(view.isPlaying());
		a.findViewById(R.id.media_start).performClick();
		assertEquals(R.drawable.media_pause, icon());
		assertTrue(view.isPlaying());

		// A drag that outlasts a tick seeks to where it was dropped; closing the screen ends the ticks.
		SeekBar bar = (SeekBar) a.findViewById(R.id.video_seekbar);
		// The listener is taken from the shadow so the test can fake the user's grab and release.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(80);
		view.seekTo(70000);
		// During the drag, ticks still update the label from the player's position, 70000 ms
		// giving 01:10.
		TestSupport.waitFor(() -> label.getText().toString().equals("01:10/02:05"));
		drag.onStopTrackingTouch(bar);
		// On release, progress 80 of 125000 ms seeks to 100000 ms.
		assertEquals(100000, view.getCurrentPosition());
		screen.destroy();
		// Waits at most 3 s for the ticking thread to end after destroy.
		a.delaythread.join(3000);
		assertFalse(a.delaythread.isAlive());
	}

	@Test
	public void touchShowsControlsForTenSeconds() {
		View controls = a.findViewById(R.id.media_controller_layout);
		assertEquals(View.GONE, controls.getVisibility());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Advancing the main looper 10 s fires the delayed hide of the controls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, controls.getVisibility());
	}

	@Test
	public void errorClosesTheScreen() {
		// The error listener must report the error as handled and finish the activity.
		assertTrue(video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertTrue(a.isFinishing());
	}
}
