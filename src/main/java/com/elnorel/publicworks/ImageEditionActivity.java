/*
 * Captures or picks one of four photos for a physical progress record, adds a description and a
 * geolocation, and stages them in the aux tables and the temp images directory. onCreate reads the
 * intent extras and loads the picture from the aux table, then from the committed table, or else
 * builds a blank one; LoadImage then shows any image already on disk. The camera path runs
 * newImage, then jpegCallback, then GetImage, which leaves rotated PNG bytes in photoBytes;
 * fileImage and onActivityResult fill the same field from the gallery. saveImage starts SaveImage,
 * which writes through saveTemp and the temp file, then opens the next index or returns to
 * PhysicalProgressActivity. Read-only records (getReadOnly() > 0) get a plain layout instead of
 * the camera and no capture or save buttons.
 */
package com.elnorel.publicworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableGeolocationsAux;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePicturesAux;
import com.elnorel.dialogs.ConfirmationDialog;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.Geolocation;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.User;
import com.elnorel.utils.AutoFocus;
import com.elnorel.utils.Preview;
import com.elnorel.utils.Tools;
import com.elnorel.utils.Tools.CantWriteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Needs the extras "user", "physical_progress", "physical_progress_original" and "index"; "modify"
 * is optional because Bundle.getBoolean returns false when the key is missing.
 */
public class ImageEditionActivity extends Activity {

