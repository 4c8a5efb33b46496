/*
 * Dialog click listener that holds its DataNativeActivity; the click handler is empty, so it runs
 * no code.
 */
package com.solbevan;

import android.content.DialogInterface;

class DataNativeActivity$9 implements DialogInterface.OnClickListener {
	final DataNativeActivity activity;
	
	DataNativeActivity$9(DataNativeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
