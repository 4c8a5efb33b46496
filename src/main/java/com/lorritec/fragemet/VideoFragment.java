/*
 * Hosts three video list pages in a ViewPager under a radio-button tab bar, and keeps the two in
 * step both ways. Checking a button moves the pager. Swiping the pager checks the matching button
 * and sets each page's visible hint, so only the shown page is marked visible. Tapping a tab
 * button also broadcasts that tab's refresh action, which the child pages listen for, and the
 * publish button opens the post-card screen. onCreateView must inflate the layout before initUI,
 * and initUI must run before initEvent, because each step looks up or uses views from the one
 * before.
 */
package com.lorritec.fragemet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorritec.adapter.VolleyPagerAdapter;
import com.lorritec.ui.PostCardActivity;
import com.lorritec.ui.R;

import java.util.ArrayList;

public class VideoFragment extends Fragment implements View.OnClickListener,
	ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener{	
	
	private RadioGroup radioGroup;
	private RadioButton btn_VideoCream,btn_VideoNews,btn_VideoThrough;
	private ViewPager viewPager;
	/**
	 * Page order here fixes the indices 0 to 2 that onPageSelected, onCheckedChanged and the radio
	 * group's child order all rely on.
	 */
	private ArrayList<Fragment> fragments=new ArrayList<Fragment>();
	private VolleyPagerAdapter pagerAdapter;

	private View view;
	private int wid = 0;
	private Intent intent;
	
	private LinearLayout linearlayout;
	/**
	 * Number of tabs; initbar divides the screen width by it to size the indicator.
	 */
	private int length=3;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because initUI, initEvent and initbar all find their child views through
		// it.
		view = inflater.inflate(R.layout.fragment_video, container, false);
		initUI();
		initEvent();
		return view;
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Sizes the tab indicator strip to one tab's width and 2 px tall, for example 1080 px screen
	 * width / 3 = 360 px wide.
	 */
	private void initbar() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		wid = displayMetrics.widthPixels;
		linearlayout = (LinearLayout) view
				.findViewById(R.id.ll_main_line_video);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		ll_params.width = displayMetrics.widthPixels / length;
		ll_params.height = 2;
		linearlayout.setLayoutParams(ll_params);
	}

	private void initUI(){
		radioGroup=(RadioGroup)view.findViewById(R.id.video_title_radiogroup);	
		viewPager=(ViewPager)view.findViewById(R.id.vp_video_guide);
		btn_VideoCream=(RadioButton)view.findViewById(R.id.rbtn_tab_video_cream);
		btn_VideoNews=(RadioButton)view.findViewById(R.id.rbtn_tab_video_news);
		btn_VideoThrough=(RadioButton)view.findViewById(R.id.rbtn_tab_video_through);	
		
		// If onCreateView runs again on the same instance, the existing pages are reused instead
		// of appending three more, which would shift the fixed indices.
		if (fragments.isEmpty()) {
			fragments.add(new VideoCreamFragment());
			fragments.add(new VideoNewsFragment());
			fragments.add(new VideoThroughFragment());
		}

		// Uses the child fragment manager, so the pages are nested inside this fragment's
		// lifecycle.
		pagerAdapter = new VolleyPagerAdapter(fragments,getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}
	
	private void initEvent(){
		viewPager.setOnPageChangeListener(this);		
		radioGroup.setOnCheckedChangeListener(this);
		view.findViewById(R.id.btn_publish).setOnClickListener(this);
		// Click listeners fire on every tap, including a tap on the already-checked tab, which
		// onCheckedChanged would not report, so re-tapping a tab still sends its refresh
		// broadcast.
		btn_VideoCream.setOnClickListener(this);	
		btn_VideoNews.setOnClickListener(this);
		btn_VideoThrough.setOnClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each tab id maps to an action string matched by that page's receiver; for example,
		// tapping the news tab sends "com.VideoNews.refresh", and VideoNewsFragment answers by
		// scrolling to the top and refreshing.
		switch (v.getId()) {		
		case R.id.rbtn_tab_video_cream:
			Intent intent=new Intent();
			intent.setAction("com.VideoCream.refresh");
			getActivity().sendBroadcast(intent);
			break;
		case R.id.rbtn_tab_video_news:
			Intent intent1=new Intent();
			intent1.setAction("com.VideoNews.refresh");
			getActivity().sendBroadcast(intent1);
			break;
		case R.id.rbtn_tab_video_through:
			Intent intent2=new Intent();
			intent2.setAction("com.VideoThrough.refresh");
			getActivity().sendBroadcast(intent2);
			break;
		case R.id.btn_publish:
			Intent intent3=new Intent(getActivity(),PostCardActivity.class);
			startActivity(intent3);
		default:
			break;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Assumes the radio group's children are exactly the three buttons, in page order.
		RadioButton radioButton=(RadioButton) radioGroup.getChildAt(position);
		radioButton.setChecked(true);
		// Sets every page's hint explicitly, for example position 1 gives page 0 false, page 1
		// true and page 2 false; positions outside 0 to 2 change nothing.
		switch (position) {
		case 0:
			fragments.get(position).setUserVisibleHint(true);							
			fragments.get(1).setUserVisibleHint(false);
			fragments.get(2).setUserVisibleHint(false);
			break;
		case 1:
			fragments.get(position-1).setUserVisibleHint(false);
			fragments.get(position).setUserVisibleHint(true);
			fragments.get(position+1).setUserVisibleHint(false);
			
			break;
		case 2:
			fragments.get(position-2).setUserVisibleHint(false);
			fragments.get(position-1).setUserVisibleHint(false);
			fragments.get(position).setUserVisibleHint(true);
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		 // Maps the checked button's id to its page index; the resulting page change then reaches
		 // onPageSelected.
		 switch (checkedId) {
		case R.id.rbtn_tab_video_cream:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rbtn_tab_video_news:			
			viewPager.setCurrentItem(1);
			break;
		case R.id.rbtn_tab_video_through:			
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
