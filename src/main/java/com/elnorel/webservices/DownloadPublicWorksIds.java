/*
 * Synchronizes the local list of public works with the server in the background. Before the task
 * runs it shows a progress dialog, a notification and a toast. In the background it posts the
 * user's external id and token, reads the JSON reply and, for code 0, records each server work's
 * md5 in the local md5 table inside one transaction while collecting the work ids. Back on the UI
 * thread, code 5 is treated as 0 with an empty id list, and any positive code shows the message
 * and closes the dialog and notification. Otherwise the user's type is adjusted from the boss id
 * and saved, and unless the download flag was cleared, every local work of this user whose id the
 * server did not send is handed to a delete task that takes over the dialog and notification.
 */
package com.elnorel.webservices;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableCatObrasMd5;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableUsers;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.Md5;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.User;
import com.elnorel.pojos.services.WSResponse;
import com.elnorel.publicworks.MainActivity;
import com.elnorel.utils.Notification;
import com.elnorel.utils.Preferences;
import com.elnorel.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per instance as an AsyncTask, and its phases share the fields below: idJefeSup is
 * written in the background phase and read later in onPostExecute.
 */
public class DownloadPublicWorksIds extends AsyncTask<Void, Void, WSResponse> {

    //region VARIABLES

    private final String TAG = "DownloadPublicWorksIds";

    /**
     * Milliseconds, the connect and read timeout.
     */
    private final int  TIMEOUT = 5000;

    private Context mContext;

    private Tools tools;

    /**
     * Created in onPreExecute. It is dismissed here only on error or cancel; on success it is
     * handed to the delete task.
     */
    private ProgressDialog dialog;

    /**
     * Built in the constructor and sent in onPreExecute. It is closed here on error or cancel;
     * otherwise it is passed on to the delete task.
     */
    private Notification mNotification;

    /**
     * Its ids fill the request and the database queries, and its type picks the supervisor or
     * director column in deletePublicWorks and is rewritten by updateUser.
     */
    private User user;

    // -1 until get_obras sends it (code 0 only)
    private long  idJefeSup = -1;


    //endregion

    public DownloadPublicWorksIds(Context c, Tools tool, User user){
        tools = tool;
        tools.Log("V",TAG,"DownloadPublicWorksIds","Created");
        mContext = c;
        this.user = user;

        mNotification = new Notification(mContext, tools, new Preferences(mContext),null,
                c.getResources().getString(R.string.app_name),
                c.getResources().getString(R.string.downloading_work_public),
                null, true, Notification.ID_NOTIFICATION_PUBLIC_WORKS, true);

    }

    @Override
    protected void onPreExecute() {
        tools.Log("V",TAG,"onPreExecute","started");
        tools.requestLockScreen(true);
        dialog = new ProgressDialog(this.mContext, mContext.getResources().getString(R.string.downloading_work_public),R.drawable.animation_download,true);
        dialog.show();

        mNotification.send();

        tools.toastJabi(mContext, mContext.getResources().getString(R.string.downloading_work_public), Toast.LENGTH_LONG, Gravity.BOTTOM, 3);
    }

    @Override
    protected WSResponse doInBackground(Void... params) {
        tools.Log("V",TAG,"doInBackground","started");
        return seekServerPublicWorks();
    }

    @Override
    protected void onPostExecute(WSResponse wsResponse) {
        tools.Log("V",TAG,"onPostExecute","started");

        // Code 5 comes from parseResponse with an empty id list and no boss id. Turning it into 0
        // sends it down the success path, where deletePublicWorks then selects every local work of
        // this user.
        if(wsResponse.getCode() == 5){
            wsResponse.setCode(0);

        }


        // A positive code is a failure. Its message is the server's, the timeout text set in
        // seekServerPublicWorks, or the wrong-credentials default. Example: a reply with code 2
        // shows the server's message, and nothing is deleted.
        if(wsResponse.getCode()>0){
            tools.toastJabi(mContext, wsResponse.getMessage(), Toast.LENGTH_LONG, Gravity.BOTTOM, 1);
            mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
            closeDialog();
        }
        else{
            //Just update, no insert
            updateUser();
            // updateUser has already run, so the user's type is saved even when the download was
            // canceled.
            if(!Notification.downloading){
                closeDialog();
                tools.toastJabi(mContext, mContext.getResources().getString(R.string.downloading_cancel), Toast.LENGTH_LONG, Gravity.BOTTOM, 3);
                mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
            }
            else{
                // The list holds the ids of every work the server still lists.
                deletePublicWorks((ArrayList)wsResponse.getObject());
            }
        }
    }

