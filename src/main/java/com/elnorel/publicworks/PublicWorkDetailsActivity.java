/*
 * Shows one public work, loaded by the id in the launching Intent, in a two-page ViewPager whose
 * details fragment and physical progress list fragment receive the same Bundle holding the work
 * and the user. A pager button with a shadow moves left, centre or right and shows the title of
 * the other page, and nextPage reads that title to choose where to jump. The page-change listener
 * is attached in onResume and detached in onPause and before opening PhysicalProgressActivity, and
 * onResume also reapplies the button layout for the current page. On creation a background task
 * clears auxiliary picture and geolocation data and the temporary images directory, and back
 * navigation starts PublicWorksActivity with the user.
 */
package com.elnorel.publicworks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.adapters.TabViewsAdapter;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableGeolocationsAux;
import com.elnorel.database.TablePicturesAux;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSchedules;
import com.elnorel.dialogs.ConfirmationDialog;
import com.elnorel.dialogs.ScheduleDialog;
import com.elnorel.fragments.BaseFragment;
import com.elnorel.fragments.PhysicalProgressListFragment;
import com.elnorel.fragments.PublicWorkDetailsFragment;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Schedule;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

public class PublicWorkDetailsActivity extends FragmentActivity {
	
	private final String TAG = "PublicWorkDetailsActivity";
	private PublicWork publicWork; 
	private User user;
	private ViewPager viewPager;
	private ImageView jabi;
	private Button buttonAddPhysicalProgress,buttonSetGeoreference;
	private ScheduleDialog dialogSchedule;
	private RelativeLayout.LayoutParams shdwParams,btnParams; 
	/**
	 * Static, so its value is shared by every instance; here it is only reset, to 0 in onDestroy.
	 */
	public static int picIndex;
	private Tools tools;
	private ConfirmationDialog dialogGPSEnabled;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tools = new Tools(this);
		tools.Log("V",TAG,"onCreate","Created");
		setContentView(R.layout.activity_public_works_details);
		// The Intent must carry "idPublicWork" and a serializable "user"; an id with no matching
		// row makes get(0) fail.
		long idPublicWork = this.getIntent().getExtras().getLong("idPublicWork");
		user = (User) getIntent().getExtras().getSerializable("user");
		DataBase dataBase = new DataBase(user,this,null,1);
		TablePublicWorks tPublicWorks = new TablePublicWorks(user);
		publicWork = (PublicWork)(dataBase.getRows(null,tPublicWorks,"_id="+idPublicWork,1,null)).get(0);
		dataBase.close();	
		(new DeleteTempFiles()).execute();
		setViews();
	}
	
	private class DeleteTempFiles extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			tools.Log("V",TAG,"DeleteTempFiles","doInBackground");
			DataBase dataBase = new DataBase(user,PublicWorkDetailsActivity.this,null,1);
			// Both auxiliary tables are passed to delete with an empty selection string before the
			// temporary images directory is removed.
			dataBase.delete(new TablePicturesAux(user), null, "");
			dataBase.delete(new TableGeolocationsAux(user), null, "");
			dataBase.close();
			
			try {
				tools.deleteDirectory(new File(tools.getTempImagesPath()),false,"");
			} catch (Tools.CantWriteException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
	    protected void onPostExecute(Void params) {
			tools.Log("V",TAG,"DeleteTempFiles","onPostExecute");
			// onPostExecute runs on the main thread after doInBackground returns.
			System.gc();
		}		
	}
		
	@SuppressLint("DefaultLocale")
	private void setViews(){
		tools.Log("V",TAG,"setViews","Starts");
		((TextView)findViewById(R.id.textView1)).setText(publicWork.getContract().toUpperCase());
		buttonAddPhysicalProgress = (Button)findViewById(R.id.button2);
		buttonSetGeoreference = (Button)findViewById(R.id.button3);
		Bundle b;
		BaseFragment fragmentA;
		BaseFragment fragmentB;
		FragmentStatePagerAdapter pagerAdapter;		
		ArrayList<BaseFragment> settingsFragments;
		ArrayList<String> titles;
		b = new Bundle();
		b.putSerializable("publicWork", publicWork);
		b.putSerializable("user", user);
		fragmentA = new PublicWorkDetailsFragment();
		fragmentA.setArguments(b);		
		fragmentB = new PhysicalProgressListFragment();
		fragmentB.setArguments(b);		
		settingsFragments = new ArrayList<BaseFragment>();
		settingsFragments.add(fragmentA);
		settingsFragments.add(fragmentB);		
		titles = new ArrayList<String>();
		titles.add(this.getResources().getString(R.string.work_public_details));
		titles.add(this.getResources().getString(R.string.work_public_physical_progress));
		// Page 0 is the details fragment and page 1 the progress list, with titles in the same
		// order.
		pagerAdapter = new TabViewsAdapter(this, getSupportFragmentManager(), settingsFragments,titles);
		viewPager = (ViewPager)findViewById(R.id.pager);		
		viewPager.setAdapter(pagerAdapter);		
		viewPager.setCurrentItem(0);
		// Page 0 is shown first, so the button starts on the right labelled with the progress list
		// page.
		movePagerTo(2,this.getResources().getString(R.string.progress_list));
	}
	
	/**
	 * The page listener is detached before leaving; onResume reattaches it on return.
	 */
	public void addPhysicalProgress(View button){
		unregisterListeners();
		tools.vibrate(50);
		Intent intent = new Intent(this, PhysicalProgressActivity.class);
		Bundle b = new Bundle();
		// Timestamp.toString gives the JDBC escape format yyyy-mm-dd hh:mm:ss.fffffffff, and the
		// same string goes into both PhysicalProgress objects.
		Timestamp currentTimestamp = new Timestamp(Calendar.getInstance().getTime().getTime());
		String date = currentTimestamp.toString();
		b.putSerializable("user", user);
		b.putSerializable("physical_progress", new PhysicalProgress(0L,0L,publicWork.getId(),date,0, "", 0));
		b.putSerializable("physical_progress_original", new PhysicalProgress(0L,0L,publicWork.getId(),date,0, "", 0));
		intent.putExtras(b);
		tools.startActivity(intent,true);
		
	}
	
	public void nextPage(View v){		
		tools.vibrate(50);
        String pageTitle = ((TextView)findViewById(R.id.pagerTitle)).getText().toString();        
        // The button's title names the page it leads to: the progress list title moves to page 1,
        // the details title to page 0, and any other text does nothing.
        if(pageTitle.equals(this.getResources().getString(R.string.progress_list)))
        	viewPager.setCurrentItem(1);
        else if(pageTitle.equals(this.getResources().getString(R.string.work_public_details)))
        	viewPager.setCurrentItem(0);
        
	}	
	
	public void back(View button){
		tools.vibrate(50);
		this.onBackPressed();
	}
	public void showSchedule(View view){
		DataBase dataBase = new DataBase(user,this,null,1);
		TableSchedules tSchedules = new TableSchedules(user);
		// Schedules are filtered by this work's id; an empty result shows a toast, otherwise only
		// the first schedule is shown.
		ArrayList<Object> schedules = dataBase.getRows(null, tSchedules, tSchedules.getColumnIdPublicWork()+ " = "+publicWork.getId(), 1, "");
		dataBase.close();
		if(schedules.isEmpty())
			tools.toastJabi(PublicWorkDetailsActivity.this,getResources().getString(R.string.non_existent_schedule), Toast.LENGTH_LONG, Gravity.BOTTOM, 0);
		else{ 
			dialogSchedule = new ScheduleDialog(PublicWorkDetailsActivity.this,(Schedule)schedules.get(0));			
			dialogSchedule.show();
		}
	}
	
	private ViewPager.OnPageChangeListener getNewPageChangeListener(){
		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
					setParamsForPage(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
	}
	
	/**
	 * Page 0 puts the button on the right and hides both action buttons; page 1 puts it on the
	 * left and shows the add button. The final check hides the add button for every user type
	 * other than "S", so only those users see it, and only on page 1.
	 */
	private void setParamsForPage(int page){
		switch (page) {
		case 0:
			movePagerTo(2,this.getResources().getString(R.string.progress_list));
			buttonAddPhysicalProgress.setVisibility(View.GONE);			
			buttonSetGeoreference.setVisibility(View.GONE);
			break;
		case 1:
			movePagerTo(0,this.getResources().getString(R.string.work_public_details));
			buttonSetGeoreference.setVisibility(View.GONE);
			buttonAddPhysicalProgress.setVisibility(View.VISIBLE);
			break;					
		default:
			buttonAddPhysicalProgress.setVisibility(View.GONE);
			jabi.setVisibility(View.GONE);
			buttonSetGeoreference.setVisibility(View.GONE);
			break;
		} 
		// getUserType must not return null here.
		if(!user.getUserType().equals("S")){
			buttonAddPhysicalProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Position 0 puts the button left, 1 centre and 2 right. Each case sets all three rules (TRUE
	 * sets, 0 clears), so the previous alignment never lingers. Other positions change only the
	 * title.
	 */
	private void movePagerTo(int position,String title){
		RelativeLayout btnPager  = (RelativeLayout) findViewById(R.id.btnPager);
		ImageView btnPagerShadow = (ImageView) findViewById(R.id.btnPagerShadow);
		TextView txtVwTitle = (TextView) findViewById(R.id.pagerTitle);
		ImageView pagerLeft = (ImageView) findViewById(R.id.pagerLeft);
		ImageView pagerRight = (ImageView) findViewById(R.id.pagerRight);
		
		// The LayoutParams are taken from the views on the first call only; later calls mutate and
		// reapply the same objects.
		if(btnParams==null){
			btnParams = (RelativeLayout.LayoutParams)btnPager.getLayoutParams();
			shdwParams = (RelativeLayout.LayoutParams)btnPagerShadow.getLayoutParams();
		}
		txtVwTitle.setText(title);
		switch (position) {
		case 0:
			btnParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			btnParams.addRule( RelativeLayout.CENTER_HORIZONTAL,0);
			btnParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT,0);
			shdwParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			shdwParams.addRule( RelativeLayout.CENTER_HORIZONTAL,0);
			shdwParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT,0);
			txtVwTitle.setGravity(Gravity.RIGHT);
			pagerLeft.setVisibility(View.VISIBLE);
			pagerRight.setVisibility(View.GONE);
			break;
		case 1:
			btnParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT,0);
			btnParams.addRule( RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			btnParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT,0);
			shdwParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT,0);
			shdwParams.addRule( RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			shdwParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT,0);
			txtVwTitle.setGravity(Gravity.CENTER);
			pagerLeft.setVisibility(View.VISIBLE);
			pagerRight.setVisibility(View.VISIBLE);
			break;
		case 2:
			btnParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT,0);
			btnParams.addRule( RelativeLayout.CENTER_HORIZONTAL,0);
			btnParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			shdwParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT,0);
			shdwParams.addRule( RelativeLayout.CENTER_HORIZONTAL,0);
			shdwParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			txtVwTitle.setGravity(Gravity.LEFT);
			pagerLeft.setVisibility(View.GONE);
			pagerRight.setVisibility(View.VISIBLE);
			break;
		}
		btnPager.setLayoutParams(btnParams);
		btnPagerShadow.setLayoutParams(shdwParams);
	}
	
	private void registerListeners(){
		// A fresh listener instance replaces whatever listener the pager held.
		viewPager.setOnPageChangeListener(getNewPageChangeListener());
	}
	
	private void unregisterListeners(){
		viewPager.setOnPageChangeListener(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterListeners();
		// Open dialogs are closed on pause so none stays attached to a paused activity.
		tools.closeDialog(dialogSchedule);
		tools.closeDialog(dialogGPSEnabled);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		registerListeners();
		// While the listener was detached the page may have changed, so the button layout is
		// reapplied for the page now shown.
		this.setParamsForPage(viewPager.getCurrentItem());		
	}

	@Override
	public void onBackPressed() {
	// The superclass call finishes this activity before the works list is started with the same
	// user.
	super.onBackPressed();	
	System.gc();
	Intent intent = new Intent(this, PublicWorksActivity.class);
	Bundle bundle = new Bundle();
	bundle.putSerializable("user", user);
	intent.putExtras(bundle);
	tools.startActivity(intent,false);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc(); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// References are dropped and the static picIndex returns to 0 so the next instance starts
		// from zero.
		publicWork = null;
		viewPager = null;
		buttonAddPhysicalProgress = null;
		buttonSetGeoreference = null;
		dialogSchedule = null;
		picIndex = 0;
		dialogGPSEnabled = null;
		tools = null;
	}

	
}
