/*
 * Checks the work details screen in Robolectric after the shared device setup and a seeded web
 * advance with three pictures. It covers the detail rows and status, paging through the advance's
 * pictures and their full-screen dialog, and the pager that switches between the details and the
 * progress list. It also covers the schedule dialog or its toast, and the sub-status spinner,
 * which the seeded user may change and a director may not. Each test opens the screen through
 * open(), which starts it as the works list does and then runs the main looper. Sub-status choices
 * are checked by reading back the stored work and its sync rows.
 */
package com.elnorel.publicworks;

import static com.elnorel.publicworks.ImageEditionActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSchedules;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Schedule;
import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Work details as a downloaded work leaves them: detail rows, status, the pictures and their
 * full-screen viewer, the pager button, the schedule and the sub-status.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicWorkDetailsActivityTest {

	/** Work 101 (with its contractor) and an advance made on the web with three pictures. */
	@Before
	public void setUp() throws Exception {
		device();
		// The last argument gives three pictures, so the picture row below has a first, a middle
		// and a last picture.
		advance(5001L, 1, 3);
	}

	/** As the works list opens work 101. */
	private static PublicWorkDetailsActivity open(User user) {
		Intent intent = new Intent(context, PublicWorkDetailsActivity.class).putExtra("user", user).putExtra("idPublicWork", 101L);
		PublicWorkDetailsActivity activity = Robolectric.buildActivity(PublicWorkDetailsActivity.class, intent).setup().get();
		// Running the looper lets the rows and pictures the screen posts appear before open()
		// returns.
		idle();
		return activity;
	}

	/**
	 * Collects the text of every TextView under the view, depth first, with each text followed by
	 * "|", so a whole layout can be searched with contains. A view that is neither a TextView nor
	 * a ViewGroup adds nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	@Test
	public void showsDetailsPicturesViewerAndPager() throws Exception {
		PublicWorkDetailsActivity activity = open(USER);
		assertEquals("C-101", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals("En ejecución", ((TextView) activity.findViewById(R.id.status)).getText().toString());
		String rows = texts(activity.findViewById(R.id.linLayList));
		// The message argument prints the gathered text if any of the three values is missing.
		assertTrue(rows, rows.contains("Pavimentación calle 1") && rows.contains("Hermosillo") && rows.contains("Constructora Norte"));
		assertTrue(texts(activity.findViewById(R.id.linLayList2)).contains("40 %"));

		// Pictures: back is off at the first, forward off at the last.
		View back = activity.findViewById(R.id.buttonBackward), forward = activity.findViewById(R.id.buttonForward);
		// With three pictures, two forward clicks go from 0 to 1 to 2. The viewer then sits on the
		// last picture, where back is on and forward is off.
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		forward.performClick();
		forward.performClick();
		idle();
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		// The full-screen viewer opens on the shown picture and pages back.
		activity.findViewById(R.id.images).performClick();
		// Clicking the shown picture opened the dialog on that same picture, index 2, captioned
		// "Foto 2".
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals("Foto 2", ((TextView) viewer.findViewById(R.id.textView)).getText().toString());
		idle();
		// After a looper pass the image must be wider than half the dialog's window, so it is laid
		// out at full-screen size.
		assertTrue(viewer.findViewById(R.id.images).getWidth() > viewer.getWindow().getDecorView().getWidth() / 2);
		assertFalse(viewer.findViewById(R.id.buttonForw).isEnabled());
		viewer.findViewById(R.id.buttonBack).performClick();
		idle();
		assertEquals("Foto 1", ((TextView) viewer.findViewById(R.id.textView)).getText().toString());
		assertTrue(viewer.findViewById(R.id.buttonForw).isEnabled());
		// button3 closes the dialog. Both of the screen's buttons are then enabled, which means it
		// now shows picture 1, the middle one, as the viewer left it.
		viewer.findViewById(R.id.button3).performClick();
		assertFalse(viewer.isShowing());
		idle();
		assertTrue(back.isEnabled() && forward.isEnabled());

		// The pager button goes to the progress list and back to the details.
		ViewPager pager = activity.findViewById(R.id.pager);
		TextView pagerTitle = activity.findViewById(R.id.pagerTitle);
		// btnPager flips between page 0 and page 1. The title names the page the button leads to:
		// the details from the progress list, and the progress list from the details. The add
		// button (button2) is visible on the progress page.
		activity.findViewById(R.id.btnPager).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.work_public_details), pagerTitle.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());
		activity.findViewById(R.id.btnPager).performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.progress_list), pagerTitle.getText().toString());
	}

	@Test
	public void showsScheduleOrToastWithoutOne() throws Exception {
		// Inserts a schedule for work 101 straight into the user's database before the screen
		// opens, so showSchedule finds it.
		DataBase dataBase = new DataBase(USER, context, null, 1);
		TableSchedules tSchedules = new TableSchedules(USER);
		dataBase.insert(tSchedules, null, tSchedules.getContentValues(new Schedule(0, 101, "2015-01-10", "2015-06-30", "", "", ""), false), false, null);
		PublicWorkDetailsActivity activity = open(USER);
		activity.showSchedule(null);
		Dialog schedule = ShadowDialog.getLatestDialog();
		assertTrue(schedule.isShowing());
		assertEquals("2015-01-10", ((TextView) schedule.findViewById(R.id.date_begin_contract)).getText().toString());
		assertEquals("2015-06-30", ((TextView) schedule.findViewById(R.id.date_end_contract)).getText().toString());
		assertEquals(View.GONE, schedule.findViewById(R.id.relativeLayout5).getVisibility());
		schedule.dismiss();

		// Once the schedule rows are deleted, the same call shows the non_existent_schedule toast
		// instead of a dialog.
		dataBase.delete(tSchedules, null, "");
		activity.showSchedule(null);
		assertEquals(activity.getString(R.string.non_existent_schedule), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void supervisorChangesSubStatusDirectorCannot() throws Exception {
		// The seeded user may edit the sub-status, and work 101 opens at spinner position 1.
		Spinner spinner = open(USER).findViewById(R.id.sub_status);
		assertTrue(spinner.isEnabled());
		assertEquals(1, spinner.getSelectedItemPosition());
		// Choosing position 3 stores sub-status id 4, and the other test maps position 2 to id 3,
		// so the stored id is the position plus one. The choice also records one sync row for the
		// work, with no physical progress (0).
		spinner.setSelection(3);
		idle();
		assertEquals(4, ((PublicWork) rows(new TablePublicWorks(USER)).get(0)).getIdSubstatus());
		ArrayList<Sync> syncs = rows(new TableSynchronizations(USER)); // work 101's only
		assertEquals(1, syncs.size());
		assertEquals(0, syncs.get(0).getIdPhysicalProgress());

		// A user built with type "D" gets a disabled spinner on the same work.
		User director = new User(1L, 11L, "director", "x", "Dir", "t", "D", 1L, 1L);
		assertFalse(((Spinner) open(director).findViewById(R.id.sub_status)).isEnabled());
	}

	@Test
	public void subStatusOutsideTheCatalogIsReplacedOnTheFirstChoice() throws Exception {
		TablePublicWorks tPublicWorks = new TablePublicWorks(USER);
		ContentValues values = new ContentValues();
		// Stores sub-status 9 on work 101, which the spinner cannot show, so it opens at position
		// 0. The first choice, position 2, then replaces the 9 with id 3.
		values.put(tPublicWorks.getColumnIdSubStatus(), 9L);
		new DataBase(USER, context, null, 1).insert(tPublicWorks, null, values, true, "_id=101");
		Spinner spinner = open(USER).findViewById(R.id.sub_status);
		assertEquals(0, spinner.getSelectedItemPosition());
		spinner.setSelection(2);
		idle();
		assertEquals(3, ((PublicWork) rows(tPublicWorks).get(0)).getIdSubstatus());
	}
}