    private void deletePublicWorks(ArrayList<Long> data){


        tools.Log("V",TAG,"deletePublicWorks","Start");
        ArrayList<String> arr = new ArrayList<>();

        TablePublicWorks tPublicWorks = new TablePublicWorks(this.user);

        if(data.isEmpty()){
            //delete all
            arr.add("_id" +" IS NOT 0");

        }
        else{
            // Each server id becomes an exclusion, so the joined clause keeps only the local works
            // the server no longer sends.
            for (Long l:data){
                arr.add("_id IS NOT " + l);
            }
        }

        DataBase dataBase = new DataBase(this.user, mContext, null, 1);
        String restriction = "id_supervisor = "+ user.getId();
        ArrayList<Object> arrPublicWorks = new ArrayList<>();
        // Works belong to the user through id_supervisor, or through id_director when the user
        // type is d in any case.
        if(user.getUserType().equalsIgnoreCase("d")){
            restriction = "id_director = "+ user.getId();
        }

        if(!data.isEmpty()){
            // With ids [3, 7] and supervisor id 12, the two conditions _id IS NOT 3 and _id IS NOT
            // 7 are joined with AND inside parentheses, then AND id_supervisor = 12 is added. This
            // selects the user's works other than 3 and 7.
            arrPublicWorks = dataBase.getRows(null, tPublicWorks,
                    "("+ tools.getStringJoined(arr, "AND") + ") AND " + restriction, 0, "");
        }
        else{
            // With no server ids, the restriction alone selects every work of this user.
            arrPublicWorks = dataBase.getRows(null, tPublicWorks,
                    restriction, 0, "");
        }

        for(Object l: arrPublicWorks){
            PublicWork pw = (PublicWork)l;
            tools.Log("I",TAG,"deletePublicWorks","To delete: " + pw.getId());
        }

        // The delete task receives the same dialog, notification and server ids, so finishing the
        // progress UI on this path is left to it.
        TablePublicWorks.DeleteFullPublicWork deleteFullPublicWork =
                tPublicWorks
                .new DeleteFullPublicWork(this.mContext,dataBase,arrPublicWorks,
                false, this.dialog, data, this.user, this.mNotification );
        deleteFullPublicWork.execute();

        // No close here: the task, running on, uses this database and closes it itself.

    }

    private void closeDialog(){
        // Clears MainActivity.isLogin on every error or cancel path. The null check covers a
        // dialog that was never created.
        MainActivity.isLogin = false;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }


    private String getData(){
        String data = "";
        try{
            // Builds a form body such as "&idUsuario=12&token=abc", starting with "&". The
            // parameter names and the token go through URLEncoder; the id is a number.
            data  = data + "&" + URLEncoder.encode("idUsuario", "UTF-8") + "=" + user.getIdExternal();
            data  = data + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(user.getToken(), "UTF-8");

        }
        catch (UnsupportedEncodingException ex){
            tools.Log("E",TAG,"getData",ex.getMessage());
        }

        // The token is left out of the log
        tools.Log("I",TAG,"getData|writing this to URL connection","idUsuario: " + user.getIdExternal());

        return data;
    }

    /**
     * The result starts as code 1 with the wrong-credentials text. Once the connection is
     * configured, the message becomes the timeout text, so any exception after that point returns
     * code 1 with it. A parsed reply replaces the whole result.
     */
    private WSResponse seekServerPublicWorks(){
        WSResponse wsResponse = new WSResponse(1, mContext.getResources().getString(R.string.user_or_pass_wrong), null);
        BufferedReader reader = null;
        try {
            URL url = new URL(Values.SERVER + Values.APP + Values.ACTION_GET_OBRAS_IDS);
            URLConnection conn = url.openConnection();

            // Turns the request into a POST whose body is the form string from getData.
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            wsResponse.setMessage(mContext.getResources().getString(R.string.connection_timeout));

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(getData());
            wr.flush();
            wr.close();

            // Lines are joined with a space in place of each line break, which the JSON parser
            // accepts as whitespace.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while((line = reader.readLine()) != null)
            {
                // Append server response in string
                sb.append(line + " ");
            }
            tools.Log("I",TAG,"what I Need thissss ------ >    ", "sb: " + sb.toString());
            wsResponse = parseResponse(sb.toString());

        }
        catch (Exception e) {
            tools.Log("E",TAG,"seekServerPublicWorks",e.getMessage());
        } finally{
            try
            {

                // reader is still null when the failure came before the response was opened; the
                // exception this throws is caught and logged below.
                reader.close();
            }

            catch(Exception ex) {
                tools.Log("E",TAG,"seekServerPublicWorks",ex.getMessage());
            }
        }

        return wsResponse;
    }

