/*
 * Converts dp to pixels by display density, rounding to nearest: 10 dp at 1.5 gives 15.
 */
package com.lorritec.widget;

import android.content.Context;

public class Util {
	/** dp转px **/
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
