/*
 * Shows the physical-progress records stored for one public work, which arrives in the fragment
 * arguments together with the user. onCreateView reads both arguments, inflates the layout and
 * calls setViews. setViews queries the local database for rows whose public-work column equals the
 * work's id and passes them to hideShowList. An empty result hides the list and shows the message
 * layout; otherwise a PhysicalProgressAdapter fills the list. Tapping a row opens
 * PhysicalProgressActivity with the record taken from that row's view holder.
 */
package com.elnorel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.adapters.PhysicalProgressAdapter;
import com.elnorel.database.DataBase;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.PhysicalProgressActivity;
import com.elnorel.utils.Tools;

import java.util.ArrayList;

public class PhysicalProgressListFragment extends BaseFragment {
	
	private Tools tools;
	private PublicWork publicWork;
	private ListView list;
	private BaseAdapter adapter;
	private RelativeLayout message;
	private User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.tools = new Tools(getActivity());
		// Both arguments must be present as Serializable extras, because the database query and
		// the click handler read them later.
		this.publicWork = (PublicWork) getArguments().getSerializable("publicWork");
		this.user = (User) getArguments().getSerializable("user");
		
		View secParent = inflater.inflate(R.layout.fragment_physical_progress_list, container, false);
		setViews(container.getParent(), secParent);

		return secParent;
	}

	@Override
	protected void setViews(ViewParent parent, View secParent) {
		
		list = (ListView) secParent.findViewById(R.id.listView1);
		list.setSelector(R.drawable.selector_public_works);
		message = (RelativeLayout) secParent.findViewById(R.id.relativeLayout1);
		
		// The connection lives only for this one query and is closed before the rows are shown, so
		// later code works only from the returned list.
		DataBase db = new DataBase(this.user, secParent.getContext(), null, 1);

		TablePhysicalProgress tPhysicalProgress = new TablePhysicalProgress(this.user);
		ArrayList<Object> lstPhysicalProgress = db.getRows(null, 
									tPhysicalProgress, 
									tPhysicalProgress.getColumnIdPublicWork() + "=" + publicWork.getId(), 
									0, 
									"");
		
		db.close();
		hideShowList(lstPhysicalProgress);
	}
	
	private void hideShowList(ArrayList<Object> lstPhysicalProgress) {

		// After this call exactly one of the list and the message is visible, chosen by whether
		// the query returned any rows.
		if (lstPhysicalProgress.isEmpty()){
			
			list.setVisibility(View.GONE);
			message.setVisibility(View.VISIBLE);
		}else{
			
			list.setVisibility(View.VISIBLE);
			message.setVisibility(View.GONE);
			
			adapter = new PhysicalProgressAdapter(getActivity(), tools, lstPhysicalProgress);
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void registerListeners() {

		list.setOnItemClickListener(listListener);
	}
	
	@Override
	protected void unregisterListeners() {
		
		list.setOnItemClickListener(null);
	}
	
	/**
	 * Each row view must carry a PhysicalProgressAdapter.ViewHolder as its tag, because the record
	 * is read from that tag rather than looked up by position.
	 */
	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			Intent intent = new Intent(view.getContext(), PhysicalProgressActivity.class);
			Bundle bundle = new Bundle();
			
			bundle.putSerializable("user", user);
			// The same record object is put under both the working key and the "original" key.
			bundle.putSerializable("physical_progress", ((PhysicalProgressAdapter.ViewHolder)view.getTag()).physicalProgress);
			bundle.putSerializable("physical_progress_original", ((PhysicalProgressAdapter.ViewHolder)view.getTag()).physicalProgress);
			
			intent.putExtras(bundle);
			tools.startActivity(intent, true);
		}
	};
}
