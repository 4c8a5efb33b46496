/*
 * Tests publishing through MainActivity's publish button and PostCardActivity, using LoginTest's
 * helpers and a MainActivity built before each test. Logged out, sending opens the login screen.
 * Logged in, an empty send is refused and a sent post shows first in the Em news list.
 */
package com.lorritec.ui;

import static com.lorritec.ui.LoginTest.click;
import static com.lorritec.ui.LoginTest.open;
import static com.lorritec.ui.LoginTest.type;
import static com.lorritec.ui.LoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.lorritec.TestSupport;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.startServer();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	private PostCardActivity openPostCard() {
		click(main, R.id.btn_publish);
		return open(main, PostCardActivity.class);
	}

	@Test
	public void loggedOutSendOpensLoginWhichLogsIn() {
		PostCardActivity post = openPostCard();
		type(post, R.id.post_card_edit, "第一条段子");
		click(post, R.id.post_card_send);
		LoginActivity login = open(post, LoginActivity.class);
		type(login, R.id.login_user_id_edit, "tester01");
		type(login, R.id.login_user_password_edit, "123456");
		click(login, R.id.login);
		TestSupport.waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertFalse(App.USERID.isEmpty());
	}

	@Test
	public void postShowsAtTopOfEmNews() {
		ListView news = (ListView) main.findViewById(R.id.em_news_list);
		// Before publishing, the list must hold a post beyond its header and footer rows, so its
		// first load is over.
		TestSupport.waitFor(() -> news.getCount() > news.getHeaderViewsCount() + news.getFooterViewsCount());
		TestSupport.login("tester01", "123456");
		PostCardActivity post = openPostCard();
		click(post, R.id.post_card_send);
		assertEquals("大侠，说点什么吧！", ShadowToast.getTextOfLatestToast());
		type(post, R.id.post_card_edit, "刚发的新段子");
		click(post, R.id.post_card_send);
		waitForToast("发表成功");
		TestSupport.waitFor(post::isFinishing);
		// Clicking the news button refreshes the list; the new post must be the first item after
		// the header rows.
		click(main, R.id.rbtn_tab_embarrassedthings_news);
		TestSupport.waitFor(() -> "刚发的新段子".equals(
				((EmThing) news.getItemAtPosition(news.getHeaderViewsCount())).getContent()));
	}
}
