/*
 * An immutable pair; the drawable is resolved from resources once, in the constructor, not when it
 * is shown.
 */
package com.lorritec.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** TitlePopup中的一项：标题和可选图标（drawableId为0时无图标） **/
public class ActionItem {
	public final CharSequence mTitle;
	public final Drawable mDrawable;

	public ActionItem(Context context, CharSequence title, int drawableId) {
		mTitle = title;
		mDrawable = drawableId == 0 ? null : context.getResources().getDrawable(drawableId);
	}
}
