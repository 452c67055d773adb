/*
 * Drives the physical progress screen in Robolectric, always reached through the work details
 * screen. One test opens an advance made on the web and checks that it and its photo viewer are
 * read-only. The other records a new advance through the photo editor and checks the advance,
 * picture, place and sync rows it leaves. Both tests start from the device state that
 * ImageEditionActivityTest.device() builds. They reuse that class's statically imported helpers to
 * follow each activity that one screen starts from another. The camera is replaced by the
 * DeviceCamera shadow named in @Config.
 */
package com.elnorel.publicworks;

import static com.elnorel.publicworks.ImageEditionActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.TableGeolocations;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.pojos.Geolocation;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.Sync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The progress list and the recording of a new progress (setup shared with ImageEditionActivityTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageEditionActivityTest.DeviceCamera.class)
public class PhysicalProgressActivityTest {

	@Before
	public void setUp() throws Exception {
		// Rebuilds the shared device state before each test, so neither test sees rows or files
		// the other one left.
		ImageEditionActivityTest.device();
	}

	/**
	 * Starts the details screen the way the works list does, with the user and work 101 as extras.
	 * setup() takes it through create, start and resume, so callers can pause it or take it as it
	 * is.
	 */
	private ActivityController<PublicWorkDetailsActivity> details() {
		Intent intent = new Intent(context, PublicWorkDetailsActivity.class).putExtra("user", USER).putExtra("idPublicWork", 101L);
		return Robolectric.buildActivity(PublicWorkDetailsActivity.class, intent).setup();
	}

	@Test
	public void webAdvanceOpensReadOnlyWithItsPhotos() throws Exception {
		// Seeds the web-made advance with external id 5001; as in the details test's setUp, the
		// last argument is its picture count, here one.
		advance(5001L, 1, 1);
		// Another details screen opens over this one and closes again: this list keeps its taps.
		ActivityController<PublicWorkDetailsActivity> first = details().pause();
		// The second screen goes through its whole life while the first is only paused.
		details().pause().stop().destroy();
		PublicWorkDetailsActivity details = first.resume().get();
		// nextPage(null) moves the details pager to the progress list. idle() lets the list fill
		// its rows before getChildAt reads them.
		details.nextPage(null);
		idle();
		ListView list = (ListView) details.findViewById(R.id.listView1);
		// The row marks an advance made on the web with its own icon.
		ImageView source = (ImageView) list.getChildAt(0).findViewById(R.id.resource);
		// The row's icon must have been created from the drawable resource that
		// tools.getJabiJade(2) returns; the drawable's shadow records that resource id.
		assertEquals(tools.getJabiJade(2), shadowOf(source.getDrawable()).getCreatedFromResId());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// next() gives the PhysicalProgressActivity that the row click started from details, so
		// this line depends on the click above starting it.
		PhysicalProgressActivity screen = next(details, PhysicalProgressActivity.class);
		assertEquals("30%", text(screen, R.id.textViewProgress));
		assertEquals("Cimbrado", text(screen, R.id.editTextObservations));
		// A read-only advance hides the save button (button2) and disables both the seek bar and
		// the observations, while still showing the stored 30% and text.
		assertEquals(View.GONE, screen.findViewById(R.id.button2).getVisibility());
		assertFalse(screen.findViewById(R.id.seekBar1).isEnabled());
		assertFalse(screen.findViewById(R.id.editTextObservations).isEnabled());

		// A photo of a read-only advance opens the editor in view mode. Its counter shows the view
		// string instead of a number out of four, and the camera, file and save buttons are gone.
		ImageEditionActivity viewer = tapPhoto(screen, 0);
		assertEquals(context.getString(R.string.view), text(viewer, R.id.counter));
		for (int id : new int[]{R.id.btnCam, R.id.btnFile, R.id.saveButton})
			assertEquals(View.GONE, viewer.findViewById(id).getVisibility());
		assertShown(Color.RED, viewer);
		// showText(null) opens the description; it shows the seeded text but stays disabled.
		viewer.showText(null);
		EditText description = (EditText) viewer.findViewById(R.id.editTextDescription);
		assertEquals("Foto 0", description.getText().toString());
		assertFalse(description.isEnabled());
	}

