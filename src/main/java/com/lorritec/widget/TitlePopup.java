/*
 * Builds a popup from an inflated layout whose list gets one equal-weight text item for each
 * action added, and places it against the right end of an anchor. Each item's click passes its
 * action and index to the current listener, then dismisses the popup. The listener is read at
 * click time, so it may be set before or after the actions are added.
 */
package com.lorritec.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorritec.ui.R;

/**
 * A popup holding a row of actions, shown beside its anchor. A tap on an action calls the
 * listener with the action and its index, then dismisses the popup.
 */
public class TitlePopup extends PopupWindow {
	private final Context context;
	private final LinearLayout list;
	private OnItemOnClickListener listener;

	public TitlePopup(Context context, int width, int height) {
		super(LayoutInflater.from(context).inflate(R.layout.title_popup, null), width, height);
		this.context = context;
		list = (LinearLayout) getContentView().findViewById(R.id.title_popup_list);
		// A background drawable, even a transparent one, is set together with focus and outside
		// touch, so that touches outside the popup close it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addAction(final ActionItem action) {
		// The index is the child count before this item is added, so actions are numbered 0, 1, 2
		// in the order they are added.
		final int position = list.getChildCount();
		TextView item = new TextView(context);
		item.setText(action.mTitle);
		item.setTextColor(0xFFFFFFFF);
		item.setGravity(Gravity.CENTER);
		item.setCompoundDrawablesWithIntrinsicBounds(action.mDrawable, null, null, null);
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(action, position);
				}
				dismiss();
			}
		});
		// Width 0 with weight 1 shares the list's width evenly when the list lays out
		// horizontally: three items get a third each.
		list.addView(item, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/** 显示在anchor右端，垂直居中 **/
	public void show(View anchor) {
		// With the anchor at (10, 200) and 300 x 60, and the popup 120 x 100, x = 10 + 300 - 120 =
		// 190 and y = 200 + (60 - 100) / 2 = 180.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() - getWidth(),
				location[1] + (anchor.getHeight() - getHeight()) / 2);
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		listener = onItemOnClickListener;
	}

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}
}
