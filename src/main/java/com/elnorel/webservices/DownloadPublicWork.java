/*
 * Downloads the public works whose ids are listed, one per background task, and stores each one in
 * the local SQLite database. Each task posts the user's external id, token and one work id to the
 * server. parseResponse then writes the contractor, work, physical progresses and schedule inside
 * a single transaction. onPostExecute chains a new task for the next index while
 * Notification.downloading stays true, sharing the same id list, dialog and notification. After
 * the last id it gathers the external ids of the stored physical progresses of the user's works
 * and hands them to GetImage; if there are none, it finishes the UI. A failed response stops the
 * chain.
 */
package com.elnorel.webservices;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableContractors;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSchedules;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.Contractor;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.Schedule;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPublicWork extends AsyncTask<Void, Integer, WSResponse>{

    private final String TAG = "DownloadPublicWorks";
    /**
     * Connect and read timeout in milliseconds.
     */
    private final int TIMEOUT = 5000;

    private Tools tools;
    private Context context;
    private User user;
    /**
     * Server ids of the works to fetch; the same list object is passed to each chained task.
     */
    private ArrayList<Long> ids;
    /**
     * Position in ids that this task handles; each successor is built with this value plus one.
     */
    private int index;
    private ProgressDialog dialog;
    /**
     * Used by parseResponse for every read and write of the work row; onPostExecute declares its
     * own local instance instead.
     */
    private TablePublicWorks tPublicWorks;
    /**
     * Not null-checked, unlike dialog: onProgressUpdate and closeDialog call it directly.
     */
    private Notification mNotification;

    public DownloadPublicWork(Context context, Tools tools, User user, ArrayList<Long> ids, int index, ProgressDialog dialog,
                              Notification mNotification) {
        this.tools = tools;
        this.tools.Log("V", TAG, "DownloadPublicWork", "Created");
        this.context = context;
        this.user = user;
        this.ids = ids;
        this.index = index;
        this.dialog = dialog;
        this.mNotification = mNotification;
        tPublicWorks = new TablePublicWorks(user);
    }

    @Override
    protected void onPreExecute() {
        tools.Log("V", TAG, "DownloadPublicWork", "onPreExecute");
    }

    @Override
    protected WSResponse doInBackground(Void... params) {
        tools.Log("V", TAG, "DownloadPublicWork", "doInBackground");
        // With an empty id list the request is skipped and this code 0 is returned, so
        // onPostExecute moves index to 1, which is at least the size 0, and takes the finishing
        // path.
        WSResponse wsResponse = new WSResponse(0,"Ok", null);
        if (!ids.isEmpty() ){
            tools.Log("I", TAG, "DownloadPublicWork",  ids.get(index).toString());
            wsResponse = seekServerPublicWork();
            // Reported after the download as the share of works done before this one, scaled to
            // 50. With 4 ids, index 2 gives 2*50/4 = 25 and index 3 gives 37, so the value stays
            // below 50 while index is below the size.
            publishProgress(index * 50 / ids.size());
        }

        return wsResponse;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        tools.Log("D", TAG, "onProgressUpdate", String.valueOf(progress[0]));
        // The dialog is optional here, but the notification is updated on every call.
        if(dialog != null) {
            dialog.setProgress(progress[0]);
        }
        mNotification.publishProgress(Notification.ID_NOTIFICATION_PUBLIC_WORKS, progress[0]);
    }

    @Override
    protected void onPostExecute(WSResponse wsResponse) {
        tools.Log("V", TAG, "onPostExecute", "started");

        // Code 0 covers both a stored work and an empty id list.
        if (wsResponse.getCode() == 0){
            index++;
            tools.Log("I", TAG, "onPostExecute", "index: " + index + " | size: " + ids.size());
            // Past the last id, so the whole chain of work downloads has finished.
            if (index >= ids.size()){
                // All public works downloaded: collect the physical progresses whose images still have to be fetched
                boolean banDownloadImages = false;
                DataBase dataBase = new DataBase(user, context, null, 1);
                SQLiteDatabase db = dataBase.getReadableDatabase();
                TablePublicWorks tPublicWorks = new TablePublicWorks(user);
                TablePhysicalProgress tPProgress = new TablePhysicalProgress(user);
                // User type "D" filters by director, and every other type filters by supervisor,
                // compared case-insensitively.
                String where = "id_supervisor=" + user.getId();
                if (user.getUserType().equalsIgnoreCase("D")){
                    where = "id_director=" + user.getId();
                }
                ArrayList<Object> pWorks = dataBase.getRows(db, tPublicWorks, where, 0, "");
                ArrayList<Long> idsPhysicalProgresses = new ArrayList<>();
                if (!pWorks.isEmpty()){
                    for (Object objPWork: pWorks){
                        PublicWork pWork = (PublicWork) objPWork;
                        ArrayList<Object> pProgresses = dataBase.getRows(db, tPProgress, tPProgress.getColumnIdPublicWork() + "=" + pWork.getId(), 0, "");
                        if (!pProgresses.isEmpty()){
                            for (Object objPProgress: pProgresses){
                                // Only progresses carrying a server id are collected; those with
                                // an external id of 0 or less are left out.
                                if (((PhysicalProgress)objPProgress).getIdExternal() > 0){
                                    banDownloadImages = true;
                                    idsPhysicalProgresses.add(((PhysicalProgress)objPProgress).getIdExternal());
                                }
                            }
                        }
                    }
                }
                // Both are closed before any UI work or the image task starts.
                db.close();
                dataBase.close();

                if (!banDownloadImages){
                    closeDialog();
                    // With no list adapter, a fresh PublicWorksActivity is started with the user.
                    // Otherwise context must be that activity, because it is cast in order to run
                    // its FillAdapter refresh from the first item.
                    if (PublicWorksActivity.adapter == null) {
                        tools.toastJabi(context, context.getResources().getString(R.string.downloading_finished), Toast.LENGTH_LONG, Gravity.BOTTOM, 3);
                        Intent intent = new Intent (context,PublicWorksActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user",user);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        tools.startActivity(intent, true);
                    }else{
                        PublicWorksActivity.itemSelected = 0;
                        ((PublicWorksActivity) context).new FillAdapter().execute();
                    }
                    MainActivity.isLogin = false;
                    tools.requestLockScreen(false);
                }else{
                    if (Notification.downloading){
                        // The dialog and notification are passed on and left open here rather than
                        // closed.
                        new GetImage(context, tools, dialog, user, 0, 0, idsPhysicalProgresses, false, mNotification).execute();
                    }else{
                        // Cancelled between the last work and the images, so nothing further is
                        // started.
                        closeDialog();
                        tools.toastJabi(context, context.getResources().getString(R.string.downloading_cancel),
                                Toast.LENGTH_LONG, Gravity.BOTTOM, 3);
                        mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
                    }
                }
            }else{
                // The next id gets its own task because an AsyncTask instance can execute only
                // once. Clearing Notification.downloading stops the chain before the next request.
                if (Notification.downloading){
                    new DownloadPublicWork(context, tools, user, ids, index, dialog, mNotification).execute();
                }else{
                    closeDialog();
                    tools.toastJabi(context, context.getResources().getString(R.string.downloading_cancel),
                            Toast.LENGTH_LONG, Gravity.BOTTOM, 3);
                    mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
                }
            }
        }else {
            // A failure ends the chain at this id, so later works are not requested while earlier
            // ones stay stored. The toast shows the server's message or the message set in
            // seekServerPublicWork.
            closeDialog();
            tools.toastJabi(context, wsResponse.getMessage(), Toast.LENGTH_SHORT, Gravity.BOTTOM, 2);
            MainActivity.isLogin = false;
        }
    }

    /**
     * Resets the login flag, removes the progress notification and dismisses the dialog when one
     * is showing. A null dialog is skipped.
     */
    private void closeDialog() {
        tools.Log("V", TAG, "closeDialog", "close");
        MainActivity.isLogin = false;
        mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
        if(dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
    /**
     * Builds the form body for the work at index. UTF-8 is a charset every Java platform must
     * support, so the catch is not expected to run; if it did, the body would hold only the pairs
     * built so far.
     */
    private String getData() {

        String data = "";
        try {
            // Each pair starts with "&", so the body begins with one. The keys and the token are
            // URL-encoded; the ids, numbers, are sent as they are.
            data = "&" + URLEncoder.encode("idUsuario", "UTF-8") + "=" + user.getIdExternal();
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(user.getToken(), "UTF-8");
            data += "&" + URLEncoder.encode("idObra", "UTF-8") + "=" + String.valueOf(ids.get(index));
        } catch (UnsupportedEncodingException e) {
            tools.Log("E", TAG, "getData", e.getMessage());
        }
        return data;
    }

    /**
     * Posts the form body and reads the whole reply, joining its lines with spaces, before parsing
     * it. The result starts as code 1 with the wrong-credentials message. Once the connection is
     * configured, the message becomes the timeout one, so any later exception, including one
     * thrown out of parseResponse, returns code 1 with that message.
     */
    private WSResponse seekServerPublicWork() {
        WSResponse wsResponse = new WSResponse(1, context.getResources().getString(R.string.user_or_pass_wrong), null);

        BufferedReader reader = null;
        try {
            URL url = new URL(Values.SERVER + Values.APP + Values.ACTION_GET_OBRA);
            URLConnection conn = url.openConnection();
            // For an HTTP URL, enabling output before getOutputStream makes the request a POST.
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            wsResponse.setMessage(context.getResources().getString(R.string.connection_timeout));
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(getData());
            wr.flush();
            wr.close();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + " ");
            }
            wsResponse = parseResponse(sb.toString());
        } catch (Exception ex) {
            tools.Log("E", TAG, "seekServerPublicWork", ex.getMessage());
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                tools.Log("E", TAG, "seekServerPublicWork", ex.getMessage());
            }
        }
        return wsResponse;
    }

    /**
     * Turns the reply into a WSResponse and stores the work when the reply's code is 0. Any other
     * code is returned with the server's message and touches no table. Rows are counted as they
     * are written: each insert adds one to rowsToModify and, when it returns an id above 0, one to
     * rowsModified.
     */
    private WSResponse parseResponse(String data) {
        WSResponse wsResponse = new WSResponse(1, context.getResources().getString(R.string.user_or_pass_wrong), null);
        SQLiteDatabase db = null;
        try {
            JSONObject jsonResponse = new JSONObject(data);
            // A missing code key leaves code 1 with the wrong-credentials message. A missing
            // message after code 0 is turned into code 1 by the catch below.
            wsResponse.setCode(Integer.parseInt(jsonResponse.get("code").toString()));
            wsResponse.setMessage(jsonResponse.get("message").toString());
            tools.Log("I", TAG, "parseResponse", data);
            if (wsResponse.getCode()  == 0){
                JSONObject jsonMainNode = jsonResponse.getJSONObject("obra");

                // optString yields an empty string for an absent key and optInt yields 0, so these
                // reads do not throw.
                String contrato = jsonMainNode.optString("Contrato").toString();
                String obra = jsonMainNode.optString("Obra").toString();
                String ordenTrabajo = jsonMainNode.optString("OrdenTrabajo").toString();
                String ejercicio = jsonMainNode.optString("Ejercicio").toString();
                String estatus = jsonMainNode.optString("Estatus").toString();
                String subStatus = jsonMainNode.optString("SubEstatus").toString();
                String contratista = jsonMainNode.optString("Contratista").toString();
                String normatividad = jsonMainNode.optString("Normatividad").toString();
                String localidad = jsonMainNode.optString("Localidad").toString();
                String municipio = jsonMainNode.optString("Municipio").toString();
                String direccion = jsonMainNode.optString("Direccion").toString();
                String directorDeArea = jsonMainNode.optString("DirectorDeArea").toString();
                String supervisor = jsonMainNode.optString("Supervisor").toString();
                String fechaInicio = jsonMainNode.optString("FechaInicio").toString();
                String fechaInicioReal = jsonMainNode.optString("FechaInicioReal").toString();
                String fechaTermino = jsonMainNode.optString("FechaTermino").toString();
                String fechaTerminoReal = jsonMainNode.optString("FechaTerminoReal").toString();
                int avanceFisico = jsonMainNode.optInt("AvanceFisico");
                int avanceFinanciero = jsonMainNode.optInt("AvanceFinanciero");
                int avanceDocumental = jsonMainNode.optInt("AvanceDocumental");

                // Server sub-status code -> local sub-status id
                SparseIntArray subStatusMap = new SparseIntArray();
                // Codes outside these keys look up to SparseIntArray's default of 0; for example,
                // 40 gives sub-status id 0.
                subStatusMap.put(10, 1);
                subStatusMap.put(20, 2);
                subStatusMap.put(30, 3);
                subStatusMap.put(50, 4);
                subStatusMap.put(120, 5);

                int rowsToModify = 0;
                int rowsModified = 0;
                DataBase dataBase = new DataBase(user, context, null, 1);
                db = dataBase.getWritableDatabase();
                // Every write below joins this transaction, which is ended in the finally block.
                db.beginTransaction();

                // Read before the contractor write so the contractor id already linked to this
                // work is reused. A work not yet stored gives contractor id 0 and a false flag.
                ArrayList<Object> publicWorksLst = dataBase.getRows(db, tPublicWorks, "_id=" + String.valueOf(ids.get(index)), 1, "");
                Long contractorId = 0L;
                boolean isIdContractor = false;
                if (!publicWorksLst.isEmpty()){
                    isIdContractor = true;
                    PublicWork publicWorkOriginal = (PublicWork) publicWorksLst.get(0);
                    contractorId = publicWorkOriginal.getIdContractor();
                }
                TableContractors tContractors = new TableContractors(user);
                Contractor contractor = new Contractor(contractorId, contratista, "", "", "");
                ContentValues contentValues = tContractors.getContentValues(contractor, isIdContractor);
                // The returned id becomes the contractor id stored on the work below.
                contractor.setId(dataBase.insert(tContractors, db, contentValues, isIdContractor, "_id=" + contractorId));
                rowsToModify++;
                if (contractor.getId() > 0){
                    rowsModified++;
                    tools.Log("D", TAG, "parseResponse", "ContractorId");
                }

                // A pending synchronization of the public work keeps its local sub-status
                TableSynchronizations tSynchronizations = new TableSynchronizations(user);
                ArrayList<Object> pwSyncLst = dataBase.getRows(db, tSynchronizations,  tSynchronizations.getColumnIdPublicWork() + "="
                        + String.valueOf(ids.get(index)) + " AND " + tSynchronizations.getColumnIdPhysicalProgress() + "=0 AND " +tSynchronizations.getColumnIdPicture() + "= 0", 1, "");
                long subStatusId = 0L;
                if (!pwSyncLst.isEmpty()){
                    tools.Log("D", TAG, "parseResponse", "publicWork: " +  String.valueOf(ids.get(index)) + " | pwsSlSst");
                    ArrayList<Object> pwSSLst = dataBase.getRows(db, tPublicWorks, "_id=" + String.valueOf(ids.get(index)), 1, "");
                    if (!pwSSLst.isEmpty()){
                        subStatusId = ((PublicWork) pwSSLst.get(0)).getIdSubstatus();
                        tools.Log("D", TAG, "parseResponse", "publicWork: " + ids.get(index) + " | subStatusId: " + subStatusId);
                    }
                }
                tools.Log("D", TAG, "parseResponse", "Get Sync");

                // optString gives "" for a missing sub-status. It and a value parsing to 0 are
                // remapped here. Both 0 and 10 end up as local id 1.
                if (subStatus.isEmpty()){
                    subStatus = "10";
                }else if (Integer.parseInt(subStatus) == 0){
                    subStatus = "10";
                }
                // For example, a server value of "30" with no pending sync maps to 3, and "" or
                // "0" becomes "10" and maps to 1. A non-numeric value makes parseInt throw
                // NumberFormatException, which is not caught here, so the transaction rolls back
                // and seekServerPublicWork returns code 1 with the timeout message.
                if (subStatusId == 0L){
                    subStatusId = subStatusMap.get(Integer.parseInt(subStatus));
                }
                tools.Log("D", TAG, "parseResponse", "Substatus Id " + subStatusId);
                // Reads the same row again, this time to keep the higher of the stored and server
                // physical progress.
                ArrayList<Object> aux = dataBase.getRows(db, tPublicWorks, "_id=" + String.valueOf(ids.get(index)), 1, null);
                int lastProgress = 0;
                PublicWork pWAux = null;
                if (!aux.isEmpty()){
                    pWAux = (PublicWork) aux.get(0);
                }
                // For example, a server value of 40 with 55 stored keeps 55, while a server value
                // of 70 replaces it. With no stored row, lastProgress stays 0.
                if (pWAux != null){
                    if (avanceFisico > pWAux.getLastPhProgress()){
                        lastProgress = avanceFisico;
                    }else{
                        lastProgress = pWAux.getLastPhProgress();
                    }
                }
                long idSup = 0;
                // Only the matching role's id is set, and any other user type leaves both ids at
                // 0.
                if (user.getUserType().equalsIgnoreCase("s")){
                    idSup = user.getId();
                }

                long idDir = 0;
                if (user.getUserType().equalsIgnoreCase("d")){
                    idDir = user.getId();
                }

                PublicWork publicWork = new PublicWork(ids.get(index), idSup, idDir, contractor.getId(),
                        contrato, estatus, subStatusId, obra,
                        ordenTrabajo, ejercicio, normatividad,
                        localidad, municipio, supervisor,
                        directorDeArea, direccion, 0, avanceFisico,
                        avanceFinanciero, avanceDocumental, lastProgress);

                long idPublicWork = dataBase.insert(tPublicWorks, db, tPublicWorks.getContentValues(publicWork, true), true,
                        "_id=" + String.valueOf(ids.get(index)));
                rowsToModify++;
                if (idPublicWork > 0){
                    rowsModified++;
                    tools.Log("D", TAG, "parseResponse", "PublicWorkId");
                }

                JSONArray ppLst = jsonMainNode.optJSONArray("Avances");

                // A work sent without the array has no advances to store
                int lengthJsonArr = ppLst == null ? 0 : ppLst.length();
                // Clearing Notification.downloading ends this loop early; advances already written
                // are still committed if the counts match.
                for (int i = 0; i < lengthJsonArr && Notification.downloading; i++) {
                    JSONObject jsonChildNode = ppLst.getJSONObject(i);
                    String idExternal = jsonChildNode.optString("idSecipAvance").toString();
                    String progress = jsonChildNode.optString("Avance").toString();
                    String date = jsonChildNode.optString("FechaAvance").toString();
                    String observations = jsonChildNode.optString("Observacion").toString();
                    String strMovil = jsonChildNode.optString("idMovil").toString();
                    tools.Log("I", TAG, "parseResponse", "movil: " + strMovil);
                    tools.Log("I", TAG, "parseResponse", "idExternal: " + idExternal);


                    // An idMovil of "0" gives movil 1, and any other value, including a missing
                    // one read as "", gives 0.
                    int movil = 1;

                    if(!strMovil.equals("0")){
                        movil = 0;
                    }
                    // idSecipAvance and Avance must be integers, since otherwise parseInt throws
                    // NumberFormatException and the method ends without committing.
                    Integer externalId = Integer.parseInt(idExternal);
                    TablePhysicalProgress tPhysicalProgress = new  TablePhysicalProgress(user);
                    PhysicalProgress physicalProgress = new PhysicalProgress(0L, externalId, ids.get(index), date, Integer.parseInt(progress),
                            observations, movil);

                    // Physical progresses with pending local changes are not overwritten
                    boolean updatePP = true;
                    ArrayList<Object> physicalAux = dataBase.getRows(db, tPhysicalProgress,  tPhysicalProgress.getColumnIdExternal() + "=" + externalId, 1, "");
                    if (!physicalAux.isEmpty()){

                        // pwSyncLst is reused here because its earlier result was needed only for
                        // the sub-status.
                        pwSyncLst.clear();
                        pwSyncLst = dataBase.getRows(db, tSynchronizations,  tSynchronizations.getColumnIdPublicWork() + "="
                                + String.valueOf(ids.get(index)) + " AND " + tSynchronizations.getColumnIdPhysicalProgress() + "="+ ((PhysicalProgress) physicalAux.get(0)).getId() +" AND " + tSynchronizations.getColumnIdPicture() + "= 0", 1, "");
                        if (!pwSyncLst.isEmpty()){
                            tools.Log("D", TAG, "parseResponse", "PhysicalProgress is not synced");
                            updatePP = false;
                        }
                    }
                    if (updatePP){
                        long idPp = dataBase.insert( tPhysicalProgress, db, tPhysicalProgress.getContentValues(physicalProgress, false), true,
                                tPhysicalProgress.getColumnIdExternal() + "=" + externalId);
                        rowsToModify++;
                        if (idPp > 0){
                            rowsModified++;
                            tools.Log("D", TAG, "parseResponse", "PhysicalProgress");
                        }
                    }
                }

                // The schedule row is keyed by the work id in the where clause below, and the
                // dates are stored as the server sends them.
                Schedule schedule = new Schedule(0L, ids.get(index), fechaInicio, fechaTermino, "", fechaInicioReal, fechaTerminoReal);
                TableSchedules tSchedules = new TableSchedules(user);
                long idSchedule = dataBase.insert(tSchedules, db, tSchedules.getContentValues(schedule, false), true,
                        tSchedules.getColumnIdPublicWork() + "=" + String.valueOf(ids.get(index)));

                rowsToModify++;
                if (idSchedule > 0){
                    rowsModified++;
                    tools.Log("D", TAG, "parseResponse", "ScheduleId");
                }
                tools.Log("I", TAG, "parseResponse", "ToModify: " + rowsToModify + " | rowsModified: " + rowsModified);
                // Commit only when every row was written
                if (rowsToModify == rowsModified ){
                    // Without this call, endTransaction rolls back the contractor, public work,
                    // progress and schedule rows together, and code 1 stops the chain.
                    db.setTransactionSuccessful();
                }else{
                    // Code 1 makes onPostExecute stop the chain and show this database error.
                    wsResponse.setCode(1);
                    wsResponse.setMessage(context.getResources().getString(R.string.data_base_error));
                }
            }

        } catch (JSONException e) {
            tools.Log("E", TAG, "parseResponse", e.getMessage());
            // A field missing or malformed after code 0 leaves the work unstored: as for any other
            // failure after connecting, code 1 with the timeout message
            if (wsResponse.getCode() == 0) {
                wsResponse.setCode(1);
                wsResponse.setMessage(context.getResources().getString(R.string.connection_timeout));
            }
        } finally {
            // Any exception too ends the transaction, rolling it back, and closes the database
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return wsResponse;
    }

}
