/*
 * Tests the login and register screens against the stub server. It also holds small helpers that
 * other screen tests import: typing into a field, clicking and then running pending work, waiting
 * for a toast, and opening the activity that the last click started. open checks the intent's
 * class before building that activity from the intent, so a click that starts the wrong screen
 * fails at once.
 */
package com.lorritec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorritec.TestSupport;
import com.lorritec.app.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// The idle runs the work the click posted, so a toast checked right after reflects the
		// click.
		TestSupport.idle();
	}

	static void waitForToast(String text) {
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the screen that the last click started, as the system would. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void emptyFieldsAndWrongPasswordToast() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login);
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_user_id_edit, "tester01");
		click(login, R.id.login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_user_password_edit, "wrong1");
		click(login, R.id.login);
		waitForToast("用户名或密码错误");
		assertEquals("", App.USERID);
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerFromLoginChecksInOrderThenSucceeds() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_register);
		RegisterActivity register = open(login, RegisterActivity.class);
		// Each step gives the account, the password, its repeat and the toast expected, and the
		// rows meet the checks in the order the screen makes them; for example "12345" has five
		// characters and fails the six-character rule.
		String[][] steps = { { "", "", "", "请输入账号" }, { "12345", "", "", "账号不足6位" },
				{ "newuser1", "", "", "请输入密码" }, { "newuser1", "12345", "", "密码不足六位" },
				{ "newuser1", "123456", "", "请再次输入密码！" },
				{ "newuser1", "123456", "654321", "两次密码不一致" },
				{ "tester01", "123456", "123456", "用户已存在" },
				{ "newuser1", "123456", "123456", "注册成功" } };
		for (String[] step : steps) {
			type(register, R.id.register_user_id_edit, step[0]);
			type(register, R.id.register_user_password_edit, step[1]);
			type(register, R.id.register_user_password_edit_two, step[2]);
			click(register, R.id.register);
			waitForToast(step[3]);
		}
		// After success the screen finishes, and a direct server call with the new name and
		// password must answer code 0.
		TestSupport.waitFor(register::isFinishing);
		JSONObject reply = TestSupport.call("0xFF001005",
				new JSONObject().put("userName", "newuser1").put("password", "123456"));
		assertEquals("0", reply.getString("code"));
	}

	@Test
	public void agreementLinkOpensAgreement() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_register);
		RegisterActivity register = open(login, RegisterActivity.class);
		click(register, R.id.register_user_agreement);
		open(register, UserAgreeMentActivity.class);
	}
}
