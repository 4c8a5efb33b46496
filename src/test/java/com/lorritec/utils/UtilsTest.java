/*
 * Robolectric tests of three helpers. The first checks StringParseUtils path splitting. The second
 * checks that SimCardInfo reads the phone number and provider name from a shadowed
 * TelephonyManager. The third checks that DialogHelper shows a progress dialog with a given or
 * default message and hides it.
 */
package com.lorritec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void pathIsSplitWithoutEmptyParts() {
		// Leading and doubled slashes must give no empty parts.
		assertEquals(Arrays.asList("aa", "bb", "cc", "dd.mp4"), StringParseUtils.paserString("/aa//bb/cc/dd.mp4"));
	}

	@Test
	public void simCardNumberAndProviders() {
		Application app = RuntimeEnvironment.getApplication();
		// The phone-state permission is granted so the TelephonyManager reads are allowed.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// SimCardInfo is built before any value is set, so it must read the manager on each call
		// rather than at construction.
		SimCardInfo info = new SimCardInfo(app);
		tm.setLine1Number("+8613800000000");
		// The +86 prefix is stripped, a bare number is kept as is, and no number gives null.
		assertEquals("13800000000", info.getNativePhoneNumber());
		tm.setLine1Number("13900000000");
		assertEquals("13900000000", info.getNativePhoneNumber());
		tm.setLine1Number(null);
		assertNull(info.getNativePhoneNumber());
		String[][] cases = { { "460001", "中国移动" }, { "460021", "中国移动" }, { "460011", "中国联通" },
				{ "460031", "中国电信" }, { "310260", null }, { null, null } };
		for (String[] c : cases) {
			tm.setSubscriberId(c[0]);
			// The subscriber id is the failure message. Unknown prefixes and a null id both give
			// null.
			assertEquals(c[0], c[1], info.getProvidersName());
		}
	}

	@Test
	public void progressDialogShowsMessageAndHides() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogHelper.showProgressDialog(activity, "正在发送");
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		assertTrue(hasText(first.getWindow().getDecorView(), "正在发送"));
		DialogHelper.showProgressDialog(activity, null);
		Dialog second = ShadowDialog.getLatestDialog();
		// A null message falls back to the default loading text.
		assertTrue(hasText(second.getWindow().getDecorView(), "加载中,请稍候..."));
		DialogHelper.hideProgressDialog();
		assertFalse(second.isShowing());
		DialogHelper.hideProgressDialog(); // a second hide does nothing
	}

	/**
	 * Searches the view tree depth first for a TextView whose text equals the given string
	 * exactly.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
