/*
 * Robolectric tests that reach a post's detail through the Image tab's list, open its picture
 * viewers, and check that pictures arrive from the stub server, can be saved to external storage,
 * and close on a tap. detail drives DetailPostTest.fromRow and builds EvolutionCardActivity from
 * the Intent it returns. open taps a view and builds whichever screen that tap started.
 */
package com.lorritec.ui;

import static com.lorritec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

/** The picture viewers opened from a post's detail (Image tab, cream list: row 0 a GIF, 1 an image, 5 a long image). */
@RunWith(RobolectricTestRunner.class)
public class DetailPictureTest {
	/** Where the app keeps downloaded GIFs; every seeded GIF is named pic.gif. */
	static final File GIF = new File("/sdcard/qsjh/gif/pic.gif");

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Deleted before and after each test so that a GIF stored by one test is never shown to
		// another without a download.
		GIF.delete();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
		GIF.delete();
	}

	static EvolutionCardActivity detail(int row, int viewId) {
		Intent intent = DetailPostTest.fromRow(R.id.main_tab_image, R.id.image_cream_list, row, viewId);
		return Robolectric.buildActivity(EvolutionCardActivity.class, intent).setup().get();
	}

	/** Taps the view and starts the screen it opens. */
	static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		// Takes the oldest started Intent not yet read. The class check fails if the tap opened
		// another screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The width of the picture shown: the 48 px placeholders, or the image itself once loaded. */
	static int width(Drawable d) {
		// -1 stands for no drawable yet, so a wait on a width keeps polling.
		return d == null ? -1 : d.getIntrinsicWidth();
	}

	@Test
	public void imageShowsSavesAndClosesOnTap() {
		EvolutionCardActivity a = detail(1, R.id.em_content);
		PicViewActivity viewer = open(a, R.id.ev_image, PicViewActivity.class);
		ImageView pic = (ImageView) viewer.findViewById(R.id.pic_view);
		// The loaded picture is 40 px wide, unlike the 48 px placeholder, so reaching 40 means the
		// image itself is shown.
		waitFor(() -> width(pic.getDrawable()) == 40);

		// With storage mounted, saving writes a non-empty pic.png under external storage and
		// toasts success after the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		viewer.findViewById(R.id.btn_download_image).performClick();
		waitFor(() -> "图片保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "pic.png").length() > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		viewer.findViewById(R.id.btn_download_image).performClick();
		// With storage unmounted the error toast is there at once, without waiting.
		assertEquals("SdCard不存在！", ShadowToast.getTextOfLatestToast());

		pic.performClick();
		// A tap on the picture finishes the viewer.
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void gifNotYetStoredIsDownloadedAndShown() {
		EvolutionCardActivity a = detail(0, R.id.em_content_gif);
		ImageView gif = (ImageView) a.findViewById(R.id.ev_gif_image);
		waitFor(() -> gif.getBackground() instanceof GifDrawable);
		// Deleted after the detail has shown the GIF, so the viewer finds no stored file and has
		// to download it.
		GIF.delete();
		PicViewActivity viewer = open(a, R.id.ev_gif_image, PicViewActivity.class);
		ImageView shown = (ImageView) viewer.findViewById(R.id.pic_gif_view);
		waitFor(() -> shown.getBackground() instanceof GifDrawable);
		assertTrue(GIF.exists());
		shown.performClick();
		assertTrue(viewer.isFinishing());

		// The stored GIF of a post whose width is 0 is shown too.
		EmThing em = (EmThing) a.getIntent().getSerializableExtra("EmThing");
		em.setImageWidth(0);
		EvolutionCardActivity zero = Robolectric.buildActivity(EvolutionCardActivity.class,
				new Intent(a.getIntent()).putExtra("EmThing", em)).setup().get();
		// Checked right after setup, without waiting, while the file saved by the viewer is still
		// on disk.
		assertTrue(zero.findViewById(R.id.ev_gif_image).getBackground() instanceof GifDrawable);
	}

	@Test
	public void imageTallerThanTheScreenOpensTheLongViewer() {
		EvolutionCardActivity a = detail(5, R.id.em_content);
		PicViewForLongIamgeActivity viewer = open(a, R.id.ev_image, PicViewForLongIamgeActivity.class);
		ImageView pic = (ImageView) viewer.findViewById(R.id.pic_view_longimage);
		// The long viewer's loaded picture is 8 px wide.
		waitFor(() -> width(pic.getDrawable()) == 8);
	}
}
