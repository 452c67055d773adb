/*
 * Drives the photo editor on a simulated device: a camera shadow returns a solid-colour JPEG for
 * each capture, AsyncTasks run inline, and work 101 with its contractor sits in the database.
 * Static helpers walk the app's chain of activities as a user would. next() checks the intent a
 * screen started and builds the following activity from that same intent. One test picks a gallery
 * image for a new advance and checks the temporary folder and the auxiliary picture table. The
 * other retakes a stored photo in two rounds and checks the files, the picture rows and the single
 * queued sync.
 */
package com.elnorel.publicworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableContractors;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePicturesAux;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.pojos.Contractor;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;
import com.elnorel.utils.Preview;
import com.elnorel.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The photo editor; its static members also serve PhysicalProgressActivityTest and PublicWorkDetailsActivityTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageEditionActivityTest.DeviceCamera.class)
public class ImageEditionActivityTest {

	/**
	 * Shared by every helper, so all rows and intents belong to the same user.
	 */
	static final User USER = new User(1L, 11L, "supervisor", "x", "Super Visor", "t", "S", 1L, 1L);
	static Context context;
	static Tools tools;

	/** The camera as the device has it: a capture hands over a JPEG of the colour in shot. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static so capture() can choose the colour before the button triggers takePicture.
		 */
		static int shot = Color.RED;
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is invoked, synchronously, with the chosen colour; the
			// shutter and raw callbacks are never called.
			jpeg.onPictureTaken(jpeg(shot), camera);
		}
	}

	@Before
	public void setUp() throws Exception {
		device();
	}

	/** The device: a back camera, tasks run as they are started, no picture shown yet, and work 101 (with its contractor) as downloaded. */
	static void device() throws Exception {
		// Static editor state, reset so no picture index carries over into this test.
		PublicWorkDetailsActivity.picIndex = 0;
		context = RuntimeEnvironment.getApplication();
		tools = new Tools(context);
		// Background tasks then finish inside the call that starts them, before any assertion
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 is registered as back-facing, so the editor finds a back camera to open.
		ShadowCamera.addCameraInfo(0, back);
		DataBase db = new DataBase(USER, context, null, 1);
		TableContractors tc = new TableContractors(USER);
		// The contractor's generated id becomes the work's contractor column below.
		long contractor = db.insert(tc, null, tc.getContentValues(new Contractor(0, "Constructora Norte", "", "", ""), false), false, null);
		TablePublicWorks t = new TablePublicWorks(USER);
		// Inserted with update matching _id=101, so calling device() again updates the row instead
		// of adding a second work.
		db.insert(t, null, t.getContentValues(new PublicWork(101L, 1L, 1L, contractor, "c-101", "En ejecución", 2L, "Pavimentación calle 1",
				"OT-1", "2015", "Estatal", "Centro", "Hermosillo", "Super Visor", "Dir", "Obras", 0, 40, 30, 20, 40), true), true, "_id=101");
		db.close();
	}

	static byte[] jpeg(int color) {
		// 40 by 30 pixels; assertPhoto samples the centre at (20, 15).
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The photo stored under that name has the given colour. */
	static void assertPhoto(int color, String path, String name) {
		// JPEG is lossy, so only alpha and the top two bits of each channel are compared: red
		// 0xFFFF0000 and a decoded 0xFFFA0203 both mask to 0xFFC00000.
		assertEquals(color & 0xFFC0C0C0, BitmapFactory.decodeFile(path + name).getPixel(20, 15) & 0xFFC0C0C0);
	}

	/** An advance as a download leaves it, with its photos (index 0..photos-1) in the images folder. */
	static PhysicalProgress advance(long external, int readOnly, int photos) throws Exception {
		DataBase db = new DataBase(USER, context, null, 1);
		TablePhysicalProgress tp = new TablePhysicalProgress(USER);
		PhysicalProgress pp = new PhysicalProgress(0L, external, 101L, "2015-03-02 00:00:00", 30, "Cimbrado", readOnly);
		// Rebuilt with the id the insert returned, so file names and picture rows refer to the
		// stored advance.
		pp = new PhysicalProgress(db.insert(tp, null, tp.getContentValues(pp, false), false, null), external, 101L,
				pp.getDate(), 30, "Cimbrado", readOnly);
		TablePictures tpic = new TablePictures(USER);
		for (int i = 0; i < photos; i++) {
			// Each photo is a red JPEG named from work 101, the advance id and its index, with a
			// matching picture row.
			String code = tools.getFileName(101L, pp.getId(), i);
			tools.writeFileFromByteArray(jpeg(Color.RED), tools.getRealImagesPath(), code);
			db.insert(tpic, null, tpic.getContentValues(new Picture(0L, pp.getId(), i, code, "Foto " + i), false), false, null);
		}
		db.close();
		return pp;
	}

	static <T> ArrayList<T> rows(com.elnorel.database.TableBase table) {
		DataBase db = new DataBase(USER, context, null, 1);
		// Ordered by _id, so rows come back in insertion order.
		ArrayList<T> rows = db.getRows(null, table, null, 0, "_id");
		db.close();
		return rows;
	}

	static void idle() {
		// Runs main-looper tasks due within the next three seconds, so delayed steps have
		// completed before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Opens, as the app does, the activity that the given one started last (and finished for). */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		assertTrue(from.isFinishing());
		// Built from the same intent, so the extras the screen passed reach the next activity.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Taps a photo of the progress screen (it flips, then opens the editor). */
	static ImageEditionActivity tapPhoto(PhysicalProgressActivity screen, int item) {
		idle();
		((LinearLayout) screen.findViewById(R.id.list)).getChildAt(item).performClick();
		return next(screen, ImageEditionActivity.class);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static View preview(ImageEditionActivity editor) {
		return ((FrameLayout) editor.findViewById(R.id.preview)).getChildAt(0);
	}

	/** The editor shows a photo of the given colour (not the placeholder). */
	static void assertShown(int color, ImageEditionActivity editor) {
		Bitmap shown = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// mutate() keeps the new bounds off drawable state shared with other views; the background
		// is drawn at 20 by 20 and its centre is sampled.
		Drawable background = preview(editor).getBackground().mutate();
		background.setBounds(0, 0, 20, 20);
		background.draw(new Canvas(shown));
		assertEquals(color & 0xFFC0C0C0, shown.getPixel(10, 10) & 0xFFC0C0C0);
	}

	/** The device creates the preview's surface, then the camera button takes a photo. */
	static void capture(ImageEditionActivity editor, int color) {
		Preview preview = (Preview) preview(editor);
		// When the preview holds no camera yet, its surface callback is invoked here, as the
		// device would invoke it.
		if (preview.getCamera() == null)
			preview.surfaceCreated(preview.getHolder());
		// Set before the button press, since the shadow reads it inside takePicture.
		DeviceCamera.shot = color;
		editor.newImage(editor.findViewById(R.id.btnCam));
		idle();
	}

	@Test
	public void pickedFileIsThePhotoOfItsIndex() throws Exception {
		// A new advance with id 0 that is not stored; index 0 opens the first of four photo slots.
		PhysicalProgress pp = new PhysicalProgress(0L, 0L, 101L, "2015-03-05 10:00:00", 0, "", 0);
		Intent intent = new Intent(context, ImageEditionActivity.class).putExtra("user", USER)
				.putExtra("physical_progress", pp).putExtra("physical_progress_original", pp).putExtra("index", 0);
		ActivityController<ImageEditionActivity> controller = Robolectric.buildActivity(ImageEditionActivity.class, intent).setup();
		ImageEditionActivity editor = controller.get();
		assertEquals("1 / 4", text(editor, R.id.counter));

		editor.fileImage(editor.findViewById(R.id.btnFile));
		// The picker goes out as a chooser wrapping the ACTION_PICK intent.
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The URI is backed by a blue JPEG, so the editor can read it through the content
		// resolver.
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(Color.BLUE)));
		// Pause and stop, deliver the result, then restart and resume, as when the user comes back
		// from the picker.
		controller.pause().stop();
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		controller.restart().resume();
		assertShown(Color.BLUE, editor);

		// Saving opens the editor again for the next slot, index 1, shown as "2 / 4".
		editor.saveImage(editor.findViewById(R.id.saveButton));
		ImageEditionActivity second = next(editor, ImageEditionActivity.class);
		assertEquals("2 / 4", text(second, R.id.counter));
		// The advance is unsaved, so the photo sits in the temporary folder under advance id 0,
		// and the auxiliary table holds one row for index 0.
		assertPhoto(Color.BLUE, tools.getTempImagesPath(), tools.getFileName(101L, 0L, 0));
		ArrayList<Picture> aux = rows(new TablePicturesAux(USER));
		assertEquals(1, aux.size());
		assertEquals(0, aux.get(0).getIndex());
	}

	@Test
	public void savedPhotoIsRetakenTwiceAndQueuedForSyncOnce() throws Exception {
		// An editable advance (read-only 0) with external id 5002 and four red photos.
		PhysicalProgress pp = advance(5002L, 0, 4);
		Intent intent = new Intent(context, PhysicalProgressActivity.class).putExtra("user", USER)
				.putExtra("physical_progress", pp).putExtra("physical_progress_original", pp);
		int[] shots = {Color.RED, Color.GREEN, Color.BLUE}; // saved, then retaken twice before a sync
		// Two rounds: round 1 expects red and retakes green, round 2 expects green and retakes
		// blue.
		for (int shot = 1; shot < shots.length; shot++) {
			ImageEditionActivity editor = tapPhoto(Robolectric.buildActivity(PhysicalProgressActivity.class, intent).setup().get(), 1);
			// Editing a stored photo shows the screen title instead of a position counter.
			assertEquals(context.getString(R.string.image_edition), text(editor, R.id.counter));
			assertShown(shots[shot - 1], editor);

			capture(editor, shots[shot]); // the first press drops the saved photo and shows the camera
			capture(editor, shots[shot]);
			editor.saveImage(editor.findViewById(R.id.saveButton));
			PhysicalProgressActivity screen = next(editor, PhysicalProgressActivity.class);
			// Saving the advance returns to the work's details before the next round.
			screen.savePhysicalProgress(screen.findViewById(R.id.button2));
			next(screen, PublicWorkDetailsActivity.class);
		}

		// Slot 1 ends blue while slot 0 keeps its red photo, and there are still four picture
		// rows, so retakes replace rather than add.
		assertPhoto(Color.BLUE, tools.getRealImagesPath(), tools.getFileName(101L, pp.getId(), 1));
		assertPhoto(Color.RED, tools.getRealImagesPath(), tools.getFileName(101L, pp.getId(), 0));
		assertEquals(4, rows(new TablePictures(USER)).size());
		ArrayList<Sync> syncs = rows(new TableSynchronizations(USER));
		// Two retakes yield one sync row: it names this advance and picture id 2, which is index
		// 1, the second row advance() inserted.
		assertEquals(1, syncs.size());
		assertEquals(pp.getId(), syncs.get(0).getIdPhysicalProgress());
		assertEquals(2L, syncs.get(0).getIdPicture());
	}
}
