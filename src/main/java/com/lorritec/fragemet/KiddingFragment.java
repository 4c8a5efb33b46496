/*
 * Hosts three tab fragments in a ViewPager and keeps a RadioGroup of tab buttons in step with it.
 * Checking a button moves the pager, and selecting a page checks the matching button and sets
 * visibility hints so that only the selected child loads. Clicking a tab button broadcasts a
 * refresh action for that tab, which KiddingCreamFragment's receiver handles for the first tab.
 * The publish button opens PostCardActivity.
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

/**
 * 开心事Fragment
 */
public class KiddingFragment extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener {
	private View view;
	private RadioGroup radioGroup;
	private RadioButton btn_KiddingCream;
	private RadioButton btn_KiddingNews;
	private RadioButton btn_KiddingThrough;
	private ViewPager viewPager;
	private VolleyPagerAdapter pagerAdapter;
	/**
	 * The index order must match the RadioGroup's child order and the pager positions 0 to 2,
	 * because onPageSelected maps positions directly to both.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private LinearLayout linearlayout;
	private int wid = 0;
	/**
	 * Tab count. The indicator line is given 1/length of the screen width.
	 */
	private int length = 3;
	private Intent intent;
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
		view = inflater.inflate(R.layout.fragment_kidding, container,false);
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
	 * Sizes the indicator line to one tab's width and 2 px high. On a 1080 px wide screen with 3
	 * tabs that is 360 px.
	 */
	private void initbar() {
		//获取屏幕的密度以适应屏幕
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		wid=displayMetrics.widthPixels;
		//初始化底部滑动线条
		linearlayout=(LinearLayout) view.findViewById(R.id.ll_main_line_kidding);
		LinearLayout.LayoutParams ll_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll_params.width=displayMetrics.widthPixels/length;
		ll_params.height=2;
		linearlayout.setLayoutParams(ll_params);
	}
	
	private void initUI() {
		radioGroup=(RadioGroup) view.findViewById(R.id.kidding_title_radiogroup);
		viewPager=(ViewPager) view.findViewById(R.id.vp_kidding_guide);
		btn_KiddingCream=(RadioButton) view.findViewById(R.id.rbtn_tab_kidding_cream);
		btn_KiddingNews=(RadioButton) view.findViewById(R.id.rbtn_tab_kidding_news);
		btn_KiddingThrough=(RadioButton) view.findViewById(R.id.rbtn_tab_kidding_through);
		// Keeps the same child instances when the view is recreated while this fragment survives,
		// so their cached views and data are reused. Only the adapter is rebuilt.
		if (fragments.isEmpty()) {
			fragments.add(new KiddingCreamFragment());
			fragments.add(new KiddingNewsFragment());
			fragments.add(new KiddingThroughFragment());
		}
		pagerAdapter = new VolleyPagerAdapter(fragments, getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}
	
	private void  initEvent() {
		viewPager.setOnPageChangeListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		view.findViewById(R.id.btn_publish).setOnClickListener(this);
		// Click listeners fire on every tap, including a tap on the tab that is already checked,
		// where onCheckedChanged does not fire. A tap on an unchecked tab both switches the page
		// and broadcasts a refresh.
		btn_KiddingCream.setOnClickListener(this);
		btn_KiddingNews.setOnClickListener(this);
		btn_KiddingThrough.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rbtn_tab_kidding_cream:
			Intent intent=new Intent();
			// These action strings must match the IntentFilter actions registered by the child
			// fragments.
			intent.setAction("com.KiddingCream.refresh");
			getActivity().sendBroadcast(intent);
			break;
		case R.id.rbtn_tab_kidding_news:
			Intent intent1=new Intent();
			intent1.setAction("com.KiddingNews.refresh");
			getActivity().sendBroadcast(intent1);
			break;
		case R.id.rbtn_tab_kidding_through:
			Intent intent2=new Intent();
			intent2.setAction("com.KiddingThrough.refresh");
			getActivity().sendBroadcast(intent2);
			break;
		case R.id.btn_publish:
			intent=new Intent(getActivity(),PostCardActivity.class);
			startActivity(intent);
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		//同步选中对应的标签
		RadioButton radioButton = (RadioButton) radioGroup.getChildAt(position);
		radioButton.setChecked(true);
		switch (position) {
		// A false hint makes KiddingCreamFragment cancel its pending requests. A true hint makes
		// it load only when its list is empty.
		case 0:
			fragments.get(0).setUserVisibleHint(true);
			fragments.get(1).setUserVisibleHint(false);
			fragments.get(2).setUserVisibleHint(false);
			break;
		case 1:
			fragments.get(0).setUserVisibleHint(false);
			fragments.get(1).setUserVisibleHint(true);
			fragments.get(2).setUserVisibleHint(false);
			break;
		case 2:
			fragments.get(0).setUserVisibleHint(false);
			fragments.get(1).setUserVisibleHint(false);
			fragments.get(2).setUserVisibleHint(true);
			break;

		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Inverse of onPageSelected: maps each button id to its pager position.
		switch (checkedId) {
		case R.id.rbtn_tab_kidding_cream:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rbtn_tab_kidding_news:
			viewPager.setCurrentItem(1);
			break;
		case R.id.rbtn_tab_kidding_through:
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

}
