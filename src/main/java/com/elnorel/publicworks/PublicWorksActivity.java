/*
 * Shows the signed-in user's public works in a list and drives the screen's buttons and a
 * dismissible jabi_says overlay. onCreate reads the User extra, starts push registration when Play
 * services is available, and may open the welcome tour. Each onResume starts FillAdapter, which
 * loads the works in the background, fills the static adapter, wires item clicks to the details
 * screen and then runs ShowSyncButton to reveal sync when synchronization rows exist. While the
 * overlay is up, isJabiSpeaking blocks the button handlers. The adapter, the two toggled layouts
 * and the selected row are static, so hideShowList and later instances reach them until onDestroy
 * clears them.
 */
package com.elnorel.publicworks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elnorel.ObrasPublicas.R;
import com.elnorel.adapters.PublicWorksAdapter;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableImaginaryPublicWorks;
import com.elnorel.database.TableMessages;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.dialogs.ConfirmationDialog;
import com.elnorel.pojos.Item;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.User;
import com.elnorel.services.RegistrationIntentService;
import com.elnorel.utils.Preferences;
import com.elnorel.utils.Tools;
import com.elnorel.webservices.DownloadPublicWorksIds;
import com.elnorel.webservices.SyncPublicWorks;

import java.util.ArrayList;

/**
 * Shows the list of public works of the user.
 */
@SuppressWarnings("unused")
public class PublicWorksActivity extends Activity {

    private final String TAG = PublicWorksActivity.class.getSimpleName();

    /**
     * Static so hideShowList and later instances share it; FillAdapter builds it only while it is
     * null, and onDestroy resets it so the next instance binds a new adapter to itself.
     */
    public static PublicWorksAdapter adapter;
    public  ListView                 list;
    private static RelativeLayout layoutContainer, message;
    /**
     * Position of the last opened work; because it is static, reloading the list in FillAdapter
     * scrolls back to it with setSelection, even in a new instance.
     */
    public static int       itemSelected = 0;

    private RelativeLayout mainLayout;

    private Button btnSync;
    private Button btnLogout;
    private Button btnCancel;
    private Button btnDelete;

    private ConfirmationDialog dialogLogout;
    private Tools              tools;
    private Preferences        preferences;


    /**
     * Id of the user from the latest onCreate, kept static so it can be read without an activity
     * instance.
     */
    public  static long         globalUserId = 0;
    private User                user;
    /**
     * True while the jabi_says overlay is attached; info, logout, sync, download, back and list
     * clicks check it first, so the overlay has to be closed before they act.
     */
    private boolean             isJabiSpeaking;

    private BroadcastReceiver         mRegistrationBroadcastReceiver;
    private FillAdapter               fillAdapter;
    private ShowSyncButton            showSyncButton;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int          PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tools       = new Tools(this);
        preferences = new Preferences(this);

        tools.Log("V", TAG, "onCreate", "Created");
        // Precondition: the starting intent carries a Serializable User under "user"; without
        // extras getExtras returns null and this line throws.
        user = (User) getIntent().getExtras().getSerializable("user");
        globalUserId = user.getId();

        isJabiSpeaking = false;

        setContentView(R.layout.activity_public_works);
        setViews();

