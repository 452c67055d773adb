/*
 * Runs the works list in Robolectric against a database seeded for each test with a user of type S
 * or D and works that have a year and a supervisor. The tests check the grouped list (by year for
 * S, by supervisor for D), the unsynced marker, opening a work, the empty-list message with its
 * logout dialog, and leaving the screen while its load is still queued. open() makes AsyncTasks
 * run inline, so the list is ready when the activity is returned; the last test queues the tasks
 * instead and runs them by hand. seedUser must come first, because seedWork and open use the user
 * and database it sets.
 */
package com.elnorel.publicworks;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The works list as Login opens it (a "user" extra, a user who has opened the app before).
 */
@RunWith(RobolectricTestRunner.class)
public class PublicWorksActivityTest {

	/**
	 * Set by seedUser; its id is replaced by the row id the insert returns.
	 */
	private User user;
	private DataBase dataBase;

	private void seedUser(String type) {
		// A new process: no list kept from an earlier test's activity.
		PublicWorksActivity.adapter = null;
		// adapter and itemSelected are static, so they are reset by hand to stop one test's list
		// reaching the next.
		PublicWorksActivity.itemSelected = 0;
		user = new User(0L, 11L, "ana", "x", "Ana Ruiz", "t", type, 1L, 1L);
		dataBase = new DataBase(user, RuntimeEnvironment.getApplication(), null, 1);
		TableUsers tUsers = new TableUsers(user);
		// Works seeded later take the user's id, so it has to be the id of the stored row.
		user.setId(dataBase.insert(tUsers, null, tUsers.getContentValues(user, false), false, null));
	}

	private void seedWork(long id, String year, String supervisor) {
		TablePublicWorks tPublicWorks = new TablePublicWorks(user);
		// Every work takes the user's id for both of its first two ids. Only the id, the code "c-"
		// + id, the name, the year and the supervisor differ between works.
		dataBase.insert(tPublicWorks, null, tPublicWorks.getContentValues(new PublicWork(id, user.getId(), user.getId(), 0, "c-" + id,
				"En ejecución", 1, "Obra " + id, "", year, "", "", "", supervisor, "Luis Díaz", "", 0, 0, 0, 0, 0), true), false, null);
	}

	/** Opens the list, its tasks run as they are started. */
	private PublicWorksActivity open() {
		// Each AsyncTask then runs on the calling thread as soon as it is started, so the list
		// load finishes inside setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicWorksActivity.class);
		intent.putExtra("user", user);
		PublicWorksActivity activity = Robolectric.buildActivity(PublicWorksActivity.class, intent).setup().get();
		ImageEditionActivityTest.idle();
		return activity;
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for a fresh view, so rows can be read whether or not the ListView has
		// laid them out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	@Test
	public void supervisorSeesWorksByYearWithUnsyncedMarkerAndOpensOne() throws Exception {
		seedUser("S");
		seedWork(101, "2015", "Ana Ruiz");
		seedWork(102, "2014", "Ana Ruiz");
		seedWork(103, "2015", "Ana Ruiz");
		// One pending sync for work 102 marks it unsynced; that shows button1 and the reminder.
		new TableSynchronizations(user).insertSync(dataBase, null, new Sync(0, user.getId(), 102, 0, 0, 0, new Tools(RuntimeEnvironment.getApplication()).getTimestamp()));
		PublicWorksActivity activity = open();

		// An unsynced work shows the sync button and the reminder; closing it frees the list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
		activity.findViewById(R.id.btnClose).performClick();

		ListView list = activity.list;
		// Five items: a 2015 header, c-101, c-103, a 2014 header and c-102. The 2015 section comes
		// first even though 2014's work was stored in between.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("2015", row(list, 0, R.id.textView1));
		assertEquals("c-101", row(list, 1, R.id.textView1));
		assertEquals("c-103", row(list, 2, R.id.textView1));
		assertEquals("2014", row(list, 3, R.id.textView1));
		// Each section counts its works, and each work's position within its section alternates
		// the background (c-102 starts the 2014 section again).
		assertEquals("2 " + activity.getResources().getQuantityString(R.plurals.plural_work_orders, 2), row(list, 0, R.id.textView2));
		// Items 1 and 4 each begin their section and get bkg_details; item 2 is second in its
		// section and gets the gray one. Headers are not checked.
		int[] backgrounds = {0, R.drawable.bkg_details, R.drawable.bkg_details_gray, 0, R.drawable.bkg_details};
		for (int i : new int[]{1, 2, 4})
			assertEquals(backgrounds[i], shadowOf(((ImageView) row(list, i).findViewById(R.id.background_layer)).getBackground()).getCreatedFromResId());
		// imageView2 has no background for c-101, but has one for c-102, the work with the pending
		// sync.
		assertNull(((ImageView) row(list, 1).findViewById(R.id.imageView2)).getBackground());
		assertTrue(((ImageView) row(list, 4).findViewById(R.id.imageView2)).getBackground() != null);

		// Clicking position 2 (c-103) starts the details screen with id 103 and finishes the list.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicWorkDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(103, details.getLongExtra("idPublicWork", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void directorSeesWorksBySupervisor() throws Exception {
		seedUser("D");
		seedWork(101, "2015", "Pedro Gil");
		seedWork(102, "2015", "Ana Ruiz");
		ListView list = open().list;
		// Four items, made of two supervisor headers and one work under each. Ana Ruiz's section
		// comes first although her work was stored second.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Ana Ruiz", row(list, 0, R.id.textView1));
		assertEquals("c-102", row(list, 1, R.id.textView1));
		assertEquals("Pedro Gil", row(list, 2, R.id.textView1));
	}

	@Test
	public void showsMessageWithoutWorksAndLogsOutOnConfirmation() throws Exception {
		seedUser("S");
		PublicWorksActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout2).getVisibility());

		// button3 asks for confirmation first. Cancel closes the dialog and keeps the screen;
		// confirm starts MainActivity and finishes the list.
		activity.findViewById(R.id.button3).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.button3).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leftWhileItsListLoads() throws Exception {
		seedUser("S");
		seedWork(101, "2015", "Ana Ruiz");
		ArrayList<Runnable> loading = new ArrayList<Runnable>();
		// Tasks are only queued here, so the test decides when the list load runs.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicWorksActivity.class).putExtra("user", user);
		ActivityController<PublicWorksActivity> controller = Robolectric.buildActivity(PublicWorksActivity.class, intent).setup();
		loading.get(0).run(); // the list is read; the screen is left before it is shown
		// The screen is destroyed after the load has run but before its result is shown. idle()
		// then delivers the result to the destroyed activity, and loading staying at one entry
		// shows that no second load was queued.
		controller.pause().stop().destroy();
		ImageEditionActivityTest.idle();
		assertEquals(1, loading.size());
	}
}