	private final String TAG = "ImageEditionActivity";
	private PhysicalProgress physicalProgress;
	private PhysicalProgress physicalProgressOriginal;
	private User user;
	private View preview;
	private TextView progressText;
	private Button descriptionButton, camButton, fileButton, saveButton;
	private ProgressDialog savingDialog;
	/**
	 * pictureTaken means an image is shown, so the camera button retakes it; saved is set when
	 * SaveImage starts; backed is set by backYeah; isSaved is set after a successful save and
	 * blocks all later actions.
	 */
	private boolean pictureTaken, modify, saved, isSetCameraOrientation,
			backed, isModified, imageChanged;
	/**
	 * index is the photo's position, 0 to 3. rotation is the last display orientation from
	 * setCameraDisplayOrientation, and GetImage reuses it to turn the JPEG upright.
	 */
	private int index, rotation;
	private Geolocation geo;
	private ConfirmationDialog dialogBack;
	private AutoFocus mAutofocusCrosshair;
	private Animation mAutofocusAnimation;
	private OrientationEventListener myOrientationEventListener;
	/**
	 * An empty array means there is no image yet. onResume and the orientation listener test its
	 * length.
	 */
	private byte[] photoBytes;
	private String fileName;
	private RelativeLayout mainLayout;
	/**
	 * picture is the working copy. pictureReal is a clone set only when the row comes from the
	 * committed table, and pictureAux is the snapshot taken at load, used to detect edits.
	 */
	private Picture picture, pictureReal;
	private Picture pictureAux;
	/**
	 * RESULT_LOAD_IMAGE is the request code for the gallery picker; ROUNDED_IMAGE is passed
	 * through to getRoundedImageFromPath.
	 */
	private final int RESULT_LOAD_IMAGE = 1, ROUNDED_IMAGE = 0;
	private boolean isSaved;
	private Tools tools;
	private TablePictures tPictures;
	private TablePicturesAux tPicturesAux;
	private TablePhysicalProgress tPhysicalProgress;
	private TableGeolocationsAux tGeolocationsAux;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tools = new Tools(this);
		tools.Log("V", TAG, "onCreate", "Created");
		setContentView(R.layout.activity_image_edition);
		this.user = (User) getIntent().getExtras().getSerializable("user");
		this.tPictures = new TablePictures(user);
		this.tPicturesAux = new TablePicturesAux(user);
		this.tPhysicalProgress = new TablePhysicalProgress(user);
		this.tGeolocationsAux = new TableGeolocationsAux(user);
		this.physicalProgress = (PhysicalProgress) getIntent().getExtras()
				.getSerializable("physical_progress");
		this.physicalProgressOriginal = (PhysicalProgress) getIntent()
				.getExtras().getSerializable("physical_progress_original");
		this.modify = getIntent().getExtras().getBoolean("modify");
		this.index = getIntent().getExtras().getInt("index");
		this.photoBytes = new byte[0];
		this.isSaved = false;
		// backError opens PhysicalProgressActivity, but onCreate does not return, so the rest of
		// the setup still runs.
		if (!tools.canWriteEx()) {
			backError(new RuntimeException());
		}
		DataBase dataBase = new DataBase(user, this, null, 1);
		// Uncommitted aux rows come before committed ones. An empty result makes get(0) throw
		// IndexOutOfBoundsException, which stands for "not found" here.
		try {
			picture = (Picture) dataBase
					.getRows(
							null,
							tPicturesAux,
							tPicturesAux.getColumnIdPhysicalProgress() + "="
									+ physicalProgress.getId() + " AND "
									+ tPicturesAux.getColumnIndex() + "="
									+ index, 1, "").get(0);
		} catch (IndexOutOfBoundsException e) {
			try {
				picture = (Picture) dataBase.getRows(null, tPictures,
						tPictures.getColumnIdPhysicalProgress() + "="
								+ physicalProgress.getId() + " AND "
								+ tPictures.getColumnIndex() + "=" + index, 1,
						"").get(0);
				// This is the only place pictureReal is set. It marks that the image file is under
				// the real images path, which modify loading, onBackPressed and LoadImage all
				// check.
				pictureReal = picture.getClone();
			} catch (IndexOutOfBoundsException e1) {
				// Fallback: a blank picture for this index with empty code and description. Later
				// code reads the empty code as "no image yet".
				picture = new Picture(index, physicalProgress.getId(), index,
						"", "");
			}
		}
		// Loaded by picture id. If no row matches, geo stays null and saveTemp builds a new one.
		try {
			geo = (Geolocation) dataBase.getRows(null, tGeolocationsAux,
					tGeolocationsAux.getColumnIdPicture() + "="
							+ picture.getId(), 1, "").get(0);
		} catch (IndexOutOfBoundsException e) {
			try {
				geo = (Geolocation) dataBase.getRows(null, tGeolocationsAux,
						tGeolocationsAux.getColumnIdPicture() + "="
								+ picture.getId(), 1, "").get(0);
			} catch (IndexOutOfBoundsException e1) {
				geo = null;
			}
		}
		this.isModified = false;
		// Snapshot taken before any edits, so onBackPressed and SaveImage can compare against it.
		pictureAux = picture.getClone();
		if (modify) {
			pictureTaken = true;
			try {
				// A picture not yet committed (from the aux table) has its file in the temp path.
				photoBytes = tools.getBytesFromFile(pictureReal == null
						? tools.getTempImagesPath() : tools.getRealImagesPath(),
						pictureAux.getCode());
			} catch (CantWriteException e) {
				e.printStackTrace();
			}
		} else if (physicalProgressOriginal.getReadOnly() == 0
				&& physicalProgressOriginal.getId() == 0
				&& picture.getCode().isEmpty() && index > 0) {
			String message = getResources().getString(R.string.image) + " "
					+ index + " " + getResources().getString(R.string.of) + " "
					+ 4 + " "
					+ getResources().getString(R.string.saved_correctly);
			this.tools.toastJabi(this, message, Toast.LENGTH_LONG,
					Gravity.BOTTOM, 0);
		}
		dataBase.close();
		// The progress id is passed as 0L, so new files are named only by public work and index;
		// LoadImage uses the real id when it looks for committed files.
		this.fileName = this.tools.getFileName(
				physicalProgressOriginal.getIdPublicWork(), 0L, index);
		// pictureTaken is cleared here even after the modify branch; LoadImage sets it again when
		// it finds a drawable.
		this.pictureTaken = false;
		saved = false;
		backed = false;
		imageChanged = false;
		setViews();
		setDefaultValues();
	}

	private void setViews() {
		// getPreview() casts preview to Preview, so it is only safe to call in branches where
		// getReadOnly() == 0.
		if (physicalProgressOriginal.getReadOnly() == 0) {
			preview = new Preview(this, this.tools);
		} else {
			LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			preview = new RelativeLayout(this);
			preview.setLayoutParams(params);
		}
		progressText = (TextView) findViewById(R.id.counter);
		descriptionButton = (Button) findViewById(R.id.descriptionButton);
		camButton = (Button) findViewById(R.id.btnCam);
		fileButton = (Button) findViewById(R.id.btnFile);
		saveButton = (Button) findViewById(R.id.saveButton);
	}

	private void setDefaultValues() {
		FrameLayout frame = (FrameLayout) findViewById(R.id.preview);
		frame.addView(preview);
		if (this.modify) {
			progressText.setText(getResources().getString(
					R.string.image_edition));
		} else {
			// Counts from one: index 0 shows "1 / 4".
			progressText.setText(String.valueOf(this.index + 1)
					+ " / "
					+ String.valueOf(4));
		}
		// Read-only mode replaces the counter text and hides every button except description,
		// which is centred.
		if (physicalProgressOriginal.getReadOnly() > 0) {
			progressText.setText(getResources().getString(R.string.view));
			camButton.setEnabled(false);
			camButton.setVisibility(View.GONE);
			fileButton.setEnabled(false);
			fileButton.setVisibility(View.GONE);
			saveButton.setEnabled(false);
			saveButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionButton
					.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			descriptionButton.setLayoutParams(params);
		}
		new LoadImage().execute();
	}

	/*
	 * Guarda la foto y la descripcion. Inicia una nueva activity
	 */
	public void saveImage(View v) {
		this.tools.vibrate(50);
		// Ignores the tap while a dialog is already running or once the photo is saved, so a
		// double tap cannot start two SaveImage tasks.
		boolean procced = true;
		if (this.savingDialog != null && this.savingDialog.isShowing()) {
			procced = false;
		}
		if (isSaved) {
			procced = false;
		}
		if (procced) {
			// pictureTaken is true after a capture, a gallery pick, or when LoadImage found an
			// existing image.
			if (pictureTaken) {
				savingDialog = new ProgressDialog(ImageEditionActivity.this,
						getResources().getString(R.string.saving),
						R.drawable.animation_generic, false);
				savingDialog.show();
				new SaveImage().execute();
			} else {
				showMessageRequired();
			}
		}
	}

	/*
	 * Guarda la imagen y su geolocalizacion en las tablas auxiliares.
	 */
	private boolean saveTemp() {
		DataBase dataBase = new DataBase(user, this, null, 1);
		SQLiteDatabase db = dataBase.getWritableDatabase();
		// Both inserts share one transaction, so the picture and geolocation rows are committed
		// together at setTransactionSuccessful.
		db.beginTransaction();
		// The where clause matches this progress and index, the same key onCreate uses for its aux
		// lookup.
		long id = dataBase.insert(tPicturesAux, db,
				tPicturesAux.getContentValues(picture, false), true,
				tPicturesAux.getColumnIdPhysicalProgress() + "="
						+ physicalProgress.getId() + " AND "
						+ tPicturesAux.getColumnIndex() + "="
						+ picture.getIndex());
		// If getCurrentLocation() returns null, the NullPointerException is caught and geo keeps
		// its earlier value: the loaded row or null.
		try {
			geo = new Geolocation(index, physicalProgress.getIdPublicWork(),
					picture.getIndex(), this.tools.getCurrentLocation().latitude,
					this.tools.getCurrentLocation().longitude, "");
		} catch (NullPointerException e) {
		}
		// With no location and no stored row, coordinates default to 0.0, 0.0.
		if (geo == null) {
			geo = new Geolocation(0L, physicalProgress.getIdPublicWork(),
					picture.getIndex(), 0.0, 0.0, "");
		}
		if (geo != null) {
			// The geolocation row is keyed by the picture's index, and its insert uses the same
			// column in its where clause.
			geo.setIdPicture(picture.getIndex());
			id = dataBase
					.insert(tGeolocationsAux, db,
							tGeolocationsAux.getContentValues(geo, false), true,
							tGeolocationsAux.getColumnIdPicture() + "="
									+ picture.getIndex());
			tools.Log("D", TAG, "saveTemp", "ID: " + id + " | GEO: "
					+ geo.toString());
		}
		tools.Log("I", TAG, "saveTemp", "Registry saved correctly");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		dataBase.close();
		// Every path through this method returns true.
		return true;
	}

	/*
	 * Sirve para volver a tomar una foto
	 */
	public void newImage(View v) {
		// The button toggles. If no image is shown it captures one; if an image is shown it
		// discards it and restarts the live preview.
		if (!isSaved) {
			imageChanged = true;
			try {
				isModified = true;
				if (getPreview().getCamera() != null) {
					getPreview().setBackground(null);
					if (pictureTaken) {
						pictureTaken = false;
					} else {
						pictureTaken = true;
					}
					// For example, pictureTaken true becomes false here, so the code is cleared,
					// the preview restarts and photoBytes is emptied.
					if (!pictureTaken) {
						picture.setCode("");
						getPreview().getCamera().startPreview();
						photoBytes = new byte[0];
					} else {
						// GetImage.onPostExecute dismisses this dialog once the bytes are ready.
						this.savingDialog = new ProgressDialog(
								ImageEditionActivity.this, getResources()
										.getString(R.string.proccessing_image),
								R.drawable.animation_generic, false);
						this.savingDialog.show();
						// The raw callback does nothing; the JPEG arrives in jpegCallback, which
						// starts GetImage.
						getPreview().getCamera().takePicture(null, rawCallback,
								jpegCallback);
						tools.playSound(R.raw.shutter_sound);
					}
				}
			} catch (RuntimeException e) {
				backError(e);
			}
		}
	}

	/*
	 * Con este metodo se presenta el combo para escoger una imagen desde el
	 * FileSystem
	 */
	public void fileImage(View v) {
		if (!isSaved) {
			// The pick comes back to onActivityResult under RESULT_LOAD_IMAGE.
			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i,
					getResources().getString(R.string.get_image_from)),
					RESULT_LOAD_IMAGE);
		}
	}

	/*
	 * Recibe la imagen escogida en fileImage como la foto de este indice
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
			try {
				// The gallery image is re-encoded as PNG without rotation. PNG is lossless, so the
				// quality value 100 has no effect.
				Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(data.getData()));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				// onResume, which follows, shows photoBytes as the preview's background.
				photoBytes = out.toByteArray();
				pictureTaken = true;
				imageChanged = true;
				isModified = true;
			} catch (IOException e) {
				tools.Log("E", TAG, "onActivityResult", e.getMessage());
			}
		}
	}

	/**
	 * The order matters: accept (backListener) first, then cancel (backCancelListener), as
	 * ConfirmationDialog receives them.
	 */
	private ArrayList<OnClickListener> getAcceptAndCancelButtons() {
		return new ArrayList<OnClickListener>() {
			private static final long serialVersionUID = 1L;

			{
				add(backListener);
				add(backCancelListener);
			}
		};
	}

	private void showMessageRequired() {
		this.tools.toastJabi(this, getResources()
				.getString(R.string.required_picture), Toast.LENGTH_SHORT,
				Gravity.BOTTOM, 1);
	}

	/**
	 * Works out the preview rotation from the camera's sensor orientation and the display
	 * rotation. Back-facing, sensor 90: ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and
	 * ROTATION_90 gives 0.
	 */
	private void setCameraDisplayOrientation() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		int rot = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rot) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			// Front-facing example: sensor 270 at ROTATION_0 gives 270, then (360 - 270) % 360 =
			// 90.
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		rotation = result;
		getPreview().getCamera().setDisplayOrientation(result);
		// Stops the orientation listener from recomputing until onResume clears the flag.
		isSetCameraOrientation = true;
	}

	/**
	 * Decodes the camera JPEG, rotates it by rotation and re-encodes it as PNG off the UI thread.
	 */
	private class GetImage extends AsyncTask<byte[], Void, byte[]> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected byte[] doInBackground(byte[]... params) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(params[0], 0,
					params[0].length);
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The bitmap is recycled only after compress has written every byte to out.
			bitmap.recycle();
			return out.toByteArray();
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (savingDialog != null && savingDialog.isShowing()) {
				savingDialog.dismiss();
			}
			// An empty result calls newImage(null). With pictureTaken true, that toggles it back
			// to false and restarts the preview for another try.
			if (result.length > 0) {
				photoBytes = result;
			} else {
				newImage(null);
				tools.toastJabi(getApplicationContext(),
						getResources().getString(R.string.photo_problem),
						Toast.LENGTH_LONG, Gravity.BOTTOM,
						2);
			}
		}
	}

	private void unregisterListeners() {
		// Only editable mode registered these listeners, so only editable mode clears them.
		if (physicalProgressOriginal.getReadOnly() == 0) {
			try {
				if (getPreview().getCamera() != null) {
					mAutofocusAnimation.setAnimationListener(null);
					FrameLayout frame = (FrameLayout) findViewById(R.id.preview);
					frame.setOnClickListener(null);
				}
			} catch (RuntimeException e) {
				backError(e);
			}
		}
	}

	private void registerListeners() {
		if (physicalProgressOriginal.getReadOnly() == 0) {
			FrameLayout frame = (FrameLayout) findViewById(R.id.preview);
			frame.setOnClickListener(focusPictureListener);
			mAutofocusAnimation = AnimationUtils
					.loadAnimation(this, R.anim.autofocus);
			mAutofocusCrosshair = (AutoFocus) findViewById(R.id.autofocus);
			mAutofocusAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAutofocusCrosshair.clear();
				}
			});
		}
	}

	private Preview getPreview() {
		return (Preview) preview;
	}

	@Override
	protected void onStop() {
		// The dialog is dismissed before the activity stops so its window does not outlive the
		// activity.
		if (this.savingDialog != null && this.savingDialog.isShowing()) {
			this.savingDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myOrientationEventListener != null) {
			myOrientationEventListener.disable();
			myOrientationEventListener = null;
		}
		if (dialogBack != null && dialogBack.isShowing()) {
			dialogBack.dismiss();
		}
		// Skipped after backYeah or once saving has begun; backYeah and a successful save release
		// the camera themselves.
		if (physicalProgressOriginal.getReadOnly() == 0 && !saved && !backed) {
			try {
				if (getPreview().getCamera() != null) {
					getPreview().getCamera().stopPreview();
				}
			} catch (RuntimeException e) {
				backError(e);
			}
		}
		unregisterListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so the orientation is worked out again after every resume.
		isSetCameraOrientation = false;
		if (physicalProgressOriginal.getReadOnly() == 0) {
			// The live preview restarts only when no captured or loaded image is on screen.
			if (!pictureTaken) {
				try {
					if (getPreview().getCamera() != null) {
						getPreview().getCamera().startPreview();
						setCameraDisplayOrientation();
					}
				} catch (RuntimeException e) {
					backError(e);
				}
			}
			if (myOrientationEventListener == null) {
				myOrientationEventListener = new OrientationEventListener(
						this, SensorManager.SENSOR_DELAY_NORMAL) {
					@Override
					public void onOrientationChanged(int orientation) {
						// Recomputes only while no orientation has been set, no image is held and
						// the activity is not leaving.
						if (!isSetCameraOrientation) {
							try {
								if (getPreview().getCamera() == null) {
									return;
								}
								if (!saved && !backed && photoBytes.length == 0) {
									if (getPreview().getCamera() != null) {
										setCameraDisplayOrientation();
									}
								}
							} catch (RuntimeException e) {
								backError(e);
							}
						}
					}
				};
			}
			if (myOrientationEventListener.canDetectOrientation()) {
				myOrientationEventListener.enable();
			}
		}
		// Restores the image as the background, for example after a gallery pick or a return from
		// another activity.
		if (this.photoBytes.length > 0) {
			if (physicalProgressOriginal.getReadOnly() == 0) {
				getPreview().setBackground(
						tools.getDrawableFromByteArray(this.photoBytes));
			} else {
				preview.setBackground(tools
						.getDrawableFromByteArray(this.photoBytes));
			}
		}
		registerListeners();
	}

	/**
	 * Camera.autoFocus needs a callback; this one does nothing with the result.
	 */
	private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}
	}

	public void back(View v) {
		this.tools.vibrate(50);
		onBackPressed();
	}

	/**
	 * Releases the camera, then goes to the previous index, or, from index 0 or in modify mode,
	 * back to PhysicalProgressActivity.
	 */
	private void backYeah() {
		backed = true;
		try {
			if (getPreview().getCamera() != null) {
				getPreview().getCamera().release();
			}
		} catch (RuntimeException e) {
			backError(e);
		}
		if (index > 0 && !modify) {
			Intent intent = new Intent(this, ImageEditionActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("physical_progress", physicalProgress);
			bundle.putSerializable("physical_progress_original",
					physicalProgressOriginal);
			// Predecrement: from index 2 this opens index 1. No "modify" extra is added, so that
			// screen reads it as false.
			bundle.putInt("index", --index);
			intent.putExtras(bundle);
			tools.startActivity(intent, false);
		} else {
			if (!modify) {
				// Leaving a new sequence from its first index calls delete on both aux tables and
				// deleteDirectory on the temp images path.
				DataBase dataBase = new DataBase(user, this, null, 1);
				dataBase.delete(tPicturesAux, null, "");
				dataBase.delete(tGeolocationsAux, null, "");
				dataBase.close();
				try {
					tools.deleteDirectory(
							new File(this.tools.getTempImagesPath()), false, "");
				} catch (CantWriteException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(this, PhysicalProgressActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("physical_progress", physicalProgress);
			bundle.putSerializable("physical_progress_original",
					physicalProgressOriginal);
			intent.putExtras(bundle);
			tools.startActivity(intent, false);
		}
	}

	@Override
	public void onBackPressed() {
		this.tools.vibrate(50);
		if (!isSaved) {
			System.gc();
			// An open description panel is closed first, and its text is copied into picture,
			// before any leave logic runs.
			View view = getViewForResource(R.layout.edit_text_description);
			if (view == null) {
				if (pictureAux.isEquivalent(picture) && !isModified) {
					// Even with no edits, leaving index 0 of a new sequence with staged code or
					// description asks for confirmation, because backYeah then runs its delete
					// calls.
					if (index == 0 && !modify && pictureReal == null
							&& (!pictureAux.getCode().isEmpty() || !pictureAux
									.getDescription().isEmpty())) {
						dialogBack = new ConfirmationDialog(
								ImageEditionActivity.this,
								getResources().getString(
										R.string.confirm_image_cancel),
								getAcceptAndCancelButtons());
						dialogBack.show();
					} else {
						backYeah();
					}
				} else {
					dialogBack = new ConfirmationDialog(
							ImageEditionActivity.this, getResources()
									.getString(R.string.confirm_image_cancel),
							getAcceptAndCancelButtons());
					dialogBack.show();
				}
			} else {
				showHiddeView(R.layout.edit_text_description, false);
			}
		}
	}

	private void backError(RuntimeException e) {
		System.gc();
		// Only editable mode reacts; in read-only mode the error is ignored.
		if (physicalProgressOriginal.getReadOnly() == 0) {
			tools.Log("E", TAG, "backError", e.getMessage());
			this.tools.toastJabi(this,
					getResources().getString(R.string.error_camera),
					Toast.LENGTH_LONG, Gravity.BOTTOM, 2);
			Intent intent = new Intent(this, PhysicalProgressActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("physical_progress", physicalProgress);
			bundle.putSerializable("physical_progress_original",
					physicalProgressOriginal);
			intent.putExtras(bundle);
			tools.startActivity(intent, false);
		}
	}

	private OnClickListener focusPictureListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isSaved) {
				try {
					// Tapping focuses only while the live preview runs; the crosshair animation's
					// end listener clears it.
					if (!pictureTaken) {
						mAutofocusCrosshair.showStart();
						mAutofocusCrosshair.startAnimation(mAutofocusAnimation);
						AutoFocusCallBackImpl autoFocusCallBack = new AutoFocusCallBackImpl();
						try {
							if (getPreview().getCamera() != null) {
								getPreview().getCamera()
										.autoFocus(autoFocusCallBack);
							}
						} catch (RuntimeException e) {
							backError(e);
						}
					}
				} catch (RuntimeException e) {
					tools.Log("E", TAG, "focusPictureListener", e.getMessage());
				}
			}
		}
	};

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Hands the JPEG to GetImage so decoding and rotation stay off the camera callback.
			new GetImage().execute(data);
		}
	};

	public void showText(View v) {
		this.tools.vibrate(50);
		if (!isSaved) {
			showHiddeView(R.layout.edit_text_description, true);
		}
	}

	public void hideText(View v) {
		this.tools.vibrate(50);
		if (!isSaved) {
			showHiddeView(R.layout.edit_text_description, false);
		}
	}

	/**
	 * Inflated views get the layout resource as their id, so getViewForResource can find them with
	 * findViewById. It returns the view only when a new one is added, otherwise null.
	 */
	private View showHiddeView(int layoutResource, boolean show) {
		System.gc();
		if (mainLayout == null) {
			mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		}
		if (show) {
			if (getViewForResource(layoutResource) == null) {
				View view = getLayoutInflater().inflate(layoutResource, null);
				view.setId(layoutResource);
				setListenersForView(view, layoutResource);
				if (layoutResource == R.layout.edit_text_description) {
					((EditText) view.findViewById(R.id.editTextDescription))
							.setText(picture.getDescription());
					if (physicalProgressOriginal.getReadOnly() > 0) {
						((EditText) view.findViewById(R.id.editTextDescription))
								.setEnabled(false);
						((Button) view.findViewById(R.id.btnSaveDescription))
								.setText(getResources().getString(
										R.string.close));
					}
				}
				mainLayout.addView(view,
						getLayoutParamsForResource(layoutResource));
				return view;
			}
		} else {
			// Hiding the description panel copies the EditText's text into picture, which is how
			// description edits reach SaveImage.
			View view = getViewForResource(layoutResource);
			if (view != null) {
				if (layoutResource == R.layout.edit_text_description) {
					try {
						picture.setDescription(((EditText) view
								.findViewById(R.id.editTextDescription))
								.getText().toString());
					} catch (NullPointerException e) {
						// If the EditText is missing, the description becomes empty.
						picture.setDescription("");
					}
				}
				mainLayout.removeView(view);
			}
		}
		return null;
	}

	private LayoutParams getLayoutParamsForResource(int layoutResource) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		if (layoutResource == R.layout.edit_text_description) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
		}
		return params;
	}

	private void setListenersForView(final View view, int layoutResource) {
		if (layoutResource == R.layout.edit_text_description) {
			((Button) view.findViewById(R.id.btnSaveDescription))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							tools.vibrate(50);
							// In read-only mode the button shows "close" and only hides the panel.
							if (physicalProgressOriginal.getReadOnly() > 0) {
								showHiddeView(R.layout.edit_text_description,
										false);
							} else {
								EditText edtTxtFooter = (EditText) view
										.findViewById(R.id.editTextDescription);
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										v.getWindowToken(), 0);
								showHiddeView(R.layout.edit_text_description,
										false);
								// The confirmation toast appears only when the text has something
								// besides whitespace.
								if (edtTxtFooter.getText() != null
										&& !edtTxtFooter.getText().toString()
												.trim().isEmpty()) {
									tools.toastJabi(
											ImageEditionActivity.this,
											getResources()
													.getString(
															R.string.saved_image_footer),
											Toast.LENGTH_SHORT, Gravity.BOTTOM,
											0);
								}
							}
						}
					});
		}
	}

	private View getViewForResource(int layoutResource) {
		return findViewById(layoutResource);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops and releases the camera, then calls setCameraNull() so later getCamera() checks
		// see null.
		if (physicalProgressOriginal.getReadOnly() == 0
				&& getPreview().getCamera() != null) {
			getPreview().getCamera().stopPreview();
			getPreview().getCamera().release();
			getPreview().setCameraNull();
		}
		dialogBack = null;
		savingDialog = null;
		preview = null;
		physicalProgress = null;
		physicalProgressOriginal = null;
		picture = null;
		pictureAux = null;
		pictureReal = null;
		user = null;
		photoBytes = null;
		progressText = null;
		descriptionButton = null;
		camButton = null;
		fileButton = null;
		saveButton = null;
		geo = null;
		mAutofocusCrosshair = null;
		mAutofocusAnimation = null;
		fileName = null;
		mainLayout = null;
		tools = null;
		tPictures = null;
		tPicturesAux = null;
		tPhysicalProgress = null;
		tGeolocationsAux = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isSaved) {
				backYeah();
			}
		}
	};

	private OnClickListener backCancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isSaved && dialogBack != null && dialogBack.isShowing()) {
				dialogBack.dismiss();
			}
		}
	};

	private class SaveImage extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step. It closes the description panel,
			// so the latest text is in picture, and sets the code to fileName.
			showHiddeView(R.layout.edit_text_description, false);
			picture.setCode(fileName);
			picture.setIdPhysicalProgress(physicalProgress.getId());
			saved = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Writes only when something changed. If only the description was edited, saveTemp
			// runs but no file is written.
			if (imageChanged
					|| !picture.getDescription().equals(
							pictureAux.getDescription())) {
				if (!saveTemp()) {
					return false;
				}
				if (imageChanged) {
					try {
						// New image bytes always go to the temp path; LoadImage and backYeah also
						// work with files there.
						if (!tools.writeFileFromByteArray(photoBytes,
								tools.getTempImagesPath(), fileName)) {
							tools.Log("E", TAG, "doInBackground",
									"Image not saved");
							return false;
						}
					} catch (CantWriteException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			if (isCancelled()) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				unregisterListeners();
				isSaved = true;
			}
			// Advances while index < 3 in a new sequence. For example, saving index 2 opens index
			// 3, and saving index 3 returns to PhysicalProgressActivity.
			if (result && index < 3
					&& !modify) {
				try {
					if (getPreview().getCamera() != null) {
						getPreview().getCamera().release();
					}
				} catch (RuntimeException e) {
					backError(e);
				}
				Intent intent = new Intent(ImageEditionActivity.this,
						ImageEditionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", user);
				bundle.putSerializable("physical_progress", physicalProgress);
				bundle.putSerializable("physical_progress_original",
						physicalProgressOriginal);
				bundle.putBoolean("pics_modified", true);
				// Preincrement: the new activity receives the next index.
				bundle.putInt("index", ++index);
				intent.putExtras(bundle);
				tools.startActivity(intent, true);
			} else if (result) {
				try {
					if (getPreview().getCamera() != null) {
						getPreview().getCamera().release();
					}
				} catch (RuntimeException e) {
					backError(e);
				}
				Intent intent = new Intent(ImageEditionActivity.this,
						PhysicalProgressActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", user);
				bundle.putSerializable("physical_progress", physicalProgress);
				bundle.putSerializable("physical_progress_original",
						physicalProgressOriginal);
				bundle.putBoolean("pics_modified", true);
				intent.putExtras(bundle);
				tools.startActivity(intent, false);
			} else {
				// On failure isSaved stays false, so the buttons still respond.
				tools.toastJabi(getApplicationContext(),
						getResources().getString(R.string.photo_problem_save),
						Toast.LENGTH_LONG, Gravity.BOTTOM, 2);
			}
		}
	}

	/**
	 * Looks in the temp path first. For a picture that has an id, it then tries the real path: by
	 * fileName in a new sequence, or by the name built from the real progress id in modify mode.
	 */
	private class LoadImage extends AsyncTask<Void, Void, Drawable> {

		@Override
		protected void onPreExecute() {
			savingDialog = new ProgressDialog(ImageEditionActivity.this,
					getResources().getString(R.string.loading_images),
					R.drawable.animation_generic, false);
			savingDialog.show();
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			try {
				Drawable drawable = tools.getRoundedImageFromPath(
						tools.getTempImagesPath(), fileName, ROUNDED_IMAGE);
				if (picture.getId() > 0) {
					if (!modify) {
						if (drawable == null) {
							drawable = tools.getRoundedImageFromPath(
									tools.getRealImagesPath(), fileName,
									ROUNDED_IMAGE);
						}
					} else {
						if (drawable == null) {
							drawable = tools.getRoundedImageFromPath(
									tools.getRealImagesPath(),
									tools.getFileName(physicalProgressOriginal
											.getIdPublicWork(),
											physicalProgressOriginal.getId(),
											index), ROUNDED_IMAGE);
						}
					}
				}
				if (pictureReal != null) {
					// A committed picture's file is copied from the real path to the temp path
					// under its 0L-id name, the same naming fileName uses.
					tools.copyFilesWithPaths(
							tools.getRealImagesPath(),
							tools.getFileName(
									physicalProgress.getIdPublicWork(),
									pictureReal.getIdPhysicalProgress(),
									pictureReal.getIndex()),
							tools.getTempImagesPath(),
							tools.getFileName(
									physicalProgress.getIdPublicWork(), 0L,
									pictureReal.getIndex()));
				}
				return drawable;
			} catch (CantWriteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (savingDialog != null && savingDialog.isShowing()) {
				try {
					savingDialog.dismiss();
				} catch (IllegalArgumentException e) {
					tools.Log("E", TAG, "onPostExecute", e.getMessage());
				}
			}
			if (result != null) {
				preview.setBackground(result);
				// A found image counts as taken, so it can be saved without a new capture.
				pictureTaken = true;
			}
			if ((modify || physicalProgressOriginal.getReadOnly() > 0)
					&& result == null) {
				// In modify or read-only mode with no image found, a placeholder drawable is shown
				// instead.
				preview.setBackgroundResource(R.drawable.blank_example);
			}
		}
	}
}
