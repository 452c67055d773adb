/*
 * Downloads the pictures of a list of physical progresses one at a time. Each task fetches a
 * single picture, then starts a new task for the next one. A task posts the user id, token,
 * current progress id and a 1-based picture slot, then parses the JSON reply. It decodes the
 * Base64 image into a file and records it in the local pictures table. The progress index, picture
 * slot and problem flag pass from task to task through the constructor. The chain ends when every
 * progress is done, when the notification's downloading flag is cleared, or when the server
 * returns an error code.
 */
package com.elnorel.webservices;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.User;
import com.elnorel.pojos.services.WSResponse;
import com.elnorel.publicworks.MainActivity;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Notification;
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

public class GetImage extends AsyncTask<Void, Integer, WSResponse> {
	private final String TAG = "GetImage";
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout of each request.
	 */
	private final int TIMEOUT = 5000;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * index selects the entry of idsPhysicalProgresses being fetched. picIndx is the 0-based
	 * picture slot within it; onPostExecute steps it from 0 to 3, and the server's reply
	 * overwrites it.
	 */
	private Integer index, picIndx;
	private User user;
	private Tools tools;
	private Notification mNotification;
	/**
	 * Set when any picture in the chain fails to save. It is carried to the next task and reported
	 * with a toast once the last progress is done.
	 */
	private boolean gotProblem;
	private ArrayList<Long> idsPhysicalProgresses;

	public GetImage(Context context, Tools tools, ProgressDialog dialog,
			User user, int index, int picIndx,
			ArrayList<Long> idsPhysicalProgresses, boolean gotProblem,
			Notification mNotification) {
		tools.Log("V", TAG, this.TAG, "Created");
		this.gotProblem = gotProblem;
		this.context = context;
		this.dialog = dialog;
		this.user = user;
		this.tools = tools;
		this.index = index;
		this.picIndx = picIndx;
		// The ids are copied into a new list owned by this task, so each task in the chain has its
		// own copy.
		this.idsPhysicalProgresses = new ArrayList<Long>();
		this.idsPhysicalProgresses.addAll(idsPhysicalProgresses);
		this.mNotification = mNotification;
	}

	protected void onPreExecute() {
		tools.Log("V", TAG, "onPreExecute", "started");
	}

	protected WSResponse doInBackground(Void... params) {
		tools.Log("V", TAG, "doInBackground", "started");
		WSResponse wsResponse = synchronize(getData());
		// Integer division maps the progress position onto roughly 50..99. With 4 ids and index 1,
		// 50/4 = 12, plus 50 gives 62.
		publishProgress((index * 50)
				/ idsPhysicalProgresses.size() + 50);
		return wsResponse;
	}

	protected void onProgressUpdate(Integer... progress) {
		this.dialog.setProgress(progress[0]);
		this.mNotification.publishProgress(Notification.ID_NOTIFICATION_PUBLIC_WORKS, progress[0]);
	}

