/*
 * A RoundImageView that changes only the clip shape: makeClip adds a circle centred in the view.
 */
package com.lorritec.widget;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/** 图片裁成圆形的ImageView **/
public class CircleImageView extends RoundImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void makeClip(Path path, int w, int h) {
		// The radius is half the shorter side, e.g. a 200x100 view gets radius 50 at (100, 50).
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}
}
