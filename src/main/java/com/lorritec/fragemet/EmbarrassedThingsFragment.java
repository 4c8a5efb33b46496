/*
 * Hosts three feed pages (EmCreamFragment, EmNewsFragment, EmThroughFragment) in a ViewPager and
 * keeps it in step with a three-button RadioGroup: swiping checks the matching button, and
 * checking a button moves the pager. Every tap on a tab button also sends that page's refresh
 * broadcast; EmThroughFragment's receiver answers it by scrolling to the top and reloading.
 * onPageSelected pushes the user-visible hint to all three pages, which lets a page load when
 * first shown and cancel its requests when left. Two header buttons open ADActivity and
 * PostCardActivity.
 */
package com.lorritec.fragemet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorritec.adapter.VolleyPagerAdapter;
import com.lorritec.ui.ADActivity;
import com.lorritec.ui.PostCardActivity;
import com.lorritec.ui.R;

import java.util.ArrayList;

public class EmbarrassedThingsFragment extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener{
	private View view ;
	private VolleyPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private RadioButton btn_Cream;
	private RadioButton btn_News;
	private RadioButton btn_Through;
	/**
	 * Filled only when empty, so the same page instances are reused each time this fragment's view
	 * is rebuilt, while a new adapter is made for each view; list order is pager position order 0,
	 * 1, 2.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ImageButton btn_mark;
	private Intent intent;
	private ImageView red_icon;
	private RadioGroup  radioGroup;
	private LinearLayout linearlayout;
	private int wid=0;
	private int length=3;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

			// The view is inflated and wired afresh on every call, unlike the child pages, which
			// are reused from fragments.
			view = inflater.inflate(R.layout.fragment_embarrassed_things, container, false);
			initUI();
			initEvent();

		return view;
	}

	private void initbar() {
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		radioGroup.measure(w, h);
		wid  = radioGroup.getMeasuredWidth();
		linearlayout = (LinearLayout) view.findViewById(R.id.ll_main_line);
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll_params.width = wid/length;//每个矩形条的宽度
		ll_params.height = 3;
		linearlayout.setLayoutParams(ll_params);

	}

	private void initUI() {
		red_icon = (ImageView) view.findViewById(R.id.red_icon);
		btn_mark = (ImageButton) view.findViewById(R.id.btn_mark);
		radioGroup = (RadioGroup) view.findViewById(R.id.em_title_radiogroup);
		viewPager = (ViewPager) view.findViewById(R.id.vp_em_guide);
		btn_Cream = (RadioButton) view.findViewById(R.id.rbtn_tab_embarrassedthings_cream);
		btn_News = (RadioButton) view.findViewById(R.id.rbtn_tab_embarrassedthings_news);
		btn_Through = (RadioButton) view.findViewById(R.id.rbtn_tab_embarrassedthings_through);
		if (fragments.isEmpty()) {
			fragments.add(new EmCreamFragment());
			fragments.add(new EmNewsFragment());
			fragments.add(new EmThroughFragment());
		}
		// The child fragment manager is used because the pages are nested inside this fragment.
		pagerAdapter = new VolleyPagerAdapter(fragments, getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);

	}

	private void initEvent() {
		viewPager.setOnPageChangeListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		view.findViewById(R.id.btn_publish).setOnClickListener(this);
		btn_Cream.setOnClickListener(this);
		btn_News.setOnClickListener(this);
		btn_Through.setOnClickListener(this);
		btn_mark.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Fires on every tap, including a tap on the tab already checked, so tapping the current
		// tab reloads that page; tapping another tab also switches pages through onCheckedChanged.
		switch (v.getId()) {
		case R.id.rbtn_tab_embarrassedthings_cream:
			Intent intent = new Intent();
			intent.setAction("com.EmCream.refresh");
			getActivity().sendBroadcast(intent);
			break;
		case R.id.rbtn_tab_embarrassedthings_news:
			Intent intent1 = new Intent();
			intent1.setAction("com.EmNews.refresh");
			getActivity().sendBroadcast(intent1);
			break;
		case R.id.rbtn_tab_embarrassedthings_through:
			Intent intent2 = new Intent();
			intent2.setAction("com.EmThrough.refresh");
			getActivity().sendBroadcast(intent2);
			break;
		case R.id.btn_mark:
			Intent intent3 = new Intent(getActivity(), ADActivity.class);
			startActivity(intent3);
			// The red_icon badge is hidden once the ad page has been opened.
			red_icon.setVisibility(View.GONE);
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
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Relies on the RadioGroup's children being the three buttons in pager order; checking one
		// fires onCheckedChanged, which asks the pager for the page it already shows.
		RadioButton radioButton = (RadioButton) radioGroup.getChildAt(position);
		radioButton.setChecked(true);
		// Exactly one page gets a true hint: swiping to position 2, for example, makes
		// EmThroughFragment load if its list is empty, while pages 0 and 1 are told they are
		// hidden.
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
		// Maps a checked button to its pager position; any other id leaves the pager where it is.
		switch(checkedId){
			case R.id.rbtn_tab_embarrassedthings_cream:
				viewPager.setCurrentItem(0);
				break;
			case R.id.rbtn_tab_embarrassedthings_news:
				viewPager.setCurrentItem(1);
				break;
			case R.id.rbtn_tab_embarrassedthings_through:
				viewPager.setCurrentItem(2);
				break;
		}

	}


}
