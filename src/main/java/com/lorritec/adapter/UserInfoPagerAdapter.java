package com.lorritec.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * The pages of UserInfoActivity: the same pager of fragment views as VolleyPagerAdapter.
 */
public class UserInfoPagerAdapter extends VolleyPagerAdapter {

	public UserInfoPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fragmentManager) {
		super(fragments, fragmentManager);
	}
}