        // Judges success by the "sentTokenToServer" preference, not by the intent's content, and
        // toasts either the sent or the error message; onResume registers it for
        // "registrationComplete" and onPause removes it.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentToken = preferences.getBooleanPreference("sentTokenToServer");
                if (sentToken)
                    tools.toastJabi(PublicWorksActivity.this, getString(R.string.gcm_send_message), Toast.LENGTH_LONG, Gravity.BOTTOM, 0);
                else
                    tools.toastJabi(PublicWorksActivity.this, getString(R.string.token_error_message), Toast.LENGTH_LONG, Gravity.BOTTOM, 1);
            }
        };

        // Registration starts only when checkPlayServices reports the services usable.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The tour is due for a supervisor or director whose open counter for that role is 0;
        // either role alone is enough, and a stored messages row below overrides both.
        boolean isWelcome = false;

        if (user.isSupervisor()
                && user.getTimesOpenSupervisor() == 0L)
            isWelcome = true;


        if (user.isDirector()
                && user.getTimesOpenDirector() == 0L)
            isWelcome = true;

        // The tour ends by storing the welcome flag (WelcomeFragmentActivity.start): then it
        // does not open again when this screen is rebuilt with the same user.
        TableMessages tMessages = new TableMessages(user);
        // Any messages row for this user id, passed as a bound query argument, cancels the tour
        // whatever the counters say.
        if (!new DataBase(user, this, null, 1).getRows(null, tMessages,
                tMessages.getColumnIdUser() + "=?", new String[]{String.valueOf(user.getId())}, 1, "").isEmpty())
            isWelcome = false;

        if (isWelcome) {
            Intent intent = new Intent(this, WelcomeFragmentActivity.class);
            Bundle b1 = new Bundle();

            b1.putSerializable("user", user);
            intent.putExtras(b1);

            startActivity(intent);
        }
    }

    /**
     * Returns true only for SUCCESS. A recoverable code shows the resolution dialog and keeps the
     * activity; any other code logs and finishes it. Both failure paths return false, so onCreate
     * skips registration.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Sets the graphic elements that will be used during this activity.
     */
    private void setViews()
    {    	
    	// layoutContainer holds the list and message the empty state; these are the two static
    	// views hideShowList switches between.
    	layoutContainer = (RelativeLayout) findViewById(R.id.relativeLayout2);
    	list = (ListView) findViewById(R.id.listView1);
    	list.setSelector(R.drawable.selector_public_works);
    	message = (RelativeLayout) findViewById(R.id.relativeLayout1);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

    	btnSync = (Button) findViewById(R.id.button1);
    	btnLogout = (Button) findViewById(R.id.button3);
    	btnCancel = (Button) findViewById(R.id.button4);
    	btnDelete = (Button) findViewById(R.id.button5);

        TextView txtUser = (TextView)findViewById(R.id.user);
        txtUser.setText(tools.getCapitalize(user.getUsername()));
    }

    /**
     * Adds, updates or removes an overlay inflated from a layout resource. The inflated root gets
     * the layout id as its view id, so getViewForResource finds it on later calls: showing again
     * only refreshes the text instead of attaching a second copy, and hiding removes that one
     * view. setFlags runs first, so isJabiSpeaking follows the request even when nothing was
     * attached.
     */
    private void showHiddeView(int viewId, String message, Intent intent, boolean isShowing) {
        setFlags(viewId, isShowing, message);

        View view = getViewForResource(viewId);

        if (isShowing) {
            if (view == null) {
                view = getLayoutInflater().inflate(viewId, null);
                view.setId(viewId);
                setListenersForView(view, viewId, message);

                if (viewId == R.layout.jabi_says) {
                    ((TextView) view.findViewById(R.id.txtMessage)).setText(message);
                }

                showView(view, viewId);
            }
            else {
                if (viewId == R.layout.jabi_says) {
                    ((TextView) view.findViewById(R.id.txtMessage)).setText(message);
                }
            }
        }
        else {
            if (view != null)
                mainLayout.removeView(view);
        }
    }

    private void showView(View view, int viewId) {
        if (mainLayout != null) {
            mainLayout.addView(view);
        }
    }

    /**
     * Only the jabi_says layout affects the flag; any other layout id leaves it as it is.
     */
    private void setFlags(int layoutId, boolean isShowing, String message) {

        if (layoutId == R.layout.jabi_says) {
            isJabiSpeaking = isShowing;
        }
    }

    private void setListenersForView(View view, int layoutId, final String message) {
        if (layoutId == R.layout.jabi_says) {
            View btnClose = view.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHiddeView(R.layout.jabi_says, message, null, false);
                }
            });

            View btnSync = view.findViewById(R.id.btnSync);
            btnSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // The flag is cleared first because syncPublicWorks returns without syncing
                    // while it is true; the overlay view itself stays attached.
                    isJabiSpeaking = false;
                    syncPublicWorks(button);
                }
            });
        }
    }

    private View getViewForResource(int viewId) {
        return mainLayout.findViewById(viewId);
    }

    /**
     * Decides if the list of public works should be visible to the user
     * or not.
     */
    public static void hideShowList()
    {
    	// Shows the empty-state message instead of the list when no adapter exists or it holds no
    	// rows; for example 0 works gives layoutContainer GONE and message VISIBLE. Needs the
    	// static views set by setViews.
    	if (adapter == null)
    	{
    		layoutContainer.setVisibility(View.GONE);
    		message.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		if (adapter.getCount() == 0)
        	{
        		layoutContainer.setVisibility(View.GONE);
        		message.setVisibility(View.VISIBLE);
        	}
    		else
    		{
    			layoutContainer.setVisibility(View.VISIBLE);
        		message.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Decides if the sync button is visible to the user or not.
     */
    public void showSyncButton(boolean decision)
    {
        // One decision drives both the sync button and the reminder overlay: true shows both, with
        // a random text from the remmember_to_sync array, false hides both.
        showView(btnSync, decision);
        showHiddeView(R.layout.jabi_says, tools.getRandomMessage(R.array.remmember_to_sync), null, decision);
    }

    /**
     * Changes the primary buttons of the activity for the secondary ones.
     * 
     * @param d True if the main buttons should be visible, false to show the secondary ones.
     */
    @SuppressWarnings("deprecation")
	public void showMainButtons(boolean d)
    {
        // d true releases the screen-lock request and d false asks for it, matching the button
        // swap: logout shows in main mode, cancel in secondary mode, and leaving main mode also
        // hides sync.
        if (d)
            tools.requestLockScreen(false);
        else
            tools.requestLockScreen(true);

        showView(btnLogout, d);
        showSecondaryButtons(!d);

        if (!d)
            showView(btnSync, false);
    }

    /**
     * Shows or hides the cancel button; the delete button is always hidden.
     * 
     * @param d True if the cancel button should be visible, false if not.
     */
    @SuppressWarnings("deprecation")
	private void showSecondaryButtons(boolean d)
    {
    	showView(btnCancel, d);
    	showView(btnDelete, false);
    }

    /**
     * 
     * @param v The view to analyze.
     * @param show True if the view should be visible.
     * False if the view should be hidden.
     */
    @SuppressWarnings("deprecation")
    private void showView(View v, boolean show)
    {
    	// isShown is true only when the view and all its ancestors are visible, so a view under a
    	// hidden parent is set VISIBLE when showing but left untouched when hiding.
    	if (show)
        {
        	if (!v.isShown())
        		v.setVisibility(View.VISIBLE);
        }
    	else
        {
        	if (v.isShown())
        		v.setVisibility(View.GONE);
        }
    }

    /**
     * Called when pressing the cancel button. Does nothing.
     * 
     * @param v The cancel button.
     */
    public void cancel(View v)
    {
    	
    }

    /**
     * Called when pressing the delete button. Does nothing.
     * 
     * @param v The delete button.
     */
    public void deletePublicWorks(View v)
    {

    }
    
    /**
     * Opens the welcome screens again.
     * Called when pressing the info button.
     * 
     * @param v The info button.
     */
    public void info(View v)
    {
    	if (!isJabiSpeaking)
    	{
			tools.vibrate(50);
            Intent intent = new Intent(this, WelcomeFragmentActivity.class);
			Bundle b1 = new Bundle();

            b1.putSerializable("user", user);
			intent.putExtras(b1);
            // SINGLE_TOP reuses the tour when it is already on top instead of stacking another
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
    	}
    }

    /**
     * Asks the user to confirm the logout.
     * Called when pressing the logout button.
     * 
     * @param v The logout button.
     */
    public void logout(View v)
    {
    	if (!isJabiSpeaking)
    	{
    		tools.vibrate(50);
    		
            // Kept in a field so onPause and both dialog listeners can close it.
            dialogLogout = new ConfirmationDialog(PublicWorksActivity.this,
                    getResources().getString(R.string.confirm_logout),
                    getAcceptAndCancelButtons());
            dialogLogout.show();
    	}
    }

    /**
     * Returns an array with the two buttons to accept or cancel the
     * alert dialog for the logout option.
     * 
     * @return An array with two buttons.
     */
    private ArrayList<View.OnClickListener> getAcceptAndCancelButtons()
	{
        // Listeners are added in order: accept first, which closes the dialog, finishes this
        // activity and starts MainActivity; cancel second, which only closes the dialog. The
        // anonymous ArrayList subclass fills itself in an initializer block and declares
        // serialVersionUID because ArrayList is Serializable.
        return new ArrayList<View.OnClickListener>()
	    {
			private static final long serialVersionUID = 1L;

		{
	        add(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
                    tools.closeDialog(dialogLogout);
					finish();
		    		Intent intent = new Intent(PublicWorksActivity.this, MainActivity.class);
		            tools.startActivity(intent, false);
				}
        	});
            add(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    tools.closeDialog(dialogLogout);
                }
            });

        }};
    }
    
    /**
     * Syncs the local public works of the user.
     * Called when pressing the sync button.
     * 
     * @param v The sync button.
     */
    public void syncPublicWorks(View v)
    {
    	if (!isJabiSpeaking)
    	{
			tools.vibrate(50);
			new SyncPublicWorks(this, tools, user).execute();
    	}
    }

    /**
	 * Downloads the public works that are related to the current user.
	 * 
	 * @param v The download button.
	 */
	public void downloadPublicWorks(View v)
	{
        if (!isJabiSpeaking)
        {
            tools.vibrate(50);
            new DownloadPublicWorksIds(this, tools, user).execute();
        }
	}


    @Override
    protected void onPause() {
        // Closes any open logout dialog and drops the item listener and the registration receiver
        // while paused. FillAdapter attaches the listener, and onResume the receiver, again.
        // The list's loading stops too, before onDestroy clears what it uses: onResume loads anew.
        tools.closeDialog(dialogLogout);
        list.setOnItemClickListener(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        fillAdapter.cancel(false);
        if (showSyncButton != null)
            showSyncButton.cancel(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // An AsyncTask runs only once, so each resume builds a new FillAdapter; onPause cancels
        // the current one.
        fillAdapter = new FillAdapter();
        fillAdapter.execute();
    }

    @Override
    public void onBackPressed()
    {
    	// With the overlay open, back only closes it; otherwise it opens the logout confirmation,
    	// passing null since logout does not read its view.
    	if (!isJabiSpeaking)
    	{
    		System.gc();
            logout(null);
    	}
    	else
            showHiddeView(R.layout.jabi_says, "", null, false);
    }
    
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		System.gc();
	}    
    
    @Override
    public void onDestroy()
    {
    	// Clearing the static adapter makes the next instance's FillAdapter create a fresh one;
    	// hideShowList needs layoutContainer and message set again by the next setViews.
    	dialogLogout   = null;
        user           = null;
    	list.setOnItemClickListener(null);
        list           = null;
        adapter        = null;
        message        = null;
        layoutContainer= null;
        btnSync        = null;
        btnLogout      = null;
        btnCancel      = null;
        btnDelete      = null;
        tools          = null;

        super.onDestroy();
    }

    public static void updateAdapterNotification(Context mContext, long tableId) {
    }

    /**
     * Loads the user's works off the main thread and binds them to the list on completion; started
     * from onResume and cancelled in onPause.
     */
    public class FillAdapter extends AsyncTask<Void, Void, ArrayList<Item>>
    {

        @Override
        protected ArrayList<Item> doInBackground(Void... params) {
            tools.Log("E", TAG, "FillAdapter", "doInBackground");
            // A user type of "d" in any letter case filters by director and leaves the supervisor
            // id 0; any other type filters by supervisor. Example: type "D" with id 42 gives
            // idSupervisor 0 and idDirector 42.
            long idSupervisor = 0, idDirector = 0;

            if (user.getUserType().equalsIgnoreCase("d")) {
                idDirector = user.getId();
            }
            else {
                idSupervisor = user.getId();
            }

            TableImaginaryPublicWorks tImaginaryPublicWorks = new TableImaginaryPublicWorks(user);

            return tImaginaryPublicWorks.getShortPublicWorks(getApplicationContext(), null, idSupervisor, idDirector);
        }

        @Override
        protected void onPostExecute(ArrayList<Item> lst)
        {
            tools.Log("D", TAG, "FillAdapter", "onPostExecute");

            // Built only while the static adapter is null; later loads keep it and replace its
            // rows through invalidateList.
            if (adapter == null)
                adapter = new PublicWorksAdapter(PublicWorksActivity.this, user, tools.getShortPublicWorkLst(user, lst));

            // A null or empty result both empty the adapter and switch to the message view; only a
            // non-empty result binds the list, attaches the click listener and starts
            // ShowSyncButton.
            if (lst != null)
            {
                tools.Log("D", TAG, "FillAdapter", "result!=null");

                if (!lst.isEmpty())
                {
                    tools.Log("D", TAG, "FillAdapter", "!result.isEmpty()");
                    adapter.invalidateList(tools.getShortPublicWorkLst(user, lst));
                    list.setAdapter(adapter);

                    try {
                        list.setOnItemClickListener(null);
                    }
                    catch (NullPointerException ex) {
                    }

		    		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			    	{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!isJabiSpeaking) {
                            // The row's tag holds the adapter's ViewHolder; section rows are
                            // ignored, so only ShortPublicWork items open the details screen, with
                            // the work id and the user as extras.
                            PublicWorksAdapter.ViewHolder viewHolder = (PublicWorksAdapter.ViewHolder) view.getTag();

                            if (!viewHolder.item.isSection()) {
                                itemSelected = position;

                                // Resets PublicWorkDetailsActivity.picIndex to 0 before every
                                // opening.
                                PublicWorkDetailsActivity.picIndex = 0;
                                Intent intent = new Intent(PublicWorksActivity.this, PublicWorkDetailsActivity.class);
                                Bundle b1 = new Bundle();
                                b1.putSerializable("user", user);
                                b1.putLong("idPublicWork", ((ShortPublicWork) viewHolder.item).getId());
                                intent.putExtras(b1);
                                tools.startActivity(intent, true);
                            }

						}
					}
			    	});
		    		
                    // Restores the static position from the last click.
                    list.setSelection(itemSelected);

                    // Kept in a field so onPause can cancel it.
                    showSyncButton = new ShowSyncButton();
                    showSyncButton.execute();
                }
                else
                {
                    adapter.invalidateList(new ArrayList<Item>());
                    hideShowList();
                }
            }
            else
            {
                adapter.invalidateList(new ArrayList<Item>());
                hideShowList();
            }
        }

    }

    /**
     * Returns true when any synchronization row exists for the user id, and hands that to
     * showSyncButton, which toggles the sync button and the reminder overlay together.
     */
    private class ShowSyncButton extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... nothing) {
            TableSynchronizations tSynchronizations = new TableSynchronizations(user);
            DataBase dataBase = new DataBase(user, PublicWorksActivity.this, null, 1);
            // The filter is built by appending the numeric user id to the column name.
            ArrayList<Item> lst = dataBase.getRows(null, tSynchronizations, tSynchronizations.getColumnIdUser() + "=" + user.getId(), 1, "");

            return !lst.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean showSyncButton) {
            showSyncButton(showSyncButton);
        }
    }

}
