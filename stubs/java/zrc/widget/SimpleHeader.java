package zrc.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for ZrcListView's SimpleHeader (the library is not served): the refresh header, a line
 * of status text after a small circle. Text colour comes from TextView.setTextColor.
 */
public class SimpleHeader extends TextView {

	public SimpleHeader(Context context) {
		super(context);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setGravity(Gravity.CENTER);
		setCompoundDrawablePadding(pad);
		setCircleColor(0xff888888);
	}

	public void setCircleColor(int color) {
		circle(this, color);
	}

	static void circle(TextView view, int color) {
		int size = (int) (12 * view.getResources().getDisplayMetrics().density);
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(color);
		dot.setBounds(0, 0, size, size);
		view.setCompoundDrawables(dot, null, null, null);
	}
}
