/*
 * A dialog made only through createDialog; the constructor removes the title and makes the window
 * background transparent, so only the layout's own shape shows.
 */
package com.lorritec.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.lorritec.ui.R;

/** 带转圈和提示文字的加载框 **/
public class CustomProgressDialog extends Dialog {

	private CustomProgressDialog(Context context) {
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_progress_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.custom_progress_message)).setText(message);
	}
}