	@Test
	public void newProgressNeedsFourPhotosThenIsStored() throws Exception {
		// Sets a last known GPS fix, so each stored place can be checked against latitude 24.8.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.8);
		here.setLongitude(-107.4);
		shadowOf((LocationManager) context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		PublicWorkDetailsActivity details = details().get();
		// Calls the add handler directly, passing button2 as the clicked view.
		details.addPhysicalProgress(details.findViewById(R.id.button2));
		PhysicalProgressActivity screen = next(details, PhysicalProgressActivity.class);
		// Left before its first layout, the screen shows its one placeholder once it is back.
		PhysicalProgressActivity left = Robolectric.buildActivity(PhysicalProgressActivity.class, screen.getIntent())
				.create().start().resume().pause().resume().visible().get();
		idle();
		// A new advance's list holds a single child before any photo is taken.
		assertEquals(1, ((LinearLayout) left.findViewById(R.id.list)).getChildCount());
		// Saving with no photos shows the required_pictures toast and leaves the screen open, so
		// an advance is not stored without its photos.
		screen.savePhysicalProgress(screen.findViewById(R.id.button2));
		assertEquals(context.getString(R.string.required_pictures), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		ImageEditionActivity editor = tapPhoto(screen, 0);
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		// Each pass records one photo, and the counter reads index + 1 over 4, for example "1 / 4"
		// on the first pass. saveImage opens the next photo's editor after the first three photos
		// and returns to the progress screen after the fourth.
		for (int index = 0; index < 4; index++) {
			assertEquals((index + 1) + " / 4", text(editor, R.id.counter));
			if (index == 2) { // a back step to photo 2, which keeps its photo, then forward again
				editor.back(null);
				editor = next(editor, ImageEditionActivity.class);
				assertEquals("2 / 4", text(editor, R.id.counter));
				assertShown(Color.GREEN, editor);
				// Saving photo 2 again without a new capture moves on to photo 3 and leaves photo
				// 2 as it was.
				editor.saveImage(null);
				editor = next(editor, ImageEditionActivity.class);
			}
			capture(editor, colors[index]);
			if (index == 0) {
				// Only photo 0 gets a description, and the stored pictures must keep it as
				// "Fachada".
				editor.showText(null);
				((EditText) editor.findViewById(R.id.editTextDescription)).setText("Fachada");
				editor.hideText(null);
			}
			editor.saveImage(null);
			if (index < 3)
				editor = next(editor, ImageEditionActivity.class);
		}
		screen = next(editor, PhysicalProgressActivity.class);
		editor = tapPhoto(screen, 0); // a recorded photo opens again for editing
		assertShown(Color.RED, editor);
		editor.saveImage(null);
		screen = next(editor, PhysicalProgressActivity.class);
		idle();
		// After four photos the list holds four children, against the single child it held before.
		assertEquals(4, ((LinearLayout) screen.findViewById(R.id.list)).getChildCount());
		((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(42);
		((EditText) screen.findViewById(R.id.editTextObservations)).setText("Colado de losa");
		screen.savePhysicalProgress(screen.findViewById(R.id.button2));
		next(screen, PublicWorkDetailsActivity.class);

		ArrayList<PhysicalProgress> advances = rows(new TablePhysicalProgress(USER));
		assertEquals(1, advances.size());
		long id = advances.get(0).getId();
		// The seek bar was set to 42, but 40 is expected in the stored row, so the raw seek bar
		// value is not what is kept.
		assertEquals(40, advances.get(0).getProgress());
		assertEquals("Colado de losa", advances.get(0).getObservations());
		ArrayList<Picture> pictures = rows(new TablePictures(USER));
		assertEquals(4, pictures.size());
		assertEquals("Fachada", pictures.get(0).getDescription());
		for (Picture picture : pictures) {
			// Each picture's code must be the name tools.getFileName builds from work 101, the new
			// advance's id and the photo's index. The file under that name must hold the colour
			// captured for that index.
			assertEquals(tools.getFileName(101L, id, picture.getIndex()), picture.getCode());
			assertPhoto(colors[picture.getIndex()], tools.getRealImagesPath(), picture.getCode());
		}
		ArrayList<Geolocation> geos = rows(new TableGeolocations(USER));
		assertEquals(4, geos.size());
		assertEquals(24.8, geos.get(3).getLatitude(), 1e-9);
		ArrayList<Sync> syncs = rows(new TableSynchronizations(USER));
		assertEquals(5, syncs.size()); // the advance, then each photo with its place
		// The first sync is the advance's own and carries no picture (0). The fifth sync pairs the
		// last picture with the last place.
		assertEquals(0L, syncs.get(0).getIdPicture());
		assertEquals(pictures.get(3).getId(), syncs.get(4).getIdPicture());
		assertEquals(geos.get(3).getId(), syncs.get(4).getIdGeolocation());
	}
}
