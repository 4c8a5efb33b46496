package com.lorritec.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of fragments for a ViewPager. Each fragment is added to the manager without a container
 * and its own view is put into the pager. Unlike FragmentPagerAdapter it never calls
 * setUserVisibleHint: the tab fragments do that in onPageSelected.
 */
public class VolleyPagerAdapter extends PagerAdapter {
	private ArrayList<Fragment> fragments;
	private FragmentManager fragmentManager;

	public VolleyPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fragmentManager) {
		this.fragments = fragments;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((Fragment) object).getView();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		if (!fragment.isAdded()) {
			fragmentManager.beginTransaction().add(fragment, fragment.getClass().getSimpleName()).commit();
			fragmentManager.executePendingTransactions();
		}
		View view = fragment.getView();
		if (view.getParent() == null) {
			container.addView(view);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(((Fragment) object).getView());
	}
}
