/*
 * Runs the work download against the ServerJobs test server, then checks what it leaves in the
 * database and the real images folder. Those are the listed works with their contractor, schedules
 * and advances, four pictures for each advance, and the removal of any local work the server no
 * longer lists, together with its photos. Further tests cover a user with no works (code 5),
 * cancelling from the notification's close activity while the server is held, and a work whose
 * advance has a decimal progress. They also cover a director's download on an incomplete answer
 * and on code 5. addUnlistedWork seeds the stale work that each removal check looks for, and
 * waitFor polls until the download's effects are seen.
 */
package com.elnorel.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.TableContractors;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSchedules;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.Contractor;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.CloseNotificationActivity;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

public class DownloadTest extends ServerJobs {

	private final TablePublicWorks tWorks = new TablePublicWorks(null);
	private final TablePhysicalProgress tProgress = new TablePhysicalProgress(null);
	private final TablePictures tPictures = new TablePictures(null);

	/** A local work of the user that the server does not list, with an advance and its photo. */
	private void addUnlistedWork(long idUser, String photo) throws Exception {
		// Work 999, code OLD, is not among the server's works, so a full download must remove it.
		// Its advance gets the id the insert returns, and the picture points at that advance.
		dataBase.insert(tWorks, null, tWorks.getContentValues(new PublicWork(999L, idUser, 0L, 0L, "OLD", "", 1L,
				"Obra cancelada", "", "2020", "", "", "", "", "", "", 0, 0, 0, 0, 0), true), false, "");
		long pp = dataBase.insert(tProgress, null, tProgress.getContentValues(
				new PhysicalProgress(0L, 0L, 999L, "2020-01-01", 10, "", 0), false), false, "");
		dataBase.insert(tPictures, null, tPictures.getContentValues(new Picture(0L, pp, 0, photo, ""), false), false, "");
		// The photo file is written too, so the tests can check that the download deletes it.
		tools.writeFileFromByteArray(new byte[] {1}, tools.getRealImagesPath(), photo);
	}

	@Test
	public void downloadFillsTheDatabaseAndImagesAndDropsWorksTheServerNoLongerLists() throws Exception {
		Intent intent = loggedIn("supervisor", "super123");
		File images = new File(tools.getRealImagesPath());
		// The images folder is emptied first, so the file checks below see only what the download
		// writes.
		for (File f : images.listFiles())
			assertTrue(f.delete());
		addUnlistedWork(user(intent).getId(), "old.jpg");
		PublicWorksActivity works = open(intent); // lists 999 too, till the download ends

		// While the download runs, a progress dialog shows and one notification is posted; both
		// are gone once Notification.downloading turns false.
		works.downloadPublicWorks(null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, notifications());
		waitFor(() -> !Notification.downloading);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, notifications());

