/*
 * Sends the current user's push token to the web service in the background and shows a toast when
 * the result is not a success. The constructor loads the user row from the local database.
 * doInBackground then checks connectivity and posts a form-encoded body built by getData, and
 * parseResponse turns the JSON reply into a WSResponse. Code 0 counts as success. When no user was
 * found the request is skipped and code 0 is returned too, so nothing is shown. Each failure stage
 * leaves its own code and message in the result.
 */
package com.elnorel.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.User;
import com.elnorel.pojos.services.WSResponse;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushToken extends AsyncTask<Void, Void, WSResponse> {

    private final String TAG = UpdatePushToken.class.getSimpleName();
    private final int TIMEOUT = 5000;
    private User user;
    private String pushToken;
    private Tools tools;
    private Context context;

    /**
     * Looks up the row whose _id equals userId and takes the first match; any exception, including
     * an empty result, leaves user null so the task later skips the request.
     */
    public UpdatePushToken(Context context, Tools tools, long userId, String pushToken) {
        TableUsers tUsers = new TableUsers(user);
        DataBase dataBase = new DataBase(user, context, null, 1);
        this.tools = tools;
        this.context = context;
        try {
            user = (User) dataBase.getRows(null, tUsers, "_id=" + userId, 1, null).get(0);
        } catch (Exception e) {
            user = null;
        }
        this.pushToken = pushToken;
    }

    @Override
    protected void onPreExecute() {
        tools.Log("V", TAG, "onPreExecute", "started");
    }

    @Override
    protected WSResponse doInBackground(Void... params) {
        tools.Log("V", TAG, "doInBackground", "started");
        // A missing user gives code 0 with an empty message, which onPostExecute treats like
        // success and so stays silent.
        if (user != null)
            return updateIt();
        else
            return new WSResponse(0, "", null);
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(WSResponse wsResponse) {
        tools.Log("V", TAG, "onPostExecute", "started");
        // Any non-zero code is shown to the user as a long toast at the bottom of the screen,
        // whether it was set locally (1 or 101) or returned by the server.
        if (wsResponse.getCode() != 0) {
            tools.toastJabi(context, wsResponse.getMessage(), Toast.LENGTH_LONG, Gravity.BOTTOM, 1);
            tools.Log("E", TAG, "onPostExecute", "Error on update push token");
        }
    }
    private WSResponse updateIt() {
        // Without a network the request is not attempted, and code 1 with the token error message
        // is returned.
        if (tools.isNetworkAvailable()) {
            return updateServerToken();
        } else {
            //No hay conexion a internet
            return new WSResponse(1, context.getResources().getString(R.string.token_error_message), null);
        }
    }

    /**
     * Builds the POST body as name=value pairs, each prefixed by "&"; if encoding fails, the pairs
     * built so far are returned.
     */
    private String getData() {
        String data = "";
        try {
            data = "&" + URLEncoder.encode("idUsuario", "UTF-8") + "=" + user.getIdExternal();
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(user.getToken(), "UTF-8");
            data += "&" + URLEncoder.encode("token_push", "UTF-8") + "=" + URLEncoder.encode(pushToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            tools.Log("E", TAG, "getData", e.getMessage());
        }
        return data;
    }

    private WSResponse updateServerToken() {
        tools.Log("V", TAG, "updateServerToken", "pushToken: " + pushToken);
        URLConnection conn;
        // Starts as code 1 with the login error message, which is what is returned if the URL is
        // malformed.
        WSResponse wsResponse = new WSResponse(1, context.getResources().getString(R.string.user_or_pass_wrong), null);
        BufferedReader reader = null;

        try {
            URL url = new URL(Values.SERVER + Values.APP + Values.ACTION_UPDATE_PUSH_TOKEN);
            conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // From here on, a timeout or any other IOException returns code 101 with the timeout
            // message, since only a parsed reply replaces it.
            wsResponse.setMessage(context.getResources().getString(R.string.connection_timeout));
            wsResponse.setCode(101);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(getData());
            wr.flush();
            wr.close();

            // Opening the input stream sends the request; the reply's lines are joined with spaces
            // before parsing.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append(" ");

            wsResponse = parseResponse(sb.toString());

        } catch (MalformedURLException e) {
            tools.Log("E", TAG, "updateServerToken", "MalformedURLException " + e.getMessage());
        } catch (IOException e) {
            tools.Log("E", TAG, "updateServerToken", "IOException " + e.getMessage());
        } finally {
            try {
                // If the stream was never opened, reader is still null, and the resulting
                // NullPointerException is only logged.
                reader.close();
            } catch (IOException e) {
                tools.Log("E", TAG, "updateServerToken", "IOException  reader.close() " + e.getMessage());
            } catch (NullPointerException e) {
                tools.Log("E", TAG, "updateServerToken", "Null Reader: " + e.getMessage());
            }
        }
        return wsResponse;
    }

    private WSResponse parseResponse(String jResponse) {
        // Invalid JSON or a missing "code" returns code 1 with the login error message; a missing
        // "message" keeps the parsed code with that default message, and a non-numeric code throws
        // NumberFormatException, which is not caught here.
        WSResponse wsResponse = new WSResponse(1, context.getResources().getString(R.string.user_or_pass_wrong), null);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jResponse);

            wsResponse.setCode(Integer.parseInt(jsonObject.get("code").toString()));
            wsResponse.setMessage(jsonObject.get("message").toString());

           tools.Log("I", TAG, "parseResponse", jResponse);

        } catch (JSONException e) {
            tools.Log("E", TAG, "parseResponse", e.getMessage());
        }

        return wsResponse;
    }
}
