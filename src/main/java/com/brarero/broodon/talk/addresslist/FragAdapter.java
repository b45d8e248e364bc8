/*
 * Serves pages from the list it is given, which it holds without copying.
 */
package com.brarero.broodon.talk.addresslist;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages through a fixed list of fragments (the address list tabs).
 */
public class FragAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;

	public FragAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when a page is first created; after that the
		// FragmentManager keeps and reattaches the fragment.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
