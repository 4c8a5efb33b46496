package zrc.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for ZrcListView's SimpleFooter (the library is not served): the "loading more" row. */
public class SimpleFooter extends TextView {

	public SimpleFooter(Context context) {
		super(context);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setGravity(Gravity.CENTER);
		setCompoundDrawablePadding(pad);
		setText("正在加载…");
		setCircleColor(0xff888888);
	}

	public void setCircleColor(int color) {
		SimpleHeader.circle(this, color);
	}
}
