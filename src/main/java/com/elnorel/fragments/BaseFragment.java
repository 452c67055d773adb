package com.elnorel.fragments;

import android.view.View;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

/**
 * A page of the pagers. Its listeners are set while it is resumed and removed on pause.
 */
public abstract class BaseFragment extends Fragment {

	protected abstract void setViews(ViewParent parent, View secParent);

	protected abstract void registerListeners();

	protected abstract void unregisterListeners();

	@Override
	public void onResume() {
		super.onResume();
		registerListeners();
	}

	@Override
	public void onPause() {
		unregisterListeners();
		super.onPause();
	}
}
