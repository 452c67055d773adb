/*
 * Shows one welcome page chosen by its position. The arguments give the page number, the last
 * page's number, a string resource and an image resource. The last page uses its own layout and
 * shows neither resource, while the other pages alternate between two layouts and show the message
 * and image.
 */
package com.elnorel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;

public class WelcomeMiddleFragment extends BaseFragment{

	private int message, resource, layout, finalLayout;
	private ImageView imgVw = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.imgVw = null;
		this.message = getArguments().getInt("messageResource");
		this.resource = getArguments().getInt("imageResource");
		this.layout = getArguments().getInt("layout");
		this.finalLayout = getArguments().getInt("layoutSize");
		
		View secParent = null;
		
		// Example: with layoutSize 4, page 4 uses fragment_welcome_last, page 2 uses
		// fragment_welcome_middle_one and page 3 uses fragment_welcome_middle_second.
		if (layout == finalLayout){
			
			secParent = inflater.inflate(R.layout.fragment_welcome_last, container, false);
		}
		else{
			
			if (layout%2 == 0){
				
				secParent = inflater.inflate(R.layout.fragment_welcome_middle_one, container, false);
			}
			else{
				
				secParent = inflater.inflate(R.layout.fragment_welcome_middle_second, container, false);
			}	
		}
		
		setViews(container.getParent(), secParent);
		setDefaultValues(secParent);
		
		return secParent;
	}

	@Override
	protected void setViews(ViewParent parent, View secParent) {}
	
	private void setDefaultValues(View secParent) {
		
		// Only the middle layouts are searched for txtMsg and imageView1, so the last page skips
		// this step.
		if (this.layout != this.finalLayout){
			
			((TextView)secParent.findViewById(R.id.txtMsg)).setText(this.getResources().getString(this.message));
			this.imgVw = (ImageView)secParent.findViewById(R.id.imageView1);
			this.imgVw.setImageResource(this.resource);
		}
	}

	@Override
	protected void registerListeners() {}

	@Override
	protected void unregisterListeners() {}
	
}
