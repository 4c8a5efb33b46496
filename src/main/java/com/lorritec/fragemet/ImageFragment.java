/*
 * Hosts three image sub-tabs in a ViewPager kept in step with a RadioGroup. Checking a radio
 * button moves the pager to the matching page. Selecting a page checks the button at the same
 * child index, sets the user-visible hint to true on that page's fragment and to false on the
 * other two, and ImageCreamFragment uses that hint to start loading. Clicking any tab button sends
 * the com.ImageCream.refresh broadcast, and the publish button opens PostCardActivity.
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
 * 图片tab
 */
public class ImageFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private View view;

	private RadioGroup radioGroup;

	private RadioButton btn_image_Cream;
	private RadioButton btn_image_News;
	private RadioButton btn_image_Through;

	private ViewPager viewPager;
	private VolleyPagerAdapter pagerAdapter;
	/**
	 * Page fragments in pager order; indexes 0, 1 and 2 match the cream, news and through buttons.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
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
		// Unlike ImageCreamFragment, the view is inflated again on each call, while fragments
		// persists, so the same three child fragments are reused.
		view = inflater.inflate(R.layout.fragment_image, container, false);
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
	 * Used by initbar: length is the tab count, so the indicator bar gets one share of the screen
	 * width per tab.
	 */
	private int wid = 0;
	private int length = 3;
	private LinearLayout linearlayout;

	/**
	 * 图片taB下的底部状态
	 */
	private void initbar() {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		wid = displayMetrics.widthPixels;

		linearlayout = (LinearLayout) view.findViewById(R.id.ll_main_line_image);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// For example, a screen 1080 pixels wide gives a bar 360 pixels wide and 2 pixels high.
		ll_params.width = displayMetrics.widthPixels / length;
		ll_params.height = 2;
		linearlayout.setLayoutParams(ll_params);
	}

	private void initUI() {
		radioGroup = (RadioGroup) view.findViewById(R.id.image_title_radiogroup);
		viewPager = (ViewPager) view.findViewById(R.id.vp_image_guide);
		btn_image_Cream = (RadioButton) view.findViewById(R.id.rbtn_tab_image_cream);
		btn_image_News = (RadioButton) view.findViewById(R.id.rbtn_tab_image_news);
		btn_image_Through = (RadioButton) view.findViewById(R.id.rbtn_tab_image_through);

		// This check stops the list from growing each time onCreateView builds a new view.
		if (fragments.isEmpty()) {
			fragments.add(new ImageCreamFragment());
			fragments.add(new ImageNewsFragment());
			fragments.add(new ImageThroughFragment());
		}

		// getChildFragmentManager ties the pages to this fragment's lifecycle rather than the
		// activity's.
		pagerAdapter = new VolleyPagerAdapter(fragments,
				getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}

	private void initEvent() {
		viewPager.setOnPageChangeListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		view.findViewById(R.id.btn_publish).setOnClickListener(this);
		btn_image_Cream.setOnClickListener(this);
		btn_image_News.setOnClickListener(this);
		btn_image_Through.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// All three tab buttons send the same action, so a click on any of them triggers the
		// receiver in ImageCreamFragment, whichever page is showing.
		switch (v.getId()) {

		// 1.图片精华
		case R.id.rbtn_tab_image_cream:
			Intent intent = new Intent();
			intent.setAction("com.ImageCream.refresh");
			getActivity().sendBroadcast(intent);
			break;

		// 2.图片新鲜
		case R.id.rbtn_tab_image_news:
			intent = new Intent();
			intent.setAction("com.ImageCream.refresh");
			getActivity().sendBroadcast(intent);
			break;

		// 3.图片直通
		case R.id.rbtn_tab_image_through:
			intent = new Intent();
			intent.setAction("com.ImageCream.refresh");
			getActivity().sendBroadcast(intent);
			break;

		case R.id.btn_publish:
			intent = new Intent(getActivity(), PostCardActivity.class);
			startActivity(intent);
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
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// This depends on the radio buttons being the group's first children in page order;
		// checking one also fires onCheckedChanged, which selects the same page again.
		RadioButton radioButton = (RadioButton) radioGroup.getChildAt(position);
		radioButton.setChecked(true);

		// Only the selected page gets a true hint, which lets ImageCreamFragment load when shown
		// and cancel its requests when hidden.
		switch (position) {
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
		// Maps each checked button id to its page index, 0 to 2.
		switch (checkedId) {
		case R.id.rbtn_tab_image_cream:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rbtn_tab_image_news:
			viewPager.setCurrentItem(1);
			break;
		case R.id.rbtn_tab_image_through:
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}
}
