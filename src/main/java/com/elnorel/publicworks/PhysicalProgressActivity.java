/*
 * Edits one physical-progress record for a public work: a seek bar sets its percentage, a text
 * field holds observations, and a horizontal strip shows its pictures. The edited record and an
 * untouched original arrive as intent extras and are passed on to ImageEditionActivity when a
 * picture is tapped, so edits survive that round trip. New or changed pictures sit in auxiliary
 * tables and a temp directory until SavePhysicalProgress copies them into the real image path and
 * main tables in one transaction, adding Sync rows. Leaving through back also clears the staged
 * rows and temp files. Images load after the strip's first layout in onResume, because the strip's
 * height sizes each square item.
 */
package com.elnorel.publicworks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableGeolocations;
import com.elnorel.database.TableGeolocationsAux;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePicturesAux;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.dialogs.ConfirmationDialog;
import com.elnorel.pojos.Geolocation;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;
import com.elnorel.utils.Tools.CantWriteException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PhysicalProgressActivity extends Activity {
	
	private final String TAG = "PhysicalProgressActivity";
	
	private User user;
	private Tools tools;
	private PhysicalProgress physicalProgress;
	/**
	 * Baseline for isEquivalent: decides whether anything changed and whether the record itself
	 * gets a Sync row when saved.
	 */
	private PhysicalProgress physicalProgressOriginal;
	private TablePhysicalProgress tPhysicalProgress;
	private TablePictures tPictures;
	private TablePicturesAux tPicturesAux;
	private TableGeolocations tGeolocations;
	private TableGeolocationsAux tGeolocationsAux;
	private TablePublicWorks tPublicWorks;
	private SeekBar skBarProgress;
	private TextView txtVwProgress;
	private EditText editTextDate;
	private EditText editTextObservations;
	private Button btnSave;
	private LinearLayout imagesList;
	/**
	 * Side in pixels of each square picture item, set by the layout callback before LoadImages
	 * runs.
	 */
	private int heightList;
	private ViewTreeObserver vto;
	/**
	 * Kept so onPause can remove a layout listener that has not fired yet.
	 */
	private OnGlobalLayoutListener layoutListener;
	private ConfirmationDialog dialogBack;
	private DatePickerDialog dialogDatePicker;
	/**
	 * Item views currently in the strip, kept so their click listeners can be cleared; each
	 * LoadImages clears and refills it.
	 */
	private ArrayList<View> imageViews;
	/**
	 * When true, getChanges reports a change even if the record equals its original.
	 */
	private boolean modifiedPics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The intent must carry a "user" extra; every table helper below is bound to that user.
		user = (User)getIntent().getExtras().getSerializable("user");
		tPictures = new TablePictures(user);
		tPicturesAux = new TablePicturesAux(user);
		tPhysicalProgress = new TablePhysicalProgress(user);
		tGeolocations = new TableGeolocations(user);
		tGeolocationsAux = new TableGeolocationsAux(user);
		tPublicWorks = new TablePublicWorks(user);
		imageViews = new ArrayList<View>();
		tools = new Tools(this);
		tools.Log("V", TAG, "onCreate", "Created");
		
		setContentView(R.layout.activity_physical_progress);
		
		physicalProgress = (PhysicalProgress)getIntent().getExtras().getSerializable("physical_progress");
		physicalProgressOriginal = (PhysicalProgress)getIntent().getExtras().getSerializable("physical_progress_original");
		// If "pics_modified" is absent, unboxing the null result throws NullPointerException,
		// which is caught here to default to false.
		try{
			modifiedPics = (Boolean)getIntent().getExtras().getSerializable("pics_modified");
		}catch(NullPointerException ex){
			modifiedPics = false;
		}	
		
		// setViews must come first, since setDefaultValues writes into the views it finds.
		setViews();
		setDefaultValues();
		
	}
	
	private void setViews(){
		imagesList = (LinearLayout)findViewById(R.id.list);
		skBarProgress = (SeekBar)findViewById(R.id.seekBar1);
		txtVwProgress = (TextView)findViewById(R.id.textViewProgress);
		editTextDate = (EditText)findViewById(R.id.editTextDate);
		editTextObservations = (EditText)findViewById(R.id.editTextObservations);
		btnSave = (Button)findViewById(R.id.button2);
	}
	
	@SuppressLint("InflateParams")
	private void setDefaultValues(){
		// The seek bar listener is only registered in onResume, so setting progress here does not
		// run it.
		skBarProgress.setProgress(physicalProgress.getProgress());
		txtVwProgress.setText(String.valueOf(physicalProgress.getProgress()) + "%");
		HashMap<String, String> dateMap = tools.getDateSpelled(physicalProgress.getDate());
		editTextDate.setText(dateMap.get("day") + "/" + dateMap.get("month") + "/" + dateMap.get("year"));
		editTextObservations.setText(physicalProgress.getObservations());
		// A positive readOnly value locks progress and observations and hides save; back still
		// works.
		if(physicalProgress.getReadOnly() > 0){
			skBarProgress.setEnabled(false);
			editTextObservations.setEnabled(false);
			btnSave.setVisibility(View.GONE);
		}
	}
	
	/******************************************* BUTTONS BLOCK ******************************************/
	
	public void back(View button){
		// With unsaved edits the user is asked to confirm; otherwise staged data is dropped and
		// the details screen for the record's public work opens.
		tools.vibrate(50);
		if(getChanges()){
			tools.requestLockScreen(true);
			// getAcceptAndCancelButtons supplies the accept listener first and the cancel listener
			// second.
			dialogBack = new ConfirmationDialog(this, getResources().getString(R.string.confirm_physical_progress_exit_modified), getAcceptAndCancelButtons());
			dialogBack.show();
		}else{
			DataBase dataBase = new DataBase(user, this, null, 1);
			// Both aux tables are cleared with an empty condition, the same calls a successful
			// save makes, so staged pictures and their geolocations are discarded.
			dataBase.delete(tPicturesAux, null, "");
			dataBase.delete(tGeolocationsAux, null, "");
			// Takes the first returned row, so the public work must exist in the table.
			PublicWork publicWork = (PublicWork)dataBase.getRows(null, tPublicWorks, "_id=" + physicalProgress.getIdPublicWork(), 1, "").get(0);
			dataBase.close();
			Intent intent = new Intent(this, PublicWorkDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("idPublicWork", publicWork.getId());
			intent.putExtras(bundle);
			try{
				// A failure to delete temp images is only printed; navigation goes ahead.
				tools.deleteDirectory(new File(tools.getTempImagesPath()), false, "");
			}catch(CantWriteException ex){
				ex.printStackTrace();
			}
			tools.startActivity(intent, false);
		}
		
	}
	
	/**
	 * Accept action of the exit dialog: discards staged pictures, geolocations and temp files,
	 * then opens the details screen, matching the no-change branch of back.
	 */
	private OnClickListener backListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			dialogBack.dismiss();
			DataBase dataBase = new DataBase(user, PhysicalProgressActivity.this, null, 1);
			dataBase.delete(tPicturesAux, null, "");
			dataBase.delete(tGeolocationsAux, null, "");
			PublicWork publicWork = (PublicWork)dataBase.getRows(null, tPublicWorks, "_id=" + physicalProgress.getIdPublicWork(), 1, "").get(0);
			dataBase.close();
			Intent intent = new Intent(PhysicalProgressActivity.this, PublicWorkDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("idPublicWork", publicWork.getId());
			intent.putExtras(bundle);
			try{
				tools.deleteDirectory(new File(tools.getTempImagesPath()), false, "");
			}catch(CantWriteException ex){
				ex.printStackTrace();
			}
			tools.startActivity(intent, false);
		}
		
	};
	
	private OnClickListener backCancelListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Cancel only closes the dialog, leaving the user on this screen with edits intact.
			tools.closeDialog(dialogBack);
		}
		
	};
	
	/**
	 * Observations are copied in first so typed text counts; progress is already kept current by
	 * the seek bar listener. A difference from the original or a modifiedPics flag means unsaved
	 * changes.
	 */
	private boolean getChanges(){
		physicalProgress.setObservations(editTextObservations.getText().toString());
		if(!physicalProgress.isEquivalent(this, physicalProgressOriginal)){
			return true;
		}else{
			if(modifiedPics){
				return true;
			}else{
				return false;
			}
		}
	}
	
	private ArrayList<OnClickListener> getAcceptAndCancelButtons(){
		return new ArrayList<OnClickListener>(){
			// Needed because ArrayList is Serializable and this anonymous subclass fills itself in
			// an instance initializer.
			private static final long serialVersionUID = 1L;
			{
				add(backListener);
				add(backCancelListener);
			}
		};
	}
	
	/**
	 * A new record (id 0) needs at least four staged pictures: with 3 the required-pictures toast
	 * shows and nothing is saved; with 4 it proceeds. Existing records skip this check. Valid but
	 * unchanged input writes nothing and returns to the details screen.
	 */
	public void savePhysicalProgress(View button){
		tools.vibrate(50);
		Boolean notAccomplished = false;
		physicalProgress.setObservations(editTextObservations.getText().toString());
		
		DataBase dataBase = new DataBase(user, this, null, 1);
		SQLiteDatabase db = dataBase.getWritableDatabase();
		
		// Staged pictures are matched on the record's id, so a new record reads rows stored with
		// id 0.
		ArrayList<Object> pictures = dataBase.getRows(db, tPicturesAux, tPicturesAux.getColumnIdPhysicalProgress() + "=" + physicalProgress.getId(), 0, "");
		if(physicalProgress.getId() == 0){
			if(pictures.isEmpty()){
				showMessageRequired();
				notAccomplished = true;
			}else if(pictures.size() < 4){
				showMessageRequired();
				notAccomplished = true;
			}
		}
		// Read before the connection closes, since the save task and the navigation both need its
		// id.
		PublicWork publicWork = (PublicWork)dataBase.getRows(db, tPublicWorks, "_id=" + physicalProgress.getIdPublicWork(), 1, "").get(0);
		
		db.close();
		dataBase.close();
		if(!notAccomplished){
			if(getChanges()){
				new SavePhysicalProgress(pictures, publicWork).execute();
			}else{
				Intent intent = new Intent(this, PublicWorkDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", user);
				bundle.putSerializable("idPublicWork", publicWork.getId());
				intent.putExtras(bundle);
				tools.startActivity(intent, false);
			}
		}
	}
	
	/**
	 * onPreExecute locks the screen, shows a progress dialog and opens a writable database on the
	 * UI thread; doInBackground writes everything in one transaction; onPostExecute navigates away
	 * only on success.
	 */
	private class SavePhysicalProgress extends AsyncTask<Void, Void, Boolean>{

		private DataBase dataBase;
		private SQLiteDatabase db;
		private ArrayList<Object> pictures;
		private com.elnorel.dialogs.ProgressDialog dialog;
		private PublicWork publicWork;
		
		public SavePhysicalProgress(ArrayList<Object> pictures, PublicWork publicWork){
			this.pictures = pictures;
			this.publicWork = publicWork;
		}
		
		@Override
		protected void onPreExecute() {
			tools.requestLockScreen(true);
			dialog = new com.elnorel.dialogs.ProgressDialog(PhysicalProgressActivity.this, getResources().getString(R.string.saving), R.drawable.animation_generic, false);
			dialog.show();
			dataBase = new DataBase(user, PhysicalProgressActivity.this, null, 1);
			db = dataBase.getWritableDatabase();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				db.beginTransaction();
				// The returned id keys pictures and sync rows below, so a new record's generated
				// id is used rather than 0.
				long id = dataBase.insert(tPhysicalProgress, db, tPhysicalProgress.getContentValues(physicalProgress, false), true, "_id=" + physicalProgress.getId());
				// A Sync row for the record alone, with zero picture and geolocation ids, is
				// written only when its fields differ from the original.
				if(!physicalProgress.isEquivalent(PhysicalProgressActivity.this, physicalProgressOriginal)){
					Sync physicalProgressSync = new Sync(0, user.getId(), physicalProgress.getIdPublicWork(), id, 0, 0, tools.getTimestamp());
					TableSynchronizations tableSynchronizations = new TableSynchronizations(user);
					tableSynchronizations.insertSync(dataBase, db, physicalProgressSync);
				}
				// Each staged picture is rekeyed to the saved id, renamed, and its temp file
				// copied to the real path: for work 7, id 12, index 3, the source is
				// getFileName(7, 0, 3) and the target getFileName(7, 12, 3).
				for(Object obj : pictures){
					if(!isCancelled()){
						((Picture)obj).setIdPhysicalProgress(id);
						((Picture)obj).setCode(tools.getFileName(physicalProgress.getIdPublicWork(), ((Picture)obj).getIdPhysicalProgress(), ((Picture)obj).getIndex()));
						tools.Log("D", TAG, "doInBackground", obj.toString());
						boolean copied = false;
						try {
							copied = tools.copyFilesWithPaths(tools.getTempImagesPath(), tools.getFileName(physicalProgress.getIdPublicWork(), 0, ((Picture)obj).getIndex()), tools.getRealImagesPath(), tools.getFileName(physicalProgress.getIdPublicWork(), ((Picture)obj).getIdPhysicalProgress(), ((Picture)obj).getIndex()));
						} catch (CantWriteException e) {
							e.printStackTrace();
							// Returning inside the try still runs finally, which ends the
							// transaction without marking it successful, so every insert made so
							// far is rolled back.
							return false;
						}
						if(copied){
							// At most one staged geolocation, matched by the picture's index.
							ArrayList<Object> geos = dataBase.getRows(db, tGeolocationsAux, tGeolocationsAux.getColumnIdPicture() + "=" + ((Picture)obj).getIndex(), 1, "");
							// Keyed by saved record id plus index, so re-saving the same index
							// targets the same picture row.
							long idPicture = dataBase.insert(tPictures, db, tPictures.getContentValues(obj, false), true, tPictures.getColumnIdPhysicalProgress() + "=" + id + " AND " + tPictures.getColumnIndex() + "=" + ((Picture)obj).getIndex());
							// Only pictures with a geolocation produce a picture Sync row; those
							// without are just logged.
							if(!geos.isEmpty()){
								Geolocation geo = (Geolocation)geos.get(0);
								geo.setIdPicture(idPicture);
								long idGeo = dataBase.insert(tGeolocations, db, tGeolocations.getContentValues(geo, false), true, tGeolocations.getColumnIdPicture() + "=" + idPicture);
								tools.Log("I", TAG, "doInBackground", geo.toString());
								Sync pictureSync = new Sync(0, user.getId(), physicalProgress.getIdPublicWork(), id, idPicture, idGeo, tools.getTimestamp());
								TableSynchronizations tableSynchronizations = new TableSynchronizations(user);
								tableSynchronizations.insertSync(dataBase, db, pictureSync);
							}else{
								tools.Log("I", TAG, "doInBackground", "Geo Null "+((Picture)obj).getIndex()+" "+idPicture);
							}
						}else{
							// A failed copy aborts the whole save and rolls back the transaction.
							return false;
						}
					}else{
						// The dialog is closed here because a cancelled AsyncTask calls
						// onCancelled instead of onPostExecute.
						tools.closeDialog(dialog);
						return false;
					}
				}
				
				// Clearing the aux tables inside the transaction means a rollback keeps the staged
				// rows.
				dataBase.delete(tPicturesAux, db, "");
				dataBase.delete(tGeolocationsAux, db, "");
				
				try {
					// Temp files are removed before commit; a deletion failure does not fail the
					// save.
					tools.deleteDirectory(new File(tools.getTempImagesPath()), false, "");
				} catch (CantWriteException e) {
					e.printStackTrace();
				}
				
				db.setTransactionSuccessful();
				return true;
			}catch(SQLException ex){
				// The SQLException is logged and the method falls through to return false.
				tools.Log("E", TAG, "doInBackground", ex.getMessage());
			}finally{
				// Runs for every return path, so the connection opened in onPreExecute is always
				// released.
				db.endTransaction();
				db.close();
				dataBase.close();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog closes on both outcomes; on failure the user stays here with unsaved
			// edits.
			tools.closeDialog(dialog);
			if(result){
				Intent intent = new Intent(PhysicalProgressActivity.this, PublicWorkDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", user);
				bundle.putSerializable("idPublicWork", publicWork.getId());
				intent.putExtras(bundle);
				tools.startActivity(intent, false);
			}
		}
		
	}
	
	private void showMessageRequired(){
		// Shown when a new record has fewer than four staged pictures.
		tools.toastJabi(this, getResources().getString(R.string.required_pictures), Toast.LENGTH_LONG, Gravity.BOTTOM, 1);
	}
	
	private void registerListeners(){
		skBarProgress.setOnSeekBarChangeListener(skBarListener);
	}
	
	/**
	 * Also called by the image click handler, so further taps are ignored while the flip animation
	 * runs.
	 */
	private void unregisterListeners(){
		skBarProgress.setOnSeekBarChangeListener(null);
		if(imagesList != null){
			for(View view : imageViews){
				view.setOnClickListener(null);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Attaching the strip merges its first observer into the window's, so it is read again.
		vto = imagesList.getViewTreeObserver();
		// Removes the layout listener if it never fired, so it cannot start LoadImages after the
		// activity is paused.
		if(vto.isAlive()){
			vto.removeGlobalOnLayoutListener(layoutListener);
		}
		tools.closeDialog(dialogBack);
		tools.closeDialog(dialogDatePicker);
		unregisterListeners();
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key takes the same confirm-or-discard path as the on-screen button.
		back(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		vto = imagesList.getViewTreeObserver();
		// A fresh one-shot listener per resume, so the strip reloads after returning from image
		// editing; it removes itself on its first call using the method name that matches the API
		// level.
		vto.addOnGlobalLayoutListener(layoutListener = new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = imagesList.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    obs.removeOnGlobalLayoutListener(this);
				} else {
				    obs.removeGlobalOnLayoutListener(this);
				}
				// Trims a thirtieth with integer division: a 600 px strip gives 600 - 20 = 580 px
				// items.
				heightList = imagesList.getHeight() - imagesList.getHeight()/30;
				new LoadImages().execute();
			}
		});
		registerListeners();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only requests a collection; the runtime may ignore it.
		System.gc();
	}
	
	/**
	 * Fills the picture strip: onPreExecute clears it and reads saved and staged pictures sorted
	 * by index, doInBackground merges them, and onPostExecute inflates one square item per
	 * picture.
	 */
	private class LoadImages extends AsyncTask<Void, Void, ArrayList<Object>>{

		LayoutInflater inflater;
		RelativeLayout.LayoutParams params;
		ArrayList<Object> pictures;
		ArrayList<Object> picAux;
		
		@Override
		protected void onPreExecute() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Square items whose side equals the trimmed strip height.
			params = new RelativeLayout.LayoutParams(heightList, heightList);
			imageViews.clear();
			imagesList.removeAllViews();
			DataBase dataBase = new DataBase(user, PhysicalProgressActivity.this, null, 1);
			pictures = dataBase.getRows(null, tPictures, tPictures.getColumnIdPhysicalProgress() + "=" + physicalProgress.getId(), 0, tPictures.getColumnIndex() + " ASC");
			picAux = dataBase.getRows(null, tPicturesAux, tPicturesAux.getColumnIdPhysicalProgress() + "=" + physicalProgress.getId(), 0, tPicturesAux.getColumnIndex() + " ASC");
			dataBase.close();
		}

		@Override
		protected ArrayList<Object> doInBackground(Void... params) {
			// Staged pictures override saved ones at the same index, otherwise they are appended:
			// saved [1,2,3] with staged [2,4] gives [1,staged 2,3,staged 4].
			if(!picAux.isEmpty()){
				for(Object auxObj : picAux){
					Picture picture = (Picture)auxObj;
					int indx = 0;
					for(Object obj : pictures){
						if(((Picture)obj).getIndex() == picture.getIndex()){
							break;
						}
						indx++;
					}
					// When no saved index matched, indx equals the list size, so the add below
					// appends.
					if(indx < pictures.size()){
						pictures.remove(indx);
					}
					// For an existing record with modified pictures, a staged picture missing from
					// the temp directory is renamed to its real-file name so it can load from the
					// real path.
					if((physicalProgress.getId() > 0) && modifiedPics){
						try {
							File file = new File(tools.getTempImagesPath(), picture.getCode());
							if(!file.exists()){
								picture.setCode(tools.getFileName(physicalProgress.getIdPublicWork(), physicalProgress.getId(), picture.getIndex()));
							}
						} catch (CantWriteException e) {
							e.printStackTrace();
						}
					}
					pictures.add(indx, picture);
				}
			}
			if(pictures.isEmpty()){
				// A placeholder with an empty code ensures there is one item to tap; opening it
				// starts editing at index 0 without the modify flag.
				pictures.add(new Picture(0, physicalProgress.getId(), 0, "", ""));
			}
			return pictures;
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			try {
				for(Object obj : result){
					Picture picture = (Picture)obj;
					View imageItem = inflater.inflate(R.layout.item_picture, null);
					// Lookup order is temp path, then real path, then the blank example drawable.
					Drawable drawable = tools.getRoundedImageFromPath(tools.getTempImagesPath(), picture.getCode(), 50);
					if(drawable == null){
						drawable = tools.getRoundedImageFromPath(tools.getRealImagesPath(), picture.getCode(), 50);
					}
					if(drawable == null){
						drawable = tools.getRoundedImageFromDrawable(getResources().getDrawable(R.drawable.blank_example), 50);
					}
					((ImageView)imageItem.findViewById(R.id.imageView1)).setImageDrawable(drawable);
					imageItem.setTag(new Tag(picture, drawable));
					imageItem.setOnClickListener(imageListener);
					imageViews.add(imageItem);
					imagesList.addView(imageItem, params);
				}
			} catch (CantWriteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Carries the tapped item's picture to the click handler; the drawable argument is not kept.
	 */
	private class Tag{
		private Picture pic;
		public Tag(Picture pic, Drawable draw){
			this.pic = pic;
		}
	}
	
	private OnClickListener imageListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Clears all listeners, shows a wait toast, then starts the flip chain with counter 0.
			Tag tag = (Tag)v.getTag();
			unregisterListeners();
			tools.vibrate(50);
			tools.toastJabi(PhysicalProgressActivity.this, getResources().getString(R.string.loading_please_wait), Toast.LENGTH_LONG, Gravity.BOTTOM, 4);
			Animation flip = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fake_3d_out);
			flip.setAnimationListener(new AnimFlip3d(R.anim.fade_out, v, 0, tag));
			v.startAnimation(flip);
		}	
	};
	
	private class AnimFlip3d implements AnimationListener{

		private int resource;
		private int counter;
		private View imageView;
		private Tag tag;
		
		public AnimFlip3d(int resource, View imageView, int counter, Tag tag){
			this.resource = resource;
			this.imageView = imageView;
			this.counter = counter;
			this.tag = tag;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Trace: the tap plays fake_3d_out with counter 0; its end plays fake_3d_in with
			// counter 1, because the starting resource is fade_out; when that ends, counter 1
			// opens ImageEditionActivity, so two animations run.
			if(counter == 1){
				// Observations are copied into the record so typed text travels with it to the
				// editor and back.
				physicalProgress.setObservations(editTextObservations.getText().toString());
				Intent intent = new Intent(PhysicalProgressActivity.this, ImageEditionActivity.class);
				Bundle bundle = new Bundle();
				// A picture with a code is an existing one, sent with the modify flag and its own
				// index; the empty-code placeholder sends index 0.
				if(!tag.pic.getCode().isEmpty()){
					bundle.putBoolean("modify", true);
					bundle.putInt("index", tag.pic.getIndex());
				}else{
					bundle.putInt("index", 0);
				}
				bundle.putSerializable("user", user);
				bundle.putSerializable("physical_progress", physicalProgress);
				bundle.putSerializable("physical_progress_original", physicalProgressOriginal);
				intent.putExtras(bundle);
				tools.startActivity(intent, true);
			}else{
				if(counter < 3){
					int aux = R.anim.fake_3d_in;
					if(resource == R.anim.fake_3d_in){
						aux = R.anim.fake_3d_out;
					}
					Animation flip = AnimationUtils.loadAnimation(getApplicationContext(), aux);
					flip.setAnimationListener(new AnimFlip3d(aux, imageView, counter+1, tag));
					imageView.startAnimation(flip);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
	}
	
	
	private OnSeekBarChangeListener skBarListener = new OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Ignores fromUser, so any progress change is rounded by tools.round and written to
			// both the label and the record, which getChanges then compares.
			txtVwProgress.setText(String.valueOf(tools.round(progress)) + "%");
			physicalProgress.setProgress(tools.round(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	};
	
}
