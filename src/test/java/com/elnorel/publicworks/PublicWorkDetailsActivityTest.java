package com.elnorel.publicworks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableContractors;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSchedules;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.Contractor;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Schedule;
import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Work details as a downloaded work leaves them: detail rows, status, the pictures and their
 * full-screen viewer, the pager button, the schedule and the sub-status.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicWorkDetailsActivityTest {

	private User user;
	private DataBase dataBase;

	/** A user of the given type with work 101 (a contractor, one advance with three pictures). */
	private void seed(String type) throws Exception {
		user = new User(0L, 11L, "supervisor", "x", "Ana Ruiz", "t", type, 1L, 1L);
		dataBase = new DataBase(user, RuntimeEnvironment.getApplication(), null, 1);
		TableUsers tUsers = new TableUsers(user);
		user.setId(dataBase.insert(tUsers, null, tUsers.getContentValues(user, false), false, null));
		TableContractors tContractors = new TableContractors(user);
		long idContractor = dataBase.insert(tContractors, null, tContractors.getContentValues(new Contractor(0, "Constructora Norte", "", "", ""), false), false, null);
		TablePublicWorks tPublicWorks = new TablePublicWorks(user);
		dataBase.insert(tPublicWorks, null, tPublicWorks.getContentValues(new PublicWork(101, user.getId(), user.getId(), idContractor, "c-101",
				"En ejecución", 2, "Pavimentación calle 1", "OT-1", "2015", "Estatal", "Centro", "Hermosillo", "Ana Ruiz", "Luis Díaz",
				"Dirección de obras", 0, 40, 30, 20, 50), true), false, null);
		TablePhysicalProgress tProgress = new TablePhysicalProgress(user);
		long idProgress = dataBase.insert(tProgress, null, tProgress.getContentValues(new PhysicalProgress(0, 5001, 101, "2015-03-01", 40, "", 1), false), false, null);
		Tools tools = new Tools(RuntimeEnvironment.getApplication());
		TablePictures tPictures = new TablePictures(user);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		for (int index = 1; index <= 3; index++) {
			String name = tools.getFileName(101, idProgress, index);
			tools.writeFileFromByteArray(jpeg.toByteArray(), tools.getRealImagesPath(), name);
			dataBase.insert(tPictures, null, tPictures.getContentValues(new Picture(0, idProgress, index, name, "Foto " + index), false), false, null);
		}
	}

	private PublicWorkDetailsActivity open(long idPublicWork) throws InterruptedException {
		// As the works list opens a work.
		PublicWorkDetailsActivity.picIndex = 0;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicWorkDetailsActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("idPublicWork", idPublicWork);
		PublicWorkDetailsActivity activity = Robolectric.buildActivity(PublicWorkDetailsActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper's tasks and animations, and waits for the background tasks. */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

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
		seed("S");
		PublicWorkDetailsActivity activity = open(101);
		assertEquals("C-101", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals("En ejecución", ((TextView) activity.findViewById(R.id.status)).getText().toString());
		String rows = texts(activity.findViewById(R.id.linLayList));
		assertTrue(rows, rows.contains("Pavimentación calle 1") && rows.contains("Hermosillo") && rows.contains("Constructora Norte"));
		assertTrue(texts(activity.findViewById(R.id.linLayList2)).contains("40 %"));

		// Pictures: back is off at the first, forward off at the last.
		View back = activity.findViewById(R.id.buttonBackward), forward = activity.findViewById(R.id.buttonForward);
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		forward.performClick();
		forward.performClick();
		idle();
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		// The full-screen viewer opens on the shown picture and pages back.
		activity.findViewById(R.id.images).performClick();
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals("Foto 3", ((TextView) viewer.findViewById(R.id.textView)).getText().toString());
		idle();
		assertTrue(viewer.findViewById(R.id.images).getWidth() > viewer.getWindow().getDecorView().getWidth() / 2);
		assertFalse(viewer.findViewById(R.id.buttonForw).isEnabled());
		viewer.findViewById(R.id.buttonBack).performClick();
		idle();
		assertEquals("Foto 2", ((TextView) viewer.findViewById(R.id.textView)).getText().toString());
		assertTrue(viewer.findViewById(R.id.buttonForw).isEnabled());
		viewer.findViewById(R.id.button3).performClick();
		assertFalse(viewer.isShowing());
		idle();
		assertTrue(back.isEnabled() && forward.isEnabled());

		// The pager button goes to the progress list and back to the details.
		ViewPager pager = activity.findViewById(R.id.pager);
		TextView pagerTitle = activity.findViewById(R.id.pagerTitle);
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
		seed("S");
		TableSchedules tSchedules = new TableSchedules(user);
		dataBase.insert(tSchedules, null, tSchedules.getContentValues(new Schedule(0, 101, "2015-01-10", "2015-06-30", "", "", ""), false), false, null);
		PublicWorkDetailsActivity activity = open(101);
		activity.showSchedule(null);
		Dialog schedule = ShadowDialog.getLatestDialog();
		assertTrue(schedule.isShowing());
		assertEquals("2015-01-10", ((TextView) schedule.findViewById(R.id.date_begin_contract)).getText().toString());
		assertEquals("2015-06-30", ((TextView) schedule.findViewById(R.id.date_end_contract)).getText().toString());
		assertEquals(View.GONE, schedule.findViewById(R.id.relativeLayout5).getVisibility());
		schedule.dismiss();

		dataBase.delete(tSchedules, null, "");
		activity.showSchedule(null);
		assertEquals(activity.getString(R.string.non_existent_schedule), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void supervisorChangesSubStatusDirectorCannot() throws Exception {
		seed("S");
		Spinner spinner = open(101).findViewById(R.id.sub_status);
		assertTrue(spinner.isEnabled());
		assertEquals(1, spinner.getSelectedItemPosition());
		spinner.setSelection(3);
		idle();
		TablePublicWorks tPublicWorks = new TablePublicWorks(user);
		PublicWork work = (PublicWork) dataBase.getRows(null, tPublicWorks, "_id=101", 1, null).get(0);
		assertEquals(4, work.getIdSubstatus());
		TableSynchronizations tSync = new TableSynchronizations(user);
		ArrayList<Object> syncs = dataBase.getRows(null, tSync, tSync.getColumnIdPublicWork() + "=101", 0, "");
		assertEquals(1, syncs.size());
		assertEquals(0, ((Sync) syncs.get(0)).getIdPhysicalProgress());

		user.setUserType("D");
		assertFalse(((Spinner) open(101).findViewById(R.id.sub_status)).isEnabled());
	}
}
