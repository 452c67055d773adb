/*
 * Shows the first welcome page with the user's full name, capitalized through Tools.getCapitalize.
 * onCreateView reads the user from the arguments and fills in the name after inflating the layout;
 * no views are bound and no listeners are registered.
 */
package com.elnorel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;

public class WelcomeFirstFragment extends BaseFragment {

	private User user;
	
	/**
	 * Takes no arguments; the user is read only from the arguments bundle in onCreateView.
	 */
	public WelcomeFirstFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.user = (User) getArguments().getSerializable("user");
		View secParent = inflater.inflate(R.layout.fragment_welcome_first, container, false);
		setViews(container.getParent(), secParent);
		setDefaultValues(secParent);
		
		return secParent;
	}

	@Override
	protected void setViews(ViewParent parent, View secParent) {}
	
	private void setDefaultValues(View secParent) {

		((TextView) secParent.findViewById(R.id.userNameTxt)).setText(new Tools(getActivity()).getCapitalize(this.user.getFullName()));
		
	}

	@Override
	protected void registerListeners() {}
	
	@Override
	protected void unregisterListeners() {}
	
}
