/*
 * Shows the agreement layout; its back button's listener only finishes the activity.
 */
package com.lorritec.ui;

import android.os.Bundle;
import android.view.View;

/**
 * 用户协议：返回按钮和协议正文
 */
public class UserAgreeMentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		findViewById(R.id.btn_back_agreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