	protected void onPostExecute(WSResponse wsResponse) {
		tools.Log("V", TAG, "onPostExecute", "started");
		// Codes 0 and 100 continue the chain. Any other code stops it and shows the server's
		// message.
		if (wsResponse.getCode() == 0
				|| wsResponse.getCode() == 100) {
			// Four pictures an advance: the next one of this advance, or the first of the next.
			if (++this.picIndx == 4) {
				this.picIndx = 0;
				this.index++;
			}
			// Example: with 3 ids, finishing slot 3 of index 2 makes the index 3, which ends the
			// chain.
			if (this.index >= this.idsPhysicalProgresses.size()) {
				closeDialog();

				// With no adapter, a new PublicWorksActivity is started with the user. Otherwise
				// the context must be a PublicWorksActivity, and its list is refilled in place.
				if (PublicWorksActivity.adapter == null) {
					tools.toastJabi(
							context,
							context.getResources().getString(
									R.string.downloading_finished), Toast.LENGTH_LONG,
							Gravity.BOTTOM, 3);
					Intent intent = new Intent(this.context,
							PublicWorksActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", this.user);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					tools.startActivity(intent, true);
				} else {
					PublicWorksActivity.itemSelected = 0;
					((PublicWorksActivity) this.context).new FillAdapter()
							.execute();
				}
				MainActivity.isLogin = false;
				tools.requestLockScreen(false);
				if (this.gotProblem)
					tools.toastJabi(
							context,
							context.getResources().getString(
									R.string.got_problem_getting_images), Toast.LENGTH_SHORT,
							Gravity.BOTTOM, 2);
			} else {
				// The next task starts only while the notification's downloading flag is set.
				// Clearing the flag cancels the chain after the current picture.
				if (Notification.downloading)// Call itself
					new GetImage(this.context, this.tools, this.dialog,
							this.user, this.index, this.picIndx,
							this.idsPhysicalProgresses, this.gotProblem,
							this.mNotification).execute();
				else {
					closeDialog();
					tools.toastJabi(context, context.getResources().getString(
							R.string.downloading_cancel), Toast.LENGTH_LONG, Gravity.BOTTOM,
							3);
					mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
				}
			}
		} else {
			closeDialog();
			tools.toastJabi(context, wsResponse.getMessage(), Toast.LENGTH_SHORT,
					Gravity.BOTTOM, 2);
			MainActivity.isLogin = false;
		}
	}

	/**
	 * Releases what the chain holds: clears the login flag, unlocks the screen, removes the
	 * notification and dismisses the dialog if it is showing.
	 */
	private void closeDialog() {
		MainActivity.isLogin = false;
		tools.requestLockScreen(false);
		mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	private String getData() {
		// Every parameter is built with a leading "&". The ids and the slot are appended as plain
		// numbers, and only the token value is URL-encoded.
		String data = "";
		try {
			data = "&" + URLEncoder.encode("idUser", "UTF-8") + "="
					+ this.user.getIdExternal();
			data += "&" + URLEncoder.encode("token", "UTF-8") + "="
					+ URLEncoder.encode(this.user.getToken(), "UTF-8");
			data += "&"
					+ URLEncoder.encode("idPhysicalProgress", "UTF-8")
					+ "="
					+ String.valueOf(this.idsPhysicalProgresses
							.get(this.index));
			data += "&" + URLEncoder.encode("index", "UTF-8") + "="
					+ getPicIndxInServer();
		} catch (UnsupportedEncodingException e) {
			tools.Log("E", TAG, "getData", e.getMessage());
		}
		return data;
	}

	private int getPicIndxInServer() {
		// This part calculates the index of the images stored in the server
		return this.picIndx + 1;
	}

	private WSResponse synchronize(String data) {
		tools.Log("I", TAG, "synchronize", "idPhysicalProgress: "
				+ this.idsPhysicalProgresses.get(this.index));
		// Starts as code 1 with the no-network message. Once the connection is configured, the
		// message becomes the timeout text, so a failure while writing or reading reports a
		// timeout, still with code 1.
		WSResponse wsResponse = new WSResponse(1,
				context.getResources().getString(R.string.no_network), null);
		URL url;
		URLConnection conn;
		OutputStreamWriter wr;
		BufferedReader reader = null;
		try {
			url = new URL(Values.SERVER + Values.APP + Values.ACTION_GET_IMAGE);

			conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(this.TIMEOUT);
			conn.setReadTimeout(this.TIMEOUT);
			wsResponse.setMessage(context.getResources().getString(
					R.string.connection_timeout));
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();

			// Get the data from the servlet
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so lines are joined with spaces before the whole
				// text is parsed as JSON.
				sb.append(line + " ");
			}
			tools.Log("I", TAG, "synchronize", "Response: " + sb.toString());
			wsResponse = parseResponse(sb.toString());
		} catch (Exception ex) {
			tools.Log("E", TAG, "synchronize", ex.getMessage());
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
				tools.Log("E", TAG, "synchronize", ex.getMessage());
			}
		}
		return wsResponse;
	}

