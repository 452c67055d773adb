/*
 * Uploads queued pictures to the server one at a time: each task sends the head of its list, then
 * starts a new task on the rest. The constructor looks up the external id of the physical progress
 * that owns the first picture. doInBackground reads the image file, base64-encodes it, posts it
 * form-encoded and, on code 0, deletes the picture's local synchronization rows. onPostExecute
 * either chains the next task or closes the shared progress dialog. The dialog and the original
 * fullPicsSize are passed down the chain so the progress keeps counting.
 */
package com.elnorel.webservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.User;
import com.elnorel.pojos.services.WSResponse;
import com.elnorel.pojos.services.WSSynchronization;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SendImage extends AsyncTask<Void, Integer, WSResponse> {

	private final String TAG = "SendImage";
	/**
	 * Used as both the connect and the read timeout, in milliseconds.
	 */
	private final int TIMEOUT = 5000;

	private Context context;
	private ProgressDialog dialog;
	private User user;
	private Tools tools;
	/**
	 * Holds its own copy of the queue, so removing the head in onPostExecute leaves the caller's
	 * list unchanged. Index 0 is the picture this task sends.
	 */
	private ArrayList<WSSynchronization.PictureToSync> picturesToSync;
	private int fullPicsSize;
	/**
	 * Sent to the server in the idPicture field in place of the local picture id.
	 */
	private long idExternalPhysicalProgress;

	/**
	 * The list must be non-empty, and the picture row and its physical progress row must exist;
	 * otherwise one of the get(0) calls throws.
	 */
	public SendImage(Context context, ProgressDialog dialog, User user,
			ArrayList<WSSynchronization.PictureToSync> picturesToSync,
			int fullPicsSize) {
		this.tools = new Tools(context);
		this.tools.Log("V", TAG, "SendImage", "Created");
		this.context = context;
		this.dialog = dialog;
		this.user = user;
		this.picturesToSync = new ArrayList<WSSynchronization.PictureToSync>();
		this.picturesToSync.addAll(picturesToSync);
		this.fullPicsSize = fullPicsSize;
		// Se necesita el id_external del physical_progress para saber el id
		// "real" de las imagenes en el server
		DataBase dataBase = new DataBase(user, context, null, 1);
		SQLiteDatabase db = dataBase.getReadableDatabase();
		TablePictures tPictures = new TablePictures(user);
		TablePhysicalProgress tPProgress = new TablePhysicalProgress(user);
		ArrayList<Object> idsPp = dataBase.getRows(db, tPictures, "_id="
				+ picturesToSync.get(0).getIdPicture(), 1, "");
		ArrayList<Object> externaIds = dataBase.getRows(db, tPProgress,
				"_id="
						+ ((Picture) idsPp.get(0)).getIdPhysicalProgress(), 1,
				"");
		db.close();
		dataBase.close();
		this.idExternalPhysicalProgress = ((PhysicalProgress) externaIds.get(0))
				.getIdExternal();
	}

	@Override
	protected void onPreExecute() {
		this.tools.Log("V", this.TAG, "onPreExecute", "started");
	}

	@Override
	protected WSResponse doInBackground(Void... params) {
		this.tools.Log("V", this.TAG, "doInBackground", "started");
		// Code 0 stays in place when no picture row is found, so the sync rows are still deleted in
		// that case.
		WSResponse wsResponse = new WSResponse(0, "Ok", "");
		WSSynchronization wsSync = new WSSynchronization();
		// PictureToSync is an inner class, so it needs the enclosing wsSync instance.
		WSSynchronization.PictureToSync picToSync = wsSync.new PictureToSync();
		picToSync.setCode(picturesToSync.get(0).getCode());
		picToSync.setIdPicture(picturesToSync.get(0).getIdPicture());
		picToSync.setIdPublicWork(picturesToSync.get(0).getIdPublicWork());
		picToSync.setIndex(picturesToSync.get(0).getIndex());
		picToSync.setLatitude(picturesToSync.get(0).getLatitude());
		picToSync.setLongitude(picturesToSync.get(0).getLongitude());
		picToSync.setObservations(picturesToSync.get(0).getObservations());
		// Obtenemos la ruta de la img
		DataBase dataBase = new DataBase(user, context, null, 1);
		TablePictures tPictures = new TablePictures(user);
		ArrayList<Object> arrPic = dataBase.getRows(null, tPictures, "_id="
				+ picToSync.getIdPicture(), 1, "");
		dataBase.close();
		// Keeps the local id because idPicture is overwritten with the external id before sending.
		// It is restored before the local rows are deleted.
		long realId = picToSync.getIdPicture();
		// Si existe, obtenemos el byte arr y se codifica a b64
		try {
			if (!arrPic.isEmpty()) {
				byte[] arrBytes = this.tools
						.getBytesFromFile(this.tools.getRealImagesPath(),
								((Picture) arrPic.get(0)).getCode());
				if (arrBytes != null) {
					picToSync.setCode(this.tools.getBase64FromBytes(arrBytes));
					// The server receives the stored index plus one; for example, a stored 0 is
					// sent as 1.
					picToSync.setIndex(((Picture) arrPic.get(0)).getIndex()
							+ 1);
					picToSync.setIdPicture(this.idExternalPhysicalProgress);
					this.tools.Log("I", this.TAG, "doInBackground",
							picToSync.toShortString());
					wsResponse = this.sendObject(picToSync);
				} else
					wsResponse = new WSResponse(1,
							"No se pudo encontrar la imagen",
							((Picture) arrPic.get(0)).getCode());
			}
		} catch (Tools.CantWriteException e) {
			e.printStackTrace();
			// A non-zero code skips the local delete and makes onPostExecute stop the chain.
			wsResponse = new WSResponse(1, "No se pudo encontrar la imagen", null);
		}
		/*
		 * Si todo salio bien, se eliminan localmente los registros de
		 * sincronizacion de la imagen
		 */
		if (wsResponse.getCode() == 0) {
			int remaining = this.fullPicsSize - this.picturesToSync.size();
			// Progress goes from 60 up in equal steps. For example, with fullPicsSize 4 the list
			// sizes 4, 3, 2 and 1 give remaining 0, 1, 2 and 3, so the dialog shows 60, 70, 80 and
			// 90.
			int percentage = ((((remaining * 40) / fullPicsSize) + 60));
			// Since 40% is the rest...
			this.publishProgress(percentage);
			picToSync.setIdPicture(realId);
			TableSynchronizations tSynchronizations = new TableSynchronizations(
					user);
			// If no synchronization row matches the local picture id, the upload counts as failed
			// with code 2, and the chain stops.
			if (dataBase.delete(tSynchronizations, null, tSynchronizations
					.getColumnIdPicture()
					+ "=" + picToSync.getIdPicture()) < 1)
				wsResponse = new WSResponse(2,
						"No se actualizó la base de datos",
						picToSync.getIdPicture());
		}
		return wsResponse;
	}

	/**
	 * Runs on the UI thread, so the dialog can be updated here.
	 */
	protected void onProgressUpdate(Integer... progress) {
		this.dialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(WSResponse response) {
		this.tools.Log("V", this.TAG, "onPostExecute", "started");
		if (response.getCode() == 0) {
			picturesToSync.remove(0);
			if (picturesToSync.isEmpty()) {
				this.closeDialog();
				// Resets the activity's static selection before the refresh task reloads its
				// adapter. The context must be a PublicWorksActivity, or the cast throws.
				PublicWorksActivity.itemSelected = 0;
				((PublicWorksActivity) context).new FillAdapter()
						.execute();
				this.tools.toastJabi(context, this.tools.getRandomMessage(R.array.synced),
						Toast.LENGTH_SHORT, Gravity.BOTTOM, 0);
				// Tools is released only after its last use in this task.
				this.tools = null;
			} else {
				this.tools = null;
				// The next task gets the same dialog, the shortened list and the unchanged total,
				// and it creates its own Tools.
				new SendImage(context, dialog, user, picturesToSync,
						this.fullPicsSize).execute();
			}
		} else {
			// Any non-zero code, whether from the server or set locally, ends the chain. Pictures
			// still in the list are not sent.
			this.closeDialog();
			this.tools.toastJabi(context, response.getMessage(),
					Toast.LENGTH_SHORT, Gravity.BOTTOM, 2);
			this.tools = null;
		}
	}

	private void closeDialog() {
		// Releases the screen lock before the dialog is dismissed.
		this.tools.requestLockScreen(false);
		if (this.dialog != null && this.dialog.isShowing())
			this.dialog.dismiss();
	}

	private WSResponse sendObject(WSSynchronization.PictureToSync object) {
		String strToSync = this.getData(object);
		return this.synchronize(strToSync);
	}

	/**
	 * The body starts with '&'. The user id is appended without encoding, while the token and data
	 * values are URL-encoded.
	 */
	private String getData(WSSynchronization.PictureToSync object) {
		String data = "";
		try {
			data = "&" + URLEncoder.encode("idUser", "UTF-8") + "="
					+ user.getIdExternal();
			data += "&" + URLEncoder.encode("token", "UTF-8") + "="
					+ URLEncoder.encode(user.getToken(), "UTF-8");
			// The picture JSON is wrapped in braces after a space.
			data += "&" + URLEncoder.encode("data", "UTF-8") + "="
					+ URLEncoder.encode(" {" + object.jsonToSyncImage() + "}", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.tools.Log("E", this.TAG, "getData", e.getMessage());
		}
		return data;
	}

	private WSResponse synchronize(String data) {
		// If new URL or openConnection fails, the result keeps this no_network message. Once the
		// timeouts are set, the message becomes connection_timeout, so a failure while writing or
		// reading reports a timeout.
		WSResponse wsResponse = new WSResponse(1,
				context.getResources().getString(R.string.no_network), null);
		URL url;
		BufferedReader reader = null;
		this.tools.Log("I", this.TAG, "synchronize", "Send data: " + data);
		try {
			url = new URL(Values.SERVER + Values.APP + Values.ACTION_SYNC_IMAGE);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(this.TIMEOUT);
			conn.setReadTimeout(this.TIMEOUT);
			wsResponse.setMessage(context.getResources().getString(
					R.string.connection_timeout));
			OutputStreamWriter wr = new OutputStreamWriter(conn
					.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Response lines are joined with a space, so a multi-line JSON body still parses.
				sb.append(line + " ");
			}
			this.tools.Log("I", this.TAG, "synchronize",
					"Response: " + sb.toString());
			wsResponse = this.parseResponse(sb.toString());
		} catch (Exception e) {
			this.tools.Log("E", this.TAG, "synchronize", e.getMessage());
		} finally {
			try {
				// If the failure came before the reader was created, reader is null. The resulting
				// exception is caught and logged here.
				reader.close();
			} catch (Exception e) {
				this.tools.Log("E", this.TAG, "synchronize", e.getMessage());
			}
		}
		return wsResponse;
	}

	/**
	 * Expects a JSON object with code and message keys. A JSONException leaves code 1 with the
	 * no_network message. A non-numeric code throws NumberFormatException, which synchronize
	 * catches, so that call returns its connection_timeout response.
	 */
	private WSResponse parseResponse(String data) {
		WSResponse wsResponse = new WSResponse(1,
				context.getResources().getString(R.string.no_network), null);
		try {
			JSONObject jsonResponse = new JSONObject(data);
			wsResponse.setCode(Integer.parseInt(jsonResponse.get("code")
					.toString()));
			wsResponse.setMessage(jsonResponse.get("message").toString());
			this.tools.Log("I", this.TAG, "parseResponse", data);
		} catch (JSONException e) {
			this.tools.Log("E", this.TAG, "parseResponse", e.getMessage());
		}
		return wsResponse;
	}
}
