/*
 * Subclasses the platform VideoView without adding behaviour, so code and layouts can use it under
 * this package's name. Each constructor only passes its arguments on.
 */
package com.lorritec.widget;

import android.content.Context;
import android.util.AttributeSet;

/** 播放器视图：平台的VideoView，VideoPlayerActivity以此名使用 **/
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
