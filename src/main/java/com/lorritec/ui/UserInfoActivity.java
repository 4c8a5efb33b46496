/*
 * Hosts a two-page ViewPager of user data and user card fragments, with two tab headers whose text
 * colour and icon mark the active page. Tab clicks and swipes both reach onPageSelected, which
 * moves the pager and restyles the headers, so the header style and the shown page stay in step.
 */
package com.lorritec.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.adapter.UserInfoPagerAdapter;
import com.lorritec.fragemet.UserCardFragment;
import com.lorritec.fragemet.UserDataFragment;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener,ViewPager.OnPageChangeListener {

	private ImageView back;
	private ViewPager vpUserInfo;
	private ArrayList<Fragment> fragments=new ArrayList<Fragment>();
	private TextView tvNew;
	private TextView tvContent;
	private ImageView ivNew;
	private ImageView ivContent;
	private LinearLayout llNew;
	private LinearLayout llContent;
	private String username;
	private ImageView user_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		username = getIntent().getStringExtra("name");
		initUI();
		initVP();
	}

	private void initUI() {
		back=(ImageView) findViewById(R.id.user_data_back);
		back.setOnClickListener(this);
		vpUserInfo=(ViewPager) findViewById(R.id.vp_userinfo);
		// Registered as the page listener, so swiping calls onPageSelected below.
		vpUserInfo.setOnPageChangeListener(this);
		tvNew=(TextView) findViewById(R.id.tv_userinfo_new);
		tvContent=(TextView) findViewById(R.id.tv_userinfo_content);
		ivNew=(ImageView) findViewById(R.id.iv_userinfo_new);
		ivContent=(ImageView) findViewById(R.id.iv_userinfo_content);
		llNew=(LinearLayout) findViewById(R.id.ll_userinfo_new);
		llNew.setOnClickListener(this);
		llContent=(LinearLayout) findViewById(R.id.ll_userinfo_content);
		llContent.setOnClickListener(this);
	}

	private void initVP() {
		// The order fixes the page indexes: 0 is UserDataFragment, tied to ll_userinfo_new and
		// showDataTab; 1 is UserCardFragment, tied to ll_userinfo_content and showCardTab.
		fragments.add(new UserDataFragment());
		fragments.add(new UserCardFragment());
		// The adapter receives the fragment list and the support FragmentManager.
		UserInfoPagerAdapter adapter=new UserInfoPagerAdapter(fragments, getSupportFragmentManager());
		vpUserInfo.setAdapter(adapter);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_data_back:
			finish();
			break;
		case R.id.ll_userinfo_new:
			// onPageSelected(0) already calls showDataTab, so the following call only reapplies
			// the same style; if the page changes, the pager reports it to onPageSelected with the
			// same index.
			onPageSelected(0);
			showDataTab();
			break;
		case R.id.ll_userinfo_content:
			onPageSelected(1);
			showCardTab();
			break;
		}
	}

	private void showDataTab() {
		// Active tab gets red text and its plain icon, and the other tab gets black text and its
		// _bg icon; showCardTab applies the mirror image.
		tvNew.setTextColor(Color.RED);
		tvContent.setTextColor(Color.BLACK);
		ivNew.setImageDrawable(getResources().getDrawable(R.drawable.user_data_icon));
		ivContent.setImageDrawable(getResources().getDrawable(R.drawable.user_card_icon_bg));
	}

	private void showCardTab() {
		tvNew.setTextColor(Color.BLACK);
		tvContent.setTextColor(Color.RED);
		ivNew.setImageDrawable(getResources().getDrawable(R.drawable.user_data_icon_bg));
		ivContent.setImageDrawable(getResources().getDrawable(R.drawable.usr_card_icon));
	}

	@Override
	public void onPageSelected(int position) {
		// Positions other than 0 and 1 change nothing; with two fragments the pager reports only
		// these two.
		switch (position) {
		case 0:
			// When the pager itself reported the change, setCurrentItem targets the page already
			// on screen.
			vpUserInfo.setCurrentItem(position);
			showDataTab();
			break;
			
		case 1:
			vpUserInfo.setCurrentItem(position);
			showCardTab();
			break;
		}
	}
}
