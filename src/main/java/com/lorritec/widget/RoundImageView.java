/*
 * Draws the ImageView's content clipped to a rounded rectangle that fills the view. onDraw
 * rebuilds the clip path from the current size on each pass, so a subclass can change the shape by
 * overriding makeClip.
 */
package com.lorritec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 图片裁成圆角方形的ImageView **/
public class RoundImageView extends ImageView {
	/**
	 * Reused on every draw. onDraw resets it first, because addRoundRect appends to whatever the
	 * path already holds.
	 */
	private final Path path = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 裁剪区域：圆角半径为短边的1/6 **/
	protected void makeClip(Path path, int w, int h) {
		// For a 120 x 90 view the radius is 90 / 6 = 15.
		float r = Math.min(w, h) / 6f;
		path.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		makeClip(path, getWidth(), getHeight());
		// save and restore keep the clip to this view's drawing, so it does not reach later
		// drawing on the same canvas.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