		ArrayList<PublicWork> pWorks = rows(tWorks, null);
		assertEquals(2, pWorks.size());
		assertEquals(101L, pWorks.get(0).getId());
		assertEquals(102L, pWorks.get(1).getId());
		assertEquals(2L, pWorks.get(0).getIdSubstatus()); // server 20
		assertEquals("Constructora del Valle S.A. de C.V.",
				((Contractor) rows(new TableContractors(null), "_id=" + pWorks.get(0).getIdContractor()).get(0)).getCorporateName());
		assertEquals(2, rows(new TableSchedules(null), null).size());
		ArrayList<PhysicalProgress> advances = rows(tProgress, null);
		assertEquals(3, advances.size());
		assertEquals(5001L, advances.get(0).getIdExternal());
		assertEquals(1, advances.get(0).getReadOnly()); // made on the web
		assertEquals(0, advances.get(1).getReadOnly());
		// Four photos an advance, in the database and the images folder
		for (PhysicalProgress pp : advances) {
			ArrayList<Picture> pictures = rows(tPictures, "id_physical_progress=" + pp.getId());
			assertEquals(4, pictures.size());
			for (int i = 0; i < 4; i++) {
				assertEquals(i, pictures.get(i).getIndex());
				// Every picture's file must exist with some content, since a missing file has
				// length 0.
				assertTrue(new File(images, pictures.get(i).getCode()).length() > 0);
			}
		}
		// old.jpg belonged to work 999, so its absence shows the stale work's photos are removed
		// along with it.
		assertFalse(new File(images, "old.jpg").exists());
		waitFor(() -> PublicWorksActivity.adapter.getCount() == 3); // a section and two works
	}

	@Test
	public void aUserWithoutWorksGetsCodeFiveAndLosesHisLocalWorks() throws Exception {
		addUnlistedWork(1L, "old.jpg"); // the first user stored gets id 1
		loggedIn("nuevo", "nuevo123");
		// The login's download gets code 5 for this user and ends with the downloading_finished
		// toast. Work 999, its pictures and its photo file are all gone.
		assertEquals(app.getString(R.string.downloading_finished), toast());
		assertTrue(rows(tWorks, null).isEmpty());
		assertTrue(rows(tPictures, null).isEmpty());
		assertFalse(new File(tools.getRealImagesPath(), "old.jpg").exists());
	}

	@Test
	public void theNotificationsCloseButtonStopsTheDownload() throws Exception {
		PublicWorksActivity works = open(loggedIn("supervisor", "super123"));
		addUnlistedWork(PublicWorksActivity.globalUserId, "old.jpg");
		// The server serves under its lock: holding it keeps the download waiting for get_obras
		synchronized (server) {
			works.downloadPublicWorks(null);
			assertEquals(1, notifications());
			CloseNotificationActivity close = Robolectric.buildActivity(CloseNotificationActivity.class,
					new Intent(app, CloseNotificationActivity.class).putExtra("mIdNotification", 1)).create().get();
			// The close activity finishes straight away and removes notification 1. The download
			// then stops with the downloading_cancel toast and a closed dialog.
			assertTrue(close.isFinishing());
			assertEquals(0, notifications());
		}
		waitFor(() -> app.getString(R.string.downloading_cancel).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Stopped before anything was deleted
		assertEquals(3, rows(tWorks, null).size());
	}

	/** Work 102 as get_obra may send it: first with a decimal progress, then without sub-status and advances. */
	@Test
	public void aWorkWithADecimalProgressFailsAloneAndOneWithoutSubStatusOrAdvancesIsStored() throws Exception {
		// Edits the JSON the server holds for work 102, so the next get_obra answer carries the
		// change.
		JSONObject obra = server.getObra(102L);
		obra.getJSONArray("Avances").getJSONObject(0).put("Avance", 15.5);
		login("supervisor", "super123");
		// A decimal Avance makes the login's download fail with the connection_timeout toast.
		waitFor(() -> app.getString(R.string.connection_timeout).equals(toast()));
		obra.remove("SubEstatus");
		obra.remove("Avances");
		loggedIn("supervisor", "super123"); // the database was left free
		ArrayList<PublicWork> pWorks = rows(tWorks, null);
		assertEquals(2, pWorks.size());
		assertEquals(1L, pWorks.get(1).getIdSubstatus()); // server 10
		// Without Avances, work 102 stores no advance, so only work 101's two remain.
		assertEquals(2, rows(tProgress, null).size()); // 101's
	}

	/** get_obras answers a director with code 0 and no more, then with code 5 (no works). */
	@Test
	public void aDirectorKeepsHisWorksOnAnIncompleteAnswerAndHisTypeOnCodeFive() throws Exception {
		PublicWorksActivity works = open(loggedIn("director", "dir123"));
		// With get_obras answering code 0 and nothing else, the download ends with
		// connection_timeout and the director's three works stay.
		server.setFailure(0, "Ok");
		works.downloadPublicWorks(null);
		waitFor(() -> !Notification.downloading);
		assertEquals(app.getString(R.string.connection_timeout), toast());
		assertEquals(3, rows(tWorks, null).size());

		// Code 5 for the director removes all his works, but his stored user type stays "D".
		server.setFailure(5, "No tiene obras asignadas");
		works.downloadPublicWorks(null);
		waitFor(() -> !Notification.downloading);
		assertTrue(rows(tWorks, null).isEmpty());
		assertEquals("D", ((User) rows(new TableUsers(null), null).get(0)).getUserType());
	}
}
