/*
 * Robolectric test of VideoEvolutionActivity. It takes the third post of the video tab's cream
 * list from a running MainActivity and opens the detail with that EmThing. It then checks the
 * shown text, the comment rows against a direct server query and pulling after errors. Finally it
 * sends a comment after logging in, praises the post and checks the play button's intent.
 */
package com.lorritec.ui;

import static com.lorritec.TestSupport.waitFor;
import static com.lorritec.ui.DetailPostTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older video detail, started by intent with a post of Video cream (row 2: two comments). */
@RunWith(RobolectricTestRunner.class)
public class VideoEvolutionTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void postCommentsSendPraiseAndPlay() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.main_tab_video).performClick();
		TestSupport.idle();
		ListView cream = (ListView) main.findViewById(R.id.video_cream_list);
		// Position 2 after the headers, that is the third data row.
		int at = 2 + cream.getHeaderViewsCount();
		waitFor(() -> cream.getAdapter() != null && cream.getAdapter().getCount() > at);
		EmThing em = (EmThing) cream.getAdapter().getItem(at);
		VideoEvolutionActivity a = Robolectric.buildActivity(VideoEvolutionActivity.class,
				new Intent().putExtra("EmThing", em)).setup().get();
		View root = a.getWindow().getDecorView();
		assertEquals(em.getContent(), text(root, R.id.video_content_01));
		JSONObject server = TestSupport.call("0xFF001007", new JSONObject().put("contentId", em.getContentId()));
		// Expected rows: the server's topData entries plus two, matching the two comments the
		// class note gives for row 2.
		int shown = server.getJSONArray("topData").length() + 2;
		ListView lv = (ListView) a.findViewById(R.id.lv_01);
		waitFor(() -> lv.getChildCount() == shown);
		DetailPostTest.pullAfterErrors((PullToRefreshScrollView) a.findViewById(R.id.pull_refresh_scrollview_01));

		// Sending a comment needs a logged-in user. The new comment must appear as one more child
		// at index shown, after the existing rows.
		TestSupport.login("tester01", "123456");
		((EditText) a.findViewById(R.id.evolution_edit)).setText("笑死我了");
		a.findViewById(R.id.btn_evolution).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> lv.getChildCount() == shown + 1
				&& text(lv.getChildAt(shown), R.id.evolution_content).equals("笑死我了"));

		int good = em.getGoodNumber();
		a.findViewById(R.id.video_good_01).performClick();
		// The praise number rises on the screen at the click itself, before the server's toast
		// arrives.
		assertEquals(good + 1 + "", text(root, R.id.video_good_number_01));
		waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.video_start_btn_01).performClick();
		// Play must start VideoPlayerActivity with the same post.
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(em.getContentId(), ((EmThing) play.getSerializableExtra("EmThing")).getContentId());
	}
}
