/*
 * Shows a public work's detail screen: its status, a sub-status spinner, a picture browser and two
 * blocks of labeled detail rows. onCreateView reads the work and user from the arguments and binds
 * the views. Then setDefaultValues reloads the work by id from the local database, together with
 * its contractor, the sub-status catalog and its picture ids, and builds the screen. The picture
 * shown is chosen by the static PublicWorkDetailsActivity.picIndex, which the forward and back
 * buttons move and setButtonsVisibility keeps in range. Only users of type "S" get an enabled
 * spinner and a selection listener, and a changed choice runs SaveSubStatus.
 */
package com.elnorel.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableCatSubStatus;
import com.elnorel.database.TableContractors;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.dialogs.ImageViewDialog;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.Contractor;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.SubStatus;
import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.PublicWorkDetailsActivity;
import com.elnorel.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublicWorkDetailsFragment extends BaseFragment {

	private PublicWork publicWork;
	private ImageView image;
	private ArrayList<Integer> idsPictures;
	private ImageView buttonForwardImg,buttonBackwardImg;
	private RelativeLayout buttonForwardR,buttonBackwardR;
	private  ArrayList<Object> catStatuses;
	private  SubStatus subStatus;
	private  Contractor contractor;
	private ProgressDialog savingDialog;
	/**
	 * Set true once setup ends, so that the spinner listener ignores the first selection callback,
	 * which comes from the initial setSelection rather than from the user.
	 */
	private boolean started;
	private User user;
	private final String TAG = "PublicWorkDetailsFragment";
	private Spinner spinner;
	private final int ROUNDED_IMAGE = 100;
	private ImageViewDialog dialogImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		this.publicWork = (PublicWork) getArguments().getSerializable("publicWork");
		this.user = (User) getArguments().getSerializable("user");
		
		View secParent = inflater.inflate(R.layout.fragment_physical_progress_details, container, false);
		setViews(container.getParent(), secParent);
		setDefaultValues(secParent);
		// The flag is set after setDefaultValues, so the selection callback still pending from
		// setSelection is the one that subStatusListener swallows.
		started = true;
		return secParent;
	}

	@Override
	protected void setViews(ViewParent parent, View secParent) {
		
		this.spinner = (Spinner) secParent.findViewById(R.id.sub_status);
		this.image = (ImageView) secParent.findViewById(R.id.images);
		this.buttonBackwardImg = (ImageView) secParent.findViewById(R.id.button1);
		this.buttonForwardImg = (ImageView) secParent.findViewById(R.id.button2);
		this.buttonBackwardR = (RelativeLayout) secParent.findViewById(R.id.buttonBackward);
		this.buttonForwardR = (RelativeLayout) secParent.findViewById(R.id.buttonForward);
	}
	
	@SuppressLint("InflateParams")
	private void setRows(LinearLayout list, LinkedHashMap<String, String> details) {
		
		Log.e(TAG, "setRows starts");
		
		int position = 0;
		// Blank values get no row, so the last row shown is counted among the others.
		int shown = 0;
		for (String value : details.values()) {
			if (!value.trim().isEmpty()) shown++;
		}
		Resources resources = getActivity().getResources();
		
		for (Map.Entry<String, String> entry : details.entrySet()) {
			
			if (!entry.getValue().trim().isEmpty()){
				
				LinearLayout template = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_detail, null);
				((TextView)template.findViewById(R.id.titleTxtVw)).setText(entry.getKey());
				((TextView)template.findViewById(R.id.detailTxtVw)).setText(entry.getValue());

				if (entry.getKey().equals(resources.getString(R.string.physical_progress))) {

					if (this.publicWork.getPhProgress() < this.publicWork.getLastPhProgress()) {

						((TextView) template.findViewById(R.id.detailTxtVw)).setTextColor(resources.getColor(R.color.green_siop));
					} else {

						((TextView) template.findViewById(R.id.detailTxtVw)).setTextColor(resources.getColor(R.color.green_forest));
					}
				}
				
				// Example: seven entries with a blank contractor give shown = 6, so the row at
				// position 5 drops its separator; position counts only rows actually added.
				if (position == shown-1) {
					
					template.findViewById(R.id.line).setVisibility(View.GONE);
				}
				
				list.addView(template);
				position++;
			}
		}
		
		Log.e(TAG, "setRows ends");
	}
	
	
	/**
	 * Loads everything through one readable connection, which is closed before any view work
	 * starts. The argument's publicWork is replaced by the stored row with the same id, so the
	 * screen shows database values; arrPublic.get(0) requires that row to exist.
	 */
	private void setDefaultValues(View parent) {
		
		Log.e(TAG, "setDefaultValues starts");
		LinkedList<String> lstSubStatus = new LinkedList<String>();
		int index = 0;
		DataBase dataBase = new DataBase(this.user, getActivity(), null, 1);
		SQLiteDatabase db = dataBase.getReadableDatabase();
		TableContractors tContractors = new TableContractors(this.user);
		TableCatSubStatus tCatSubStatus = new TableCatSubStatus(this.user);
		TablePublicWorks tPublicWorks = new TablePublicWorks(this.user);
		ArrayList<Object> arrPublic = dataBase.getRows(db, tPublicWorks, "_id="+this.publicWork.getId(), 1, null);
		this.publicWork = (PublicWork) arrPublic.get(0);
		ArrayList<Object> arrContractor = dataBase.getRows(db, tContractors,tContractors._ID+"="+
				this.publicWork.getIdContractor(), 1, "");
		this.catStatuses = dataBase.getRows(db, tCatSubStatus, null, 0, "");

		TablePictures picTb = new TablePictures(this.user);
		// The picture ids are loaded once, here; setPicture and the navigation buttons index into
		// this list.
		this.idsPictures = picTb.getIdsPicturesForPublicWork(getActivity(), db, this.publicWork.getId());
		
		db.close();
		dataBase.close();
		
		// setPicture and setButtonsVisibility read idsPictures, so they must run after the load
		// above.
		setPicture(false);
		setButtonsVisibility();
		
		((TextView)parent.findViewById(R.id.status)).setText(this.publicWork.getIdStatus());
		
		for(Object subStatus:this.catStatuses){
			
			SubStatus item = (SubStatus)subStatus;
			lstSubStatus.add(item.getSubStatus());
		}
		
		ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lstSubStatus);
		spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner.setAdapter(spinner_adapter);
		
		// Finds the spinner position of the work's current sub-status. If none matches, index ends
		// equal to the list size, past the last row: subStatus stays null and the first row shows.
		for(Object sub:this.catStatuses){
			
			SubStatus substa = (SubStatus)sub;
			if(substa.getId()==this.publicWork.getIdSubstatus()){
				
				this.subStatus = substa;
				break;
			}
			index++;
		}
		
		this.spinner.setPopupBackgroundResource(R.drawable.bkg_spinner_popup);
		this.spinner.setSelection(this.subStatus != null ? index : 0);
		
		//public work details
		if (!arrContractor.isEmpty()) this.contractor = (Contractor) arrContractor.get(0);
		
		Resources resources = getActivity().getResources();
		LinkedHashMap<String, String> details = new LinkedHashMap<String, String>();
		details.put(resources.getString(R.string.work), this.publicWork.getWork());
		details.put(resources.getString(R.string.town), this.publicWork.getTown());
		details.put(resources.getString(R.string.locality), this.publicWork.getLocality());
		details.put(resources.getString(R.string.managment), this.publicWork.getManagment());
		details.put(resources.getString(R.string.director), this.publicWork.getDirector());
		details.put(resources.getString(R.string.supervisor), this.publicWork.getSupervisor());
		details.put(resources.getString(R.string.contractor), this.contractor != null ? this.contractor.getCorporateName() : "");
		setRows((LinearLayout) parent.findViewById(R.id.linLayList), details);
		
		// The map is reused for the second block, so clearing it keeps the first block's labels
		// out of linLayList2.
		details.clear();
		// Each value ends in " %", so it is never blank and all three progress rows are added.
		details.put(resources.getString(R.string.physical_progress), String.valueOf(this.publicWork.getPhProgress()) + " %");
		details.put(resources.getString(R.string.financial_progress), String.valueOf(this.publicWork.getFinancialProgress()) + " %");
		details.put(resources.getString(R.string.documental_progress), String.valueOf(this.publicWork.getDocumentalProgress()) + " %");
		setRows((LinearLayout) parent.findViewById(R.id.linLayList2), details);

		// Users of other types see the current sub-status but cannot change it, and
		// registerListeners attaches the spinner listener only for type "S".
		if(!this.user.getUserType().equals("S")){
			
			this.spinner.setEnabled(false);
		}
		
		Log.e(TAG, "setDefaultValues ends");
	}
	
	/**
	 * With no pictures the placeholder drawable is shown. Otherwise the picture whose id sits at
	 * picIndex is read from the database and the image fades out. When the fade ends, the rounded
	 * image under tools.getRealImagesPath() replaces it, or the placeholder does on
	 * CantWriteException or IllegalArgumentException, and the image fades back in.
	 */
	private void setPicture(boolean back) {
		
		Log.e(TAG, "setPicture starts");
		
		if(this.idsPictures.isEmpty()){
			
			image.setBackgroundResource(R.drawable.blank_example);
		}else{
			
			try {
				
				TablePictures tPictures = new TablePictures(this.user);
				DataBase base = new DataBase(user, getActivity(), null, 1);
				ArrayList<Object> lstPic = base.getRows(null, tPictures, 
						tPictures._ID+"="+String.valueOf(this.idsPictures.get(PublicWorkDetailsActivity.picIndex)), 1, null);
				Picture pic = (Picture)lstPic.get(0);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						try {
							
							Tools tools = new Tools(getActivity());
							
							try {
								
								image.setBackground(tools.getRoundedImageFromPath(tools.getRealImagesPath(), pic.getCode(), ROUNDED_IMAGE));
							} catch (Tools.CantWriteException e) {
								
								image.setBackgroundResource(R.drawable.blank_example);
							}
						} catch (IllegalArgumentException e) {

							image.setBackgroundResource(R.drawable.blank_example);
						}
						
						// The Picture becomes the view's tag only when the fade-out ends, and
						// imageViewListener needs that tag to open the dialog.
						image.setTag(pic);
						image.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					}
				});
				
				this.image.startAnimation(anim);
			} catch (NullPointerException e) {
			
				new Tools(getActivity()).Log("E",TAG, "setPicture", e.getMessage());
			} catch (OutOfMemoryError e) {
				
				new Tools(getActivity()).Log("E",TAG, "setPicture", e.getMessage());
			}
		}
		
		Log.e(TAG, "setPicture ends");
	}
	
	/**
	 * Enables a button only when moving in that direction stays in range. Example: with three
	 * pictures, picIndex 0 gives back disabled and forward enabled, picIndex 2 gives the reverse,
	 * and picIndex 1 enables both.
	 */
	private void setButtonsVisibility() {
		
		int index = PublicWorkDetailsActivity.picIndex;
		
		if(!this.idsPictures.isEmpty()){
			
			if(index>0){
				
				this.buttonBackwardImg.setBackgroundResource(R.drawable.ic_back_enabled);
				this.buttonBackwardR.setEnabled(true);
			}else{
				
				this.buttonBackwardImg.setBackgroundResource(R.drawable.ic_back_disabled);
				this.buttonBackwardR.setEnabled(false);
			}
			
			if(index<this.idsPictures.size()-1){
				
				this.buttonForwardImg.setBackgroundResource(R.drawable.ic_next_enabled);
				this.buttonForwardR.setEnabled(true);
			}else{
				
				this.buttonForwardImg.setBackgroundResource(R.drawable.ic_next_disabled);
				this.buttonForwardR.setEnabled(false);
			}
		}else{
			
			this.buttonBackwardImg.setBackgroundResource(R.drawable.ic_back_disabled);
			this.buttonBackwardR.setEnabled(false);
			
			this.buttonForwardImg.setBackgroundResource(R.drawable.ic_next_disabled);
			this.buttonForwardR.setEnabled(false);
		}
	}
	
	@Override
	protected void registerListeners() {
		
		if(this.user.getUserType().equals("S")){
			
			this.spinner.setOnItemSelectedListener(subStatusListener);
		}
		
		this.buttonForwardR.setOnClickListener(forwListener);
		this.buttonBackwardR.setOnClickListener(backwListener);
		// The image click listener is attached only when the work has pictures, since the dialog
		// browses idsPictures.
		if(idsPictures!=null)
		{
			if(!idsPictures.isEmpty())
			{
				image.setOnClickListener(imageViewListener);
			}
		}
	}
	
	@Override
	protected void unregisterListeners() {
		
		if(this.user.getUserType().equals("S")){
			
			this.spinner.setOnItemSelectedListener(null);
		}
		
		this.buttonForwardR.setOnClickListener(null);
		this.buttonBackwardR.setOnClickListener(null);
		image.setOnClickListener(null);
	}
	
	@Override
	public void onPause() {

		super.onPause();
		// Closes the image dialog if one is open when the fragment pauses.
		new Tools(getActivity()).closeDialog(dialogImageView);
	}
	
	private AdapterView.OnItemSelectedListener subStatusListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			// position indexes catStatuses, because the spinner adapter was built from that list
			// in the same order.
			if(started){
				
				started = false;
			}else{
			
				SubStatus substatusAux = (SubStatus)catStatuses.get(position);
				
				// Compares external ids and starts a save only when the chosen sub-status actually
				// differs. A work whose sub-status matched no catalog row has none to compare.
				if(subStatus==null || subStatus.getIdExternal()!=substatusAux.getIdExternal())
				{
					subStatus = substatusAux;
					new SaveSubStatus(subStatus).execute();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * Saves the chosen sub-status off the UI thread while a progress dialog is shown. The
	 * constructor and onPreExecute call getActivity(), so the fragment must be attached when the
	 * task is created and started.
	 */
	private class SaveSubStatus extends AsyncTask<Void, Void, Void>{
		
		private final String TAG = "SaveSubStatus";
		private Tools tools;
		private SubStatus subStatus;
		
		public SaveSubStatus(SubStatus subStatus){
			
			this.tools = new Tools(getActivity());
			this.tools.Log("V", TAG, "SaveSubStatus", "Created");
			this.subStatus = subStatus;
		}
		
		@Override
		protected void onPreExecute() {
			
			this.tools.Log("V", TAG, "onPreExecute", "started");
			this.tools.requestLockScreen(true);
			savingDialog = new ProgressDialog(getActivity(), getActivity().getResources().getString(R.string.saving), R.drawable.animation_generic, false);
			savingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			this.tools.Log("V", TAG, "doInBackground", "started");
			
			DataBase dataBase = new DataBase(user, getActivity(), null, 1);
			SQLiteDatabase db = dataBase.getWritableDatabase();
			
			try {
				
				this.tools.Log("I", TAG, "doInBackground", "publicWorkId: "+publicWork.getId()+" | substatus: "+this.subStatus.getId());
				
				db.beginTransaction();
				
				ContentValues values = new ContentValues();
				
				TablePublicWorks tPublicWorks = new TablePublicWorks(user);
				values.put(tPublicWorks.getColumnIdSubStatus(), this.subStatus.getId());
				
				dataBase.insert(tPublicWorks, db, values, true, tPublicWorks._ID+"="+publicWork.getId());
				
				Sync workSync = new Sync(0L,publicWork.getIdSupervisor(), publicWork.getId(),
						0L, 0L, 0L, this.tools.getTimestamp());
				TableSynchronizations tSync = new TableSynchronizations(user);
				
				// The transaction is marked successful only when the sync row insert returns an id
				// above 0. Otherwise endTransaction in the finally block rolls back the sub-status
				// write as well, and publicWork keeps its old sub-status id.
				if (tSync.insertSync(dataBase, db, workSync) > 0L){
					
					db.setTransactionSuccessful();
					publicWork.setIdSubstatus(this.subStatus.getId());
				}
			} catch (SQLiteException e) {
				
				this.tools.Log("E", TAG, "doInBackground", e.getMessage());
			}finally{
				
				db.endTransaction();
				db.close();
				dataBase.close();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
				
			this.tools.Log("V", TAG, "onPostExecute", "started");
			
			// The saving dialog is closed whether or not the save committed.
			this.tools.closeDialog(savingDialog);
		}
	}
	
	/**
	 * A tap opens ImageViewDialog on the tagged picture. When the dialog is dismissed, the picture
	 * and buttons are refreshed from the current picIndex.
	 */
	private View.OnClickListener imageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// No tag means the first fade has not finished yet, so the tap is ignored.
			if(view.getTag()!=null){
				
				dialogImageView = new ImageViewDialog(user, getActivity(), idsPictures,(Picture)view.getTag());
				dialogImageView.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						
						setPicture(false);
						setButtonsVisibility();
					}
				});
				dialogImageView.show();
			}
		}
	};
	
	private View.OnClickListener forwListener = new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			
			// The forward button is enabled only while picIndex is below the last position, which
			// keeps this increment inside idsPictures.
			PublicWorkDetailsActivity.picIndex++;
			setPicture(false);
			setButtonsVisibility();
		}
	};
	
	private View.OnClickListener backwListener = new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			
			// Back is enabled only when picIndex is above 0, so the decrement stays at 0 or more.
			PublicWorkDetailsActivity.picIndex--;
			setPicture(true);
			setButtonsVisibility();
		}
	};
	
}
