/*
 * Hosts four fragments in one container under a radio-group tab bar. onCheckedChanged turns the
 * checked button's position in the group into a tab index, and showTab hides the tab in current
 * before adding or showing the new one in a single transaction. The fragment array index must line
 * up with the order of the group's children.
 */
package com.lorritec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.lorritec.fragemet.EmbarrassedThingsFragment;
import com.lorritec.fragemet.ImageFragment;
import com.lorritec.fragemet.KiddingFragment;
import com.lorritec.fragemet.VideoFragment;

/**
 * The start: four tabs at the bottom, each showing its fragment. A tab's fragment is added the
 * first time it is shown and shown/hidden after that.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Created with the activity and kept for its lifetime, so a tab keeps its state while hidden.
	 */
	private Fragment[] fragments = { new EmbarrassedThingsFragment(), new KiddingFragment(),
			new ImageFragment(), new VideoFragment() };
	/**
	 * -1 means no tab is shown yet, so the first showTab hides nothing.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null discards saved state, so the fragment manager restores no old fragments
		// that could clash with the new array.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.main_tabs);
		tabs.setOnCheckedChangeListener(this);
		showTab(0);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Index by child position, e.g. checking the third button shows fragments[2].
		showTab(group.indexOfChild(group.findViewById(checkedId)));
	}

	private void showTab(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current >= 0) {
			transaction.hide(fragments[current]);
		}
		if (fragments[index].isAdded()) {
			transaction.show(fragments[index]);
		} else {
			transaction.add(R.id.main_content, fragments[index]);
		}
		transaction.commit();
		current = index;
	}
}
