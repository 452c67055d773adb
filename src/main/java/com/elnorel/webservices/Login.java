/*
 * Signs a user in on a background task. It checks against the server when a network is available,
 * and against locally stored users when offline or when the server times out. The constructor
 * passes the password through tools.getEncriptationCode with "SHA-1", so the server request and
 * the local lookup both use that encoded value. Response codes drive the outcome: 0 is a server or
 * offline local match, 100 a local match after a timeout, 101 a timeout, and anything else a
 * failure. On success the user is saved to the local users table, and the app then either
 * downloads public work ids or opens the public works screen.
 */
package com.elnorel.webservices;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableUsers;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.User;
import com.elnorel.pojos.services.WSResponse;
import com.elnorel.publicworks.MainActivity;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AsyncTask<Void, Void, WSResponse> {
	private final String TAG = "Login";
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout of the login request.
	 */
	private final int TIMEOUT = 15000;
	private ProgressDialog dialog;
	private User user;
	private Context context;
	private Tools tools;
	/**
	 * Set on the background thread and read again in onPostExecute to decide whether to download
	 * public work ids.
	 */
	private boolean hasInternet = false;

	public Login(Context context, Tools tools, User user) {
		this.tools = tools;
		tools.Log("V", TAG, this.TAG, "Created");
		this.context = context;
		this.user = user;
		// The password is replaced in place, so the user object passed in holds the encoded value
		// afterwards.
		this.user.setPassword(tools.getEncriptationCode(this.user.getPassword(),
				"SHA-1"));
	}

	protected void onPreExecute() {
		tools.Log("V", TAG, "onPreExecute", "started");
		// Locks the screen for the login; onPostExecute unlocks it only on the denied and error
		// paths.
		tools.requestLockScreen(true);
		dialog = new ProgressDialog(context, context.getResources().getString(
				R.string.verifing_user_and_password),
				R.drawable.animation_generic, false);
		dialog.show();
	}

	protected WSResponse doInBackground(Void... params) {
		tools.Log("V", TAG, "doInBackground", "started");
		hasInternet = tools.isNetworkAvailable();
		return seekUser();
	}

	protected void onProgressUpdate(Void... progress) {
	}

	protected void onPostExecute(WSResponse response) {
		tools.Log("V", TAG, "onPostExecute", "started");
		closeDialog();
		// Codes 0 and 100 both count as a login, but user type "N" is refused even when the
		// credentials matched.
		if (response.getCode() == 0
				|| response.getCode() == 100) {// OK
			if (this.user.getUserType().equalsIgnoreCase("N")) {
				tools.requestLockScreen(false);
				tools.toastJabi(context, context.getResources().getString(
						R.string.user_permission_denyed), Toast.LENGTH_SHORT, Gravity.BOTTOM,
						1);
				MainActivity.isLogin = false;
			} else {
				DataBase dataBase = new DataBase(this.user, context, null, 1);
				SQLiteDatabase db = dataBase.getWritableDatabase();
				TableUsers tUsers = new TableUsers(this.user);
				// Looks up a stored row for this username to carry over the open counters. An
				// existing supervisor or director row has its counter raised by one; a new
				// supervisor or director starts at 0.
				ArrayList<Object> thereIs = dataBase.getRows(db, tUsers, tUsers
						.getColumnUsername()
						+ "='"
						+ escapeSql(this.user.getUsername()) + "'", 1, null);
				if (!thereIs.isEmpty()) {
					User usAux = (User) thereIs.get(0);
					if (usAux.isSupervisor())
						this.user.setTimesOpenSupervisor(usAux
								.getTimesOpenSupervisor() + 1);
					else if (usAux.isDirector())
						this.user.setTimesOpenDirector(usAux
								.getTimesOpenDirector() + 1);
				} else if (this.user.isSupervisor())
					this.user.setTimesOpenSupervisor(0L);
				else if (this.user.isDirector())
					this.user.setTimesOpenDirector(0L);

				// The returned row id becomes the user's local id before the user is handed on.
				long userId = dataBase.insert(tUsers, db, tUsers
						.getContentValues(this.user, false), true, tUsers
						.getColumnUsername()
						+ "='"
						+ escapeSql(this.user.getUsername())
						+ "'");
				this.user.setId(userId);
				db.close();
				dataBase.close();
				// Only a server login while online downloads the public work ids. A code 100
				// login, or any login without network, opens the public works screen directly with
				// the user in the bundle.
				if (hasInternet && response.getCode() == 0)
					new DownloadPublicWorksIds(this.context, this.tools,
							this.user).execute();
				else {
					Intent intent = new Intent(this.context,
							PublicWorksActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", this.user);
					intent.putExtras(bundle);
					tools.startActivity(intent, true);
					MainActivity.isLogin = false;
				}
			}
		} else {// Error
			tools.requestLockScreen(false);
			tools.toastJabi(context, response.getMessage(), Toast.LENGTH_SHORT, Gravity.BOTTOM,
					1);
			MainActivity.isLogin = false;
		}
	}

	public void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	// Doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeSql(String value) {
		// A null value stays null. For example, O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	private WSResponse seekUser() {
		if (hasInternet) { // Server, or the local DB when the server does not answer
			WSResponse response = seekServerUser();
			// Only code 101 falls back to the local table; a wrong-credentials reply from the
			// server is returned as is.
			return response.getCode() == 101 ? seekLocalUser(true) : response;
		}
		return seekLocalUser(false); // Local DB
	}

	/**
	 * Matches the username and encoded password in the users table. After a timeout, a match gives
	 * 100 and no match gives 101. Offline, a match gives 0 and no match gives 1 with the
	 * wrong-credentials message.
	 */
	private WSResponse seekLocalUser(boolean fromTimeOut) {
		tools.Log("V", TAG, "seekLocalUser", String.valueOf(fromTimeOut)
				+ " | user: " + this.user.getUsername());
		DataBase dataBase = new DataBase(this.user, context, null, 1);
		TableUsers tUsers = new TableUsers(this.user);
		ArrayList<Object> thereIs = dataBase.getRows(null, tUsers, tUsers
				.getColumnUsername()
				+ "='"
				+ escapeSql(this.user.getUsername())
				+ "' AND "
				+ tUsers.getColumnPassword() + "='" + escapeSql(this.user.getPassword())
				+ "'", 1, "");
		dataBase.close();
		if (thereIs.isEmpty()) {
			if (fromTimeOut)
				return new WSResponse(101, context
						.getResources().getString(R.string.connection_timeout),
						null);
			return new WSResponse(1, context
					.getResources().getString(R.string.user_or_pass_wrong),
					null);
		}
		// The stored row replaces this.user, so onPostExecute works with the saved user type and
		// counters.
		this.user = (User) thereIs.get(0);
		if (fromTimeOut) {
			return new WSResponse(100, "Ok",
					thereIs.get(0));
		}
		return new WSResponse(0, "Ok", thereIs.get(0));
	}

	private String getData() {
		String data = "";
		try {
			// The password sent is the encoded value set in the constructor. The device id is
			// appended without URL encoding.
			data = "&" + URLEncoder.encode("username", "UTF-8") + "="
					+ URLEncoder.encode(this.user.getUsername(), "UTF-8");
			data += "&" + URLEncoder.encode("password", "UTF-8") + "="
					+ URLEncoder.encode(this.user.getPassword(), "UTF-8");
			data += "&"
					+ URLEncoder.encode("device_id", "UTF-8")
					+ "="
					+ Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
		} catch (UnsupportedEncodingException e) {
			tools.Log("E", TAG, "getData", e.getMessage());
		}
		tools.Log("I", TAG, "getData|writing this to URL connection", "username: "
				+ this.user.getUsername());
		return data;
	}

	private WSResponse seekServerUser() {
		tools.Log("V", TAG, "seekServerUser", "-");
		// Code 1 covers failures before the connection is configured. Once the timeouts are set,
		// the code becomes 101, so a failed write or read reports a timeout and triggers the local
		// fallback in seekUser.
		WSResponse wsResponse = new WSResponse(1,
				context.getResources().getString(R.string.user_or_pass_wrong),
				null);
		URL url;
		URLConnection conn;
		OutputStreamWriter wr;
		BufferedReader reader = null;
		try {
			url = new URL(Values.SERVER + Values.APP + Values.ACTION_LOGIN);

			conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(this.TIMEOUT);
			conn.setReadTimeout(this.TIMEOUT);
			wsResponse.setMessage(context.getResources().getString(
					R.string.connection_timeout));
			wsResponse.setCode(101);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(getData());
			wr.flush();
			wr.close();

			// Get the data from the servlet
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + " ");
			}
			// A reply that is not valid JSON yields code 1 from parseResponse, so it does not fall
			// back to the local table.
			wsResponse = parseResponse(sb.toString());
		} catch (MalformedURLException ex) {
			tools.Log("E", TAG, "seekServerUser",
					"MalformedURLException " + ex.getMessage());
		} catch (IOException ex) {
			tools.Log("E", TAG, "seekServerUser", "IOException "
					+ ex.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException ex) {
				tools.Log("E", TAG, "seekServerUser", "IOException  reader.close() "
						+ ex.getMessage());
			} catch (NullPointerException ex) {
				tools.Log("E", TAG, "seekServerUser", "Null Reader: "
						+ ex.getMessage());
			}
		}
		return wsResponse;
	}

	private WSResponse parseResponse(String data) {
		WSResponse wsResponse = new WSResponse(1,
				context.getResources().getString(R.string.user_or_pass_wrong),
				null);
		try {
			// Creating JSON Parser instance
			JSONObject jsonResponse = new JSONObject(data);
			wsResponse.setCode(Integer.parseInt(jsonResponse.get("code")
					.toString()));
			wsResponse.setMessage(jsonResponse.get("message").toString());
			tools.Log("I", TAG, "parseResponse", "code: " + wsResponse.getCode()
					+ " | message: " + wsResponse.getMessage());
			// Only code 0 fills the user with the server's fields; GetImage later sends this token
			// and external id with each request.
			if (wsResponse.getCode() == 0) {
				this.user.setFullName(jsonResponse.get("fullName").toString());
				this.user.setIdExternal(Long.parseLong(jsonResponse.get(
						"idUsuario").toString()));
				this.user.setToken(jsonResponse.get("token").toString());
				this.user.setUserType(jsonResponse.get("userType").toString());
				wsResponse.setObject(this.user);
			}
		} catch (JSONException e) {
			tools.Log("E", TAG, "parseResponse", e.getMessage());
		}
		return wsResponse;
	}
}
