package com.lorritec.fragemet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorritec.ui.R;

/**
 * Page 0 of UserInfoActivity: the user's picture and name (the activity's extra "name").
 */
public class UserDataFragment extends Fragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept across onCreateView calls, as the pager adds this view itself.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_user_data, container, false);
			TextView name = (TextView) view.findViewById(R.id.user_data_name);
			name.setText(getActivity().getIntent().getStringExtra("name"));
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}
}