	private WSResponse parseResponse(String data) {
		// If the reply is not valid JSON, this code 1 no-network response is returned.
		WSResponse wsResponse = new WSResponse(1,
				context.getResources().getString(R.string.no_network), null);
		try {
			// Creating JSON Parser instance
			JSONObject jsonResponse = new JSONObject(data);
			wsResponse.setCode(Integer.parseInt(jsonResponse.get("code")
					.toString()));
			wsResponse.setMessage(jsonResponse.get("message").toString());
			// Only code 0 carries an image; any other code returns just its code and message.
			if (wsResponse.getCode() == 0) {
				JSONObject jsonMainNode = jsonResponse
						.getJSONObject("image");

				String code = jsonMainNode.optString("code").toString();
				String description = jsonMainNode.optString("description")
						.toString();
				String stringIndex = jsonMainNode.optString("index").toString();
				// The server's 1-based index replaces the local slot, so onPostExecute advances
				// from the slot the server actually returned. For example, index "2" gives picIndx
				// 1; that is stepped to 2, which the next request sends as 3.
				this.picIndx = Integer.parseInt(stringIndex) - 1;

				parsePicture(wsResponse,
						new Picture(0L, this.idsPhysicalProgresses
								.get(this.index), this.picIndx, code,
								description));
			}
			tools.Log("I", TAG, "parseResponse", data);
		} catch (JSONException e) {
			tools.Log("E", TAG, "parseResponse", e.getMessage());
		}
		return wsResponse;
	}

	/**
	 * Saves one downloaded picture: writes the decoded bytes to the images folder, then inserts a
	 * pictures row if none exists for this progress and slot. A failure sets gotProblem rather
	 * than changing the response, so the chain keeps going.
	 */
	private WSResponse parsePicture(WSResponse wsResponse, Picture pictureServer) {
		DataBase dataBase = new DataBase(user, context, null, 1);
		SQLiteDatabase db = dataBase.getWritableDatabase();
		TablePhysicalProgress tPProgress = new TablePhysicalProgress(user);
		TablePictures tPictures = new TablePictures(user);
		// Expects a local physical progress row with this external id. The first match supplies
		// the local id and the public work id used to build the file name.
		PhysicalProgress pProgress = (PhysicalProgress) dataBase
				.getRows(
						db,
						tPProgress,
						tPProgress.getColumnIdExternal()
								+ "="
								+ String.valueOf(this.idsPhysicalProgresses
										.get(this.index)), 1, "").get(0);
		String fileName = tools.getFileName(pProgress.getIdPublicWork(),
				pProgress.getId(), this.picIndx);

		ArrayList<Object> pictures = dataBase.getRows(db, tPictures,
				tPictures.getColumnIdPhysicalProgress() + " = "
						+ pProgress.getId() + " AND "
						+ tPictures.getColumnIndex() + " = " + picIndx, 1, null);

		// An existing row for this slot keeps its stored file name and is not inserted again. A
		// new picture is linked to the local progress id instead of the external one.
		if (!pictures.isEmpty()) {
			Picture pic = (Picture) pictures.get(0);
			fileName = pic.getCode();
		} else
			pictureServer.setIdPhysicalProgress(pProgress.getId());

		// ban marks the picture as failed. A blank code is logged and no file is written.
		boolean ban = false;
		if (pictureServer.getCode() != null
				&& pictureServer.getCode().trim().isEmpty()) {
			tools.Log("E", TAG, "parsePicture", "Empty code for " + fileName
					+ " image");
			ban = true;
		}
		if (!ban)
			try {
				byte[] data = Base64.decode(pictureServer.getCode(),
						Base64.DEFAULT);
				if (!tools.writeFileFromByteArray(data, tools.getRealImagesPath(),
						fileName))
					ban = true;
				else if (pictures.isEmpty()) {
					// The row stores the file name in the code field in place of the Base64 data.
					pictureServer.setCode(fileName);
					if (dataBase.insert(tPictures, db, tPictures
							.getContentValues(pictureServer, false), false,
							tPictures.getColumnCode() + "='" + fileName + "'") <= 0) {
						tools.Log("E", TAG, "parsePicture",
								"Couldn't save image in database");
						ban = true;
					}
				}
			} catch (Exception e) {
				tools.Log("E", TAG, "parsePicture", "Couldn't save image "
						+ fileName + " in files. Message: " + e.getMessage());
				ban = true;
			}
		db.close();
		dataBase.close();

		if (ban)
			this.gotProblem = true;
		return wsResponse;
	}
}