    /**
     * Codes other than 0 and 5 come back with the server's code and message and a null object.
     * Code 5 gets an empty list, and code 0 gets the collected ids.
     */
    private WSResponse parseResponse(String sData)
    {
        WSResponse wsResponse = new WSResponse(1, mContext.getResources().getString(R.string.user_or_pass_wrong), null);
        SQLiteDatabase db = null;

        try
        {
            JSONArray jsonMainNode;
            JSONArray jsonMainNode2;
            JSONObject jsonResponse = new JSONObject(sData);
            wsResponse.setCode(Integer.parseInt(jsonResponse.get("code").toString()));
            wsResponse.setMessage(jsonResponse.get("message").toString());

            tools.Log("I",TAG,"parseResponse", sData);
            if(wsResponse.getCode() == 5){
                wsResponse.setObject(new ArrayList<Long>());

            }
            else if (wsResponse.getCode() == 0){
                // Stored on the field so that updateUser, run later in onPostExecute, can read it.
                // If the code is not 0, it keeps its initial -1.
                idJefeSup=Long.parseLong(jsonResponse.get("idJefeSupervisor").toString());

                jsonMainNode = jsonResponse.optJSONArray("obras");
                jsonMainNode.length();
                ArrayList<Long> arrayIdsObras = new ArrayList<>();

                // One writable connection and one transaction cover every md5 read and write
                // below, so a failure partway leaves the md5 table unchanged.
                DataBase dataBase = new DataBase(this.user, mContext, null, 1);
                db = dataBase.getWritableDatabase();
                db.beginTransaction();

                jsonMainNode2 = jsonResponse.optJSONArray("obras2");
                int lengthJsonArr2 = jsonMainNode2.length();
                ArrayList<HashMap> arrServerMd5 = new ArrayList<>();

                // Each obras2 entry is parsed from its string form into a map holding its id and
                // md5 as text.
                for(int j=0; j<lengthJsonArr2; j++) {
                    JSONObject jsonmd5 = new JSONObject(jsonMainNode2.getString(j));
                    HashMap SObrasMd5 = new HashMap();
                    SObrasMd5.put("id", jsonmd5.get("id").toString());
                    SObrasMd5.put("md5", jsonmd5.get("md5").toString());
                    arrServerMd5.add(SObrasMd5);
                }

                String LogResult = arrServerMd5.toString();
                tools.Log("W",TAG,"arrayServerIds", LogResult);

                Long idObra;

                String NewMd5;
                String ObraMd5;
                String id;

                // Each server work falls into one of three cases: stored with the same md5, stored
                // with a different md5 (the md5 is rewritten), or not stored (the md5 is
                // inserted). In every case its id reaches the list that decides which local works
                // survive.
                for (HashMap rSObra : arrServerMd5) {
                    tools.Log("W",TAG,"Datos","idObra " + rSObra.get("id").toString());



                    id = rSObra.get("id").toString();
                    NewMd5 = rSObra.get("md5").toString();


                    ArrayList<Object> arrCObras = new ArrayList<>();
                    arrCObras = check_obra(dataBase, db, Long.parseLong(rSObra.get("id").toString()));

                    if(!arrCObras.isEmpty() ) {
                        tools.Log("W", TAG, "Resumen", "Obra " + rSObra.get("id").toString() + " Encontrada DATOS: " + arrCObras.toString());

                        Md5 rMd5 = (Md5) arrCObras.get(0);

                        ObraMd5 = rMd5.getMd5();

                        // The stored md5 and the server's must match exactly, case included, for
                        // the work to count as unchanged.
                        if( ObraMd5.equals(NewMd5)){
                        //Si son iguales "No Hacer nada"
                            tools.Log("W",TAG,"Log_Sync","La obra " + rMd5.getIdObra() + " no tiene cambios");
                        }
                        else{
                        //si NO estan sincronizadas "Actualizar"
                            idObra= rMd5.getIdObra();

                            arrayIdsObras.add(idObra);
                            update_md5(dataBase, db, idObra, NewMd5);

                        }
                        id = rSObra.get("id").toString();
                        arrayIdsObras.add(Long.parseLong(id));
                    }
                    else{
                        //No encontro la obra localmente, osea "Insertar md5"
                        tools.Log("W",TAG,"Resumen:","No encontro Obra Igual");
                        id = rSObra.get("id").toString();
                        arrayIdsObras.add(Long.parseLong(id));
                        insert_md5(dataBase, db, Long.parseLong(id), NewMd5);


                    }


                }



                tools.Log("W",TAG,"ids Obras: ", arrayIdsObras.toString());


                wsResponse.setObject(arrayIdsObras);

                // Without this call, endTransaction in the finally block would roll back every md5
                // change.
                db.setTransactionSuccessful();
            }
        }
        catch (JSONException e)
        {
            tools.Log("E",TAG,"parseResponse", e.getMessage());
            // A field missing or malformed after code 0 leaves no id list: as for any other failure
            // after connecting, code 1 with the timeout message
            if (wsResponse.getCode() == 0) {
                wsResponse.setCode(1);
                wsResponse.setMessage(mContext.getResources().getString(R.string.connection_timeout));
            }
        }
        finally
        {
            // Any exception too ends the transaction, rolling it back, and closes the database
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return wsResponse;
    }


    /**
     * Builds an Md5 with the work id in both id fields and inserts it through the open
     * transaction. The logged value is whatever dataBase.insert returns, and the method returns
     * true regardless.
     */
    private boolean insert_md5(DataBase dataBase, SQLiteDatabase db, Long idObra, String md5){
        //Incerta md5 des servidor a la base local.

        TableCatObrasMd5 tObrasMD5 = new TableCatObrasMd5(this.user);

        Md5 ObraMd5 = new Md5(idObra, idObra, md5);
        Long idObraMd5 = dataBase.insert(tObrasMD5, db,tObrasMD5.getContentValues(ObraMd5,true),false,"");
        tools.Log("W",TAG,"insert_md5","Registry saved correctly obra: " + idObraMd5);

        return true;

    }

    /**
     * Reads the md5 table, not the works table, through the transaction's db. An empty result
     * means no md5 was stored yet for that work.
     */
    private ArrayList<Object> check_obra(DataBase dataBase, SQLiteDatabase db, Long SidObra){
        //region Obtain Works
        ArrayList<Object> arrCObras = new ArrayList<>();
        TableCatObrasMd5 tObras = new TableCatObrasMd5(this.user);

        arrCObras = dataBase.getRows(db, tObras, "_id=" + SidObra, 1, null);



        //endregion

        return arrCObras;

    }

    /**
     * Uses the same values as insert_md5, but passes true and the where clause _id=idObra, the
     * form updateUser also uses to rewrite an existing row.
     */
    private boolean update_md5(DataBase dataBase, SQLiteDatabase db, Long idObra, String md5){
        //Update md5 des servidor a la base local.

        TableCatObrasMd5 tObrasMD5 = new TableCatObrasMd5(this.user);

        Md5 ObraMd5 = new Md5(idObra, idObra, md5);
        ContentValues contentValues = tObrasMD5.getContentValues(ObraMd5,true);
        long idObraMd5 = dataBase.insert(tObrasMD5, db,contentValues,true,"_id="+idObra);
        tools.Log("W",TAG,"update_md5","Registry saved correctly obra: " + idObraMd5);

        return true;

    }


    private void updateUser(){
        tools.Log("V",TAG,"updateUser","Starts");

        TableUsers tUsers = new TableUsers(this.user);

        DataBase dataBase = new DataBase(this.user, mContext, null, 1);
        // The type check ignores case, but the new type is written in uppercase. A supervisor with
        // a boss id above 0 becomes "D", and a director whose boss id came as 0 becomes "S"; an
        // id never sent (-1, code 5) changes neither.
        if(user.getUserType().equalsIgnoreCase("s")){
            //If he has a boss
            if(idJefeSup > 0){
               user.setUserType("D");
            }
        }
        else if (user.getUserType().equalsIgnoreCase("d")){
            //If has not a boss
            if(idJefeSup == 0){
                user.setUserType("S");
            }
        }
        tools.Log("D",TAG,"updateUser","user: " + user.toString());
        // Writes the possibly changed user back to the row matching its _id, passing no open db.
        dataBase.insert(tUsers, null,tUsers.getContentValues(user,false),true,"_id="+user.getId());

    }


    /**
     * Copies the database file from a fixed path to a fixed external storage path, one byte per
     * read until read returns -1. It returns true whether or not the copy succeeded.
     */
    private boolean save_db(){
        //Copia la base de datos local a la tarjeta SD

        FileInputStream fis = null;
        FileOutputStream fos = null;
        //Cambiar SecipDb.db por Nombre de DB en uso
        File f = new File("/data/data/com.elnorel.obraspublicas/databases/SecipDb.db");


        try {
            //Copy SecipDb.db to db_dump.db
            fis = new FileInputStream(f);

            fos = new FileOutputStream("/mnt/sdcard/db_dump.db");

            while (true) {
                int i = fis.read();
                if (i != -1) {fos.write(i);}
                else {
                    fos.flush();
                    break;
                }
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            try {
                fos.close();
                fis.close();
            } catch (IOException e2) {
            }
        }
        return true;
    }
}
