/*
 * Checks how the works screen sends local changes to the loopback web service and how a later
 * download brings them back. addLocalChanges writes the rows the details and advance screens would
 * leave, each one queued in the synchronizations table. Each test then starts a sync and reads the
 * server's copy of work 101, the queue left behind and the latest toast, to show which queued rows
 * survive each kind of error.
 */
package com.elnorel.webservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.TableGeolocations;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.pojos.Geolocation;
import com.elnorel.pojos.Item;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.Sync;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Notification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class SyncTest extends ServerJobs {

	private final TablePublicWorks tWorks = new TablePublicWorks(null);
	private final TablePhysicalProgress tProgress = new TablePhysicalProgress(null);
	private final TablePictures tPictures = new TablePictures(null);
	private final TableGeolocations tGeos = new TableGeolocations(null);
	private final TableSynchronizations tSync = new TableSynchronizations(null);

	/** Bytes whose base64 holds '+' and '/'. */
	private static byte[] photo(int index) {
		// Each byte is cast from 0xf8 + 7i + index and keeps its low eight bits: for photo 0 the
		// first three are 0xf8, 0xff and 0x06, and each index shifts every byte by one, so the
		// four photos differ.
		byte[] bytes = new byte[120];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (0xf8 + i * 7 + index);
		return bytes;
	}

	/**
	 * What the details screen and the advance screen leave for work 101: sub-status 3 (server 30)
	 * and a new advance with four located photos (each saved twice), each change waiting in synchronizations.
	 */
	private long addLocalChanges(long idUser) throws Exception {
		ContentValues subStatus = new ContentValues();
		subStatus.put(tWorks.getColumnIdSubStatus(), 3L);
		dataBase.insert(tWorks, null, subStatus, true, "_id=101");
		tSync.insertSync(dataBase, null, new Sync(0L, idUser, 101L, 0L, 0L, 0L, tools.getTimestamp()));
		// Advance id 0 makes a new row; the returned local id pp names the advance in the sync
		// rows and in the photo file names.
		long pp = dataBase.insert(tProgress, null, tProgress.getContentValues(
				new PhysicalProgress(0L, 0L, 101L, "2024-05-10 09:00:00", 60, "Carpeta asfáltica", 0), false), true, "_id=0");
		tSync.insertSync(dataBase, null, new Sync(0L, idUser, 101L, pp, 0L, 0L, tools.getTimestamp()));
		// With the work row and the advance row, this leaves six queued syncs in all, the count
		// the failing-server test expects to stay.
		for (int i = 0; i < 4; i++) {
			String name = tools.getFileName(101L, pp, i);
			assertTrue(tools.writeFileFromByteArray(photo(i), tools.getRealImagesPath(), name));
			long picture = dataBase.insert(tPictures, null, tPictures.getContentValues(
					new Picture(0L, pp, i, name, "Foto " + i), false), false, "");
			long geo = dataBase.insert(tGeos, null, tGeos.getContentValues(
					new Geolocation(0L, 101L, picture, 25.67, -100.31, ""), false), false, "");
			Sync sync = new Sync(0L, idUser, 101L, pp, picture, geo, tools.getTimestamp());
			tSync.insertSync(dataBase, null, sync);
			tSync.insertSync(dataBase, null, sync); // the photo saved again before the sync: queued once
		}
		return pp;
	}

	private boolean isSync(long idPublicWork) {
		// Sections are skipped; a work missing from the list throws, which ends the enclosing
		// waitFor at once instead of waiting out its timeout.
		for (int i = 0; i < PublicWorksActivity.adapter.getCount(); i++) {
			Item item = (Item) PublicWorksActivity.adapter.getItem(i);
			if (!item.isSection() && ((ShortPublicWork) item).getId() == idPublicWork)
				return ((ShortPublicWork) item).isSync();
		}
		throw new AssertionError("work " + idPublicWork + " not listed");
	}

	@Test
	public void syncSendsTheSubStatusAndANewAdvanceWithItsPhotosAndALaterDownloadReturnsThem() throws Exception {
		Intent intent = loggedIn("supervisor", "super123");
		long pp = addLocalChanges(user(intent).getId());
		final PublicWorksActivity works = open(intent);
		// The list must show 101 as unsynced and the reminder with its sync button must be on
		// screen before the button is tapped.
		waitFor(() -> !isSync(101L) && works.findViewById(R.id.btnSync) != null);

		works.findViewById(R.id.btnSync).performClick(); // the reminder's sync button
		waitFor(() -> rows(tSync, null).isEmpty() && isSync(101L) && works.findViewById(R.id.btnSync) == null);
		assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.synced)).contains(toast()));

		JSONObject obra = server.getObra(101L);
		assertEquals(30, obra.getInt("SubEstatus"));
		JSONArray avances = obra.getJSONArray("Avances");
		JSONObject avance = avances.getJSONObject(avances.length() - 1);
		assertEquals(60, avance.getInt("Avance"));
		assertEquals("Carpeta asfáltica", avance.getString("Observacion"));
		// The server sets AvanceFisico to the highest Avance among the work's advances after
		// storing this one.
		assertEquals(60, obra.getInt("AvanceFisico"));
		assertEquals(avance.getLong("idSecipAvance"), ((PhysicalProgress) rows(tProgress, "_id=" + pp).get(0)).getIdExternal());

		// A later download brings the photos back from the server
		File images = new File(tools.getRealImagesPath());
		// With the local images directory emptied, only the download can restore the files
		// compared below.
		for (File f : images.listFiles())
			assertTrue(f.delete());
		works.downloadPublicWorks(null);
		waitFor(() -> !Notification.downloading);
		// Equal bytes show that the base64 photo, with its '+' and '/', came through set_image and
		// get_image unchanged.
		for (int i = 0; i < 4; i++)
			assertArrayEquals(photo(i), tools.getBytesFromFile(images.getPath(), tools.getFileName(101L, pp, i)));
	}

	@Test
	public void aServerErrorIsShownAndKeepsTheLocalData() throws Exception {
		Intent intent = loggedIn("supervisor", "super123");
		PublicWorksActivity works = open(intent);
		// Code 9 with a message makes every answer a failure; the app shows the message and keeps
		// both stored works.
		server.setFailure(9, "Servicio en mantenimiento");
		works.downloadPublicWorks(null);
		waitFor(() -> !Notification.downloading);
		assertEquals("Servicio en mantenimiento", toast());
		assertEquals(2, rows(tWorks, null).size());

		addLocalChanges(user(intent).getId());
		server.setFailure(9, "Error interno");
		works.syncPublicWorks(works.findViewById(R.id.button1));
		waitFor(() -> "Error interno".equals(toast()));
		assertEquals(6, rows(tSync, null).size());
		// The server still holds sub-status 20, so nothing from the failed sync reached it.
		assertEquals(20, server.getObra(101L).getInt("SubEstatus"));

		// Photos that cannot be read are not taken as sent: their rows stay
		server.setFailure(0, null);
		File images = new File(tools.getRealImagesPath());
		// A plain file now stands where the images directory was, so the photos cannot be read:
		// the work and advance rows are sent and removed, leaving the four photo rows.
		assertTrue(images.renameTo(new File(images.getParent(), "moved")) && images.createNewFile());
		works.syncPublicWorks(works.findViewById(R.id.button1));
		waitFor(() -> !"Error interno".equals(toast()));
		assertEquals(4, rows(tSync, null).size());
	}

	/**
	 * Work 101's changes wait with those of a work the server no longer has: 101 stays synced when
	 * the server refuses the other, and a server that takes the next sync but never answers ends it.
	 */
	@Test
	public void worksSentBeforeARefusedOneStaySyncedAndASilentServerEndsTheSync() throws Exception {
		Intent intent = loggedIn("supervisor", "super123");
		PublicWorksActivity works = open(intent);
		long idUser = user(intent).getId(), pp = addLocalChanges(idUser);
		// Work 999 exists only locally, so set_obra answers it with code 3 and "La obra no
		// existe".
		dataBase.insert(tWorks, null, tWorks.getContentValues(new PublicWork(999L, idUser, 0L, 0L, "OLD", "", 1L,
				"Obra cancelada", "", "2020", "", "", "", "", "", "", 0, 0, 0, 0, 0), true), false, "");
		tSync.insertSync(dataBase, null, new Sync(0L, idUser, 999L, 0L, 0L, 0L, tools.getTimestamp()));
		works.syncPublicWorks(null);
		waitFor(() -> "La obra no existe".equals(toast()));
		assertEquals(30, server.getObra(101L).getInt("SubEstatus"));
		assertTrue(((PhysicalProgress) rows(tProgress, "_id=" + pp).get(0)).getIdExternal() > 0);
		assertEquals(5, rows(tSync, null).size()); // 101's four photos, still to send, and 999's row
		// The server serves requests only under its own lock, so holding it leaves the next sync's
		// request unanswered until the app gives up with the timeout message.
		synchronized (server) {
			works.syncPublicWorks(null);
			waitFor(() -> app.getString(R.string.connection_timeout).equals(toast()));
		}
	}
}
