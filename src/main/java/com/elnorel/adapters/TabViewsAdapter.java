/*
 * Supplies a FragmentStatePagerAdapter with pages and tab titles from two parallel lists, holding
 * the lists the caller passes in. The pager asks getCount for the number of pages, then calls
 * getItem and getPageTitle by position.
 */
package com.elnorel.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elnorel.fragments.BaseFragment;

import java.util.ArrayList;

/**
 * Gives a pager its pages and their titles, in the order of the lists.
 */
public class TabViewsAdapter extends FragmentStatePagerAdapter {

	private ArrayList<BaseFragment> fragments;
	private ArrayList<String> titles;

	public TabViewsAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titles needs at least as many entries as fragments, because getCount counts only
		// fragments and a shorter titles list throws here.
		return titles.get(position);
	}
}
