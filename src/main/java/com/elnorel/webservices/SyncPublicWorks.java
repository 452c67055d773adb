/*
 * Uploads the current user's pending synchronization rows to the web service as an AsyncTask, one
 * public work per request. onPreExecute locks the screen and shows a progress dialog.
 * doInBackground reads the rows ordered by work and physical progress and groups them into
 * ObjectToSync payloads. It posts each payload through sendObject, synchronize and parseResponse,
 * then writes the returned external ids and work progress back with refreshPhysicalProgressInfo,
 * inside a database transaction that is committed once a work is accepted. Pictures met on the way
 * are gathered in picturesToSync; onPostExecute hands them, with the dialog, to SendImage, and
 * with none it refreshes the list and closes the dialog.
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
import com.elnorel.database.TableCatSubStatus;
import com.elnorel.database.TableGeolocations;
import com.elnorel.database.TablePhysicalProgress;
import com.elnorel.database.TablePictures;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableSynchronizations;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.Geolocation;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.SubStatus;
import com.elnorel.pojos.Sync;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para sincronizar los avances físicos, imágenes y subdescripcion de las obras
 * 
 */
public class SyncPublicWorks extends AsyncTask<Void, Integer, WSResponse>{

	/**
	 * Log tag passed to every tools.Log call in this class.
	 */
	private final String TAG = "SyncPublicWorks";

	/**
	 * Connect and read timeout in milliseconds.
	 */
	private final int TIMEOUT = 5000;

	/**
	 * Used for resources and the dialog; onPostExecute casts it to PublicWorksActivity when the
	 * run succeeds with no pictures, so it must be that activity in that case.
	 */
	private Context mContext;//Contexto

	/**
	 * Created in onPreExecute and moved by onProgressUpdate; it is either closed here or handed on
	 * to SendImage.
	 */
	private ProgressDialog dialog;
	/**
	 * Filled in doInBackground and read in onPostExecute; AsyncTask runs the second only after the
	 * first has returned.
	 */
	private ArrayList<WSSynchronization.PictureToSync> picturesToSync;

	private Tools tools;

	/**
	 * Scopes every table object and query, and supplies the external id and token sent with each
	 * request.
	 */
	private User mUser;

	/**
	 * Constructor
	 */
	public SyncPublicWorks(final Context context,
			final Tools tools ,
			final User user){
		// Only stores its collaborators; no database or network work starts until the task is
		// executed.
		this.tools = tools;
		this.tools.Log("V", TAG, "SyncPublicWorks", "Created");
		this.mContext = context;
		this.mUser = user;
		picturesToSync = new ArrayList<>();
	
	}

	@Override
	protected void onPreExecute() {
		tools.Log("V", TAG, "onPreExecute", "started");
		// The screen stays locked until closeDialog runs, either here or after a failure or
		// cancellation.
		tools.requestLockScreen(true);
		dialog = new ProgressDialog( mContext,
				mContext.getResources().getString(R.string.syncing_work_public),
				R.drawable.progress_zero, true );
		dialog.show();
	}

	@Override
	protected WSResponse doInBackground(Void... params) {
		tools.Log("V", TAG, "doInBackground", "started");
		// Default result: code 1 with the no-network message, returned unchanged when the user has
		// no pending rows.
		WSResponse response = new WSResponse(
				1, mContext.getResources().getString(R.string.no_network), null);
		/*VARIABLES*/
		int success = 0;

		/*OBJECTOS PARA LA BASE DE DATOS*/
		DataBase dataBase;
		SQLiteDatabase db;
		dataBase = new DataBase(mUser, mContext, null, 1);
		db = dataBase.getWritableDatabase();
		// Only one transaction is open at a time; it is restarted after each accepted work and
		// ended once after the loop.
		db.beginTransaction();
		TableSynchronizations tSynchronizations = new TableSynchronizations( mUser );
		// Ordering by work and then by physical progress keeps each work's rows together, which
		// the loop needs because it sends a work only when the work id changes.
		ArrayList<Object> synchronizations = dataBase.getRows( db, tSynchronizations,
				tSynchronizations.getColumnIdUser() + " = " + mUser.getId(),
				0 ,
				tSynchronizations.getColumnIdPublicWork() + " ASC, " +
						tSynchronizations.getColumnIdPhysicalProgress() + " ASC" );
		//Si existen registros, se inicia el proceso
		if( !synchronizations.isEmpty() ){
			boolean failed = false;
			int x = 0,
					size = 0;
			// Sync rows of the current work that carry no picture; they are deleted only after the
			// server accepts the work.
			ArrayList<Long> idsToDelete = new ArrayList<Long>();
			Sync syncTemp = null;
			WSSynchronization.ObjectToSync objectToSync = null;
			WSSynchronization wsSynchronization = new WSSynchronization();
			WSSynchronization.PPToSync physicalProgressToSync = null;
			// Starting at 0 makes the first row with a nonzero work id count as a work change,
			// which opens the first ObjectToSync.
			long idPublicWork = 0;
			long idPhysicalProgress = 0;
			// Local records kept in the same order as their PPToSync entries, so the n-th id in
			// the reply can be paired with the n-th record.
			ArrayList<PhysicalProgress> physicalProgresses = new ArrayList<PhysicalProgress>(); 
			size = synchronizations.size();

			//Ciclo para agrupar los registros por obra; cada obra se envía al cambiar de obra
			for(Object synchronization : synchronizations){
				// x counts visited rows; the final send below runs only when x reaches size, that
				// is, when the loop was not left by break.
				x++;
				// A cancelled task sends no more works; onCancelled closes the dialog
				if(isCancelled()){
					failed = true;
					break;
				}
				syncTemp = (Sync)synchronization;
	

				// On a work change, the open PPToSync is closed, the previous work is sent, and a
				// new ObjectToSync is started for this row's work.
				if(idPublicWork != syncTemp.getIdPublicWork()){
					if(physicalProgressToSync != null){
						objectToSync.getPhysicalProgressToSync().add(physicalProgressToSync);
						physicalProgressToSync = null;
					}
					idPublicWork = syncTemp.getIdPublicWork();

					if ( objectToSync != null ) {

						// syncTemp already belongs to the new work here; sendObject uses it only
						// in its log line.
						response = sendObject( dataBase, db, syncTemp, objectToSync, idsToDelete);

						if ( response.getCode() == 0 ) {

							// The reply's idPhysicalProgress text is wrapped as {"ids": ...} so
							// that it parses as a JSON object holding the id array.
							response = refreshPhysicalProgressInfo(objectToSync.getIdPublicWork(), response, dataBase, db,
									"{\"ids\":" + ((Updates) response.getObject()).getIds() + "}",
									((Updates) response.getObject()).getProgress(),
									physicalProgresses);

							if ( response.getCode() == 0) {

								physicalProgresses.clear();
								success++;
								// The server has this work: its local changes are committed now,
								// so that a later work's failure does not undo them
								db.setTransactionSuccessful();
								db.endTransaction();
								db.beginTransaction();

								// Progress is scaled by rows, not works, with integer division:
								// with 10 rows and a second work accepted, 2*60/10 = 12.
								publishProgress(success * 60/size);

							}else{
								failed = true;
								break;
							}
						}else{
							failed = true;
							break;
						}
					}

	
					// Cleared only after the previous work was sent, so that only the rows of the
					// work now starting are collected.
					idsToDelete.clear();
					objectToSync = wsSynchronization.new ObjectToSync();
					objectToSync.setPhysicalProgressToSync(new ArrayList<WSSynchronization.PPToSync>());

					// The substatus sent is the external id from getSubstatus, which returns a
					// default object when the lookup fails.
					objectToSync.setIdPublicWork(syncTemp.getIdPublicWork());
					//Encontrar subdescrpición
					objectToSync.setIdSubStatus(getSubstatus(dataBase, db, syncTemp.getIdPublicWork()).getIdExternal());
				}

				// A new PPToSync opens only for rows that name a physical progress; later rows of
				// the same progress reuse it, so their pictures collect under one entry.
				if(physicalProgressToSync == null){

					if(syncTemp.getIdPhysicalProgress() > 0){
						//Encontrar avance físico
						PhysicalProgress physicalProgress = getPhysicalProgress(dataBase, db, syncTemp.getIdPhysicalProgress(), syncTemp.getIdPublicWork());
						physicalProgressToSync = wsSynchronization.new PPToSync();
						physicalProgressToSync.setDate(physicalProgress.getDate());
						physicalProgressToSync.setIdPhysicalProgress(physicalProgress.getIdExternal());
						physicalProgressToSync.setObservations(physicalProgress.getObservations());
						physicalProgressToSync.setProgress(physicalProgress.getProgress());
						physicalProgressToSync.setPicturesToSync(new ArrayList<WSSynchronization.PictureToSync>());
						// Keeps the local id of the open entry so that the next row can detect a
						// change of physical progress.
						idPhysicalProgress = physicalProgress.getId();
						physicalProgresses.add(physicalProgress);
					}
				}else{
					//Revisar aqui
					if(idPhysicalProgress != syncTemp.getIdPhysicalProgress()){
						// A different progress id closes the open entry; if the new row names no
						// progress, no entry stays open.
						objectToSync.getPhysicalProgressToSync().add(physicalProgressToSync);
						if(syncTemp.getIdPhysicalProgress() > 0){
							//Encontrar avance físico
							PhysicalProgress physicalProgress = getPhysicalProgress(dataBase, db, syncTemp.getIdPhysicalProgress(), syncTemp.getIdPublicWork());
							physicalProgressToSync = wsSynchronization.new PPToSync();
							physicalProgressToSync.setDate(physicalProgress.getDate());
							physicalProgressToSync.setIdPhysicalProgress(physicalProgress.getIdExternal());
							physicalProgressToSync.setObservations(physicalProgress.getObservations());
							physicalProgressToSync.setProgress(physicalProgress.getProgress());
							physicalProgressToSync.setPicturesToSync(new ArrayList<WSSynchronization.PictureToSync>());
							idPhysicalProgress = physicalProgress.getId();
							physicalProgresses.add(physicalProgress);
						}
						else{
							physicalProgressToSync = null;
						}
					}
				}

				// Picture rows are attached to the open physical-progress entry and also kept for
				// the upload after this task; only rows without a picture are queued for deletion.
				if(syncTemp.getIdPicture() > 0){
					//Encontrar imagen
					WSSynchronization.PictureToSync pictureToSync = getPicture(dataBase, db, wsSynchronization, syncTemp.getIdPicture());
					// Copies the work id onto the picture, since a picture row alone does not
					// carry it.
					pictureToSync.setIdPublicWork(idPublicWork);
					physicalProgressToSync.getPicturesToSync().add(pictureToSync);
					picturesToSync.add(pictureToSync);
				}
				else{
					idsToDelete.add(syncTemp.getId());
				}
			}

			// Sends the last work, which no work change follows, but only when the loop finished
			// without failure or cancellation.
			if ( !failed && x == size ) {
				if( physicalProgressToSync != null ) {
					objectToSync.getPhysicalProgressToSync().add(physicalProgressToSync);
				}
				if ( objectToSync != null ) {
					response = sendObject( dataBase, db, syncTemp, objectToSync, idsToDelete);
					if ( response.getCode() == 0 ) {
						response = refreshPhysicalProgressInfo(objectToSync.getIdPublicWork(), response, dataBase, db,
								"{\"ids\":" + ((Updates) response.getObject()).getIds() + "}",
								((Updates) response.getObject()).getProgress(),
								physicalProgresses);

						if ( response.getCode() == 0) {
							physicalProgresses.clear();
							success++;
							// With a single work, this gives 1*60/size, for example 60 / 4 rows =
							// 15.
							publishProgress(success * 60/size);
						}
					}
				}
			}
		}

		// The last work's local changes are committed only when the final response has code 0. A
		// failure rolls back the deletions and progress updates of the work that failed; works
		// sent before it were committed as the server took them. With no pending rows the response
		// keeps code 1 and the no-network message.
		if( response.getCode() == 0 )
			db.setTransactionSuccessful();
		db.endTransaction();
		// The connection and the helper are closed only after the transaction has ended.
		db.close();
		dataBase.close();

		return response;
	}

	/**
	 * result is the same object as response, so any code or message set here reaches the caller. A
	 * JSONException is only logged and leaves the code as it was.
	 */
	private WSResponse refreshPhysicalProgressInfo(Long idPublicWork, WSResponse response, DataBase dataBase,
												   SQLiteDatabase db, String data, int progress,
												   ArrayList<PhysicalProgress> physicalProgresses){

		tools.Log("E", TAG, "refreshPhysicalProgressInfo", String.valueOf(progress));
		WSResponse result = response;
		try {
			JSONObject jsonMainNode = new JSONObject(data);
			JSONArray jsonArr = jsonMainNode.optJSONArray("ids");
			int lengthJsonArr = jsonArr.length();
			String where = "";
			PhysicalProgress pP;
			Long idExternal = 0L, rowsAffected = 0L;
			ContentValues value = new ContentValues();
			ArrayList<Object> aux;
			TablePhysicalProgress tPhysicalProgress = new TablePhysicalProgress(mUser);
			TablePublicWorks tPublicWorks = new TablePublicWorks(mUser);

			ContentValues valueProgress = new ContentValues();
			// Example: reply progress 75 with a stored phProgress of 60 writes 75 to the current
			// column and 60 to the last-progress column.
			valueProgress.put(tPublicWorks.getColumnPhysicalProgress(), progress);
			where = "_id=" + idPublicWork;
			aux = dataBase.getRows(db, tPublicWorks, where, 1, null);
			PublicWork pWAux = null;
			if ( !aux.isEmpty() ){
				pWAux = (PublicWork) aux.get(0);
			}
			if( pWAux != null){
				valueProgress.put(tPublicWorks.getColumnLastPhysicalProgress(), pWAux.getPhProgress());
			}

			where = "_id=" + idPublicWork;
			// Called with true and the _id clause; a returned count of 0 or less marks the whole
			// reply as failed with code 1.
			rowsAffected = dataBase.insert(tPublicWorks, db, valueProgress, true , where);
			if(rowsAffected <= 0){
				result.setCode(1);
				result.setMessage("La base de datos no se ha podido actualizar.");
			}
			else{
				tools.Log("I", TAG, "refreshPhysicalProgressInfo", "PublicWork progress updated to: " + progress);
				// Pairs by position: ids[n] goes to physicalProgresses.get(n), so the reply must
				// list the ids in the order the entries were sent.
				for(int n = 0; n < lengthJsonArr; n++){
					value.clear();
					idExternal = jsonArr.getLong(n);
					pP = physicalProgresses.get(n);
					// Only records that have no external id yet receive one; a failed write sets
					// code 1 but the loop continues with the next id.
					if( pP.getIdExternal() == 0 ){
						value.put(tPhysicalProgress.getColumnIdExternal(), idExternal);
						where = "_id=" + pP.getId();
						rowsAffected = dataBase.insert(tPhysicalProgress, db, value, true , where);
						if(rowsAffected <= 0){
							result.setCode(1);
							result.setMessage("La base de datos no se ha podido actualizar.");
						}
						else{
							pP.setIdExternal(idExternal);
							tools.Log("I", TAG, "refreshPhysicalProgressInfo", "PhysicalProgress updated to: " + pP.toString());
						}
					}
				}
			}
		} catch (JSONException e) {
			tools.Log("E", TAG, "refreshPhysicalProgressInfo", e.getMessage());
		}
		return result;
	}

	/**
	 * Envia un objeto JSON con un registro que se encontrat en sincronización
	 */
	private WSResponse sendObject(DataBase dataBase, SQLiteDatabase db, 
			Sync syncTemp, WSSynchronization.ObjectToSync objectToSync , ArrayList<Long> idsToDelete){
		// Posts one work and, only when the reply code is 0, deletes its queued sync rows inside
		// the open transaction, so a later rollback restores them.
		WSResponse response;

		tools.Log("I", TAG, "sendObject", "SyncId: " + syncTemp.getId() + " | "
				+ "idUser: " + mUser.getId() + " | "
				+ "{" + objectToSync.toString() + "}");
		String strToSync = getData( objectToSync );
		response = synchronize( strToSync );

	
		if(response.getCode() == 0){
			TableSynchronizations tSynchronizations = new TableSynchronizations( mUser );
		
			int deletedOk = 0;
			for(Long id : idsToDelete){
				// Stops at the first delete that removes no row. Example: with 3 ids and the
				// second delete failing, deletedOk is 1 < 3, so the reply becomes code 1 with the
				// database error message.
				if(dataBase.delete(tSynchronizations, db, "_id=" + id) < 1)
				{ 
					break;
				}
				else{
					deletedOk++;
				}
			}
			if(deletedOk < idsToDelete.size()){
				response.setCode(1); 
				response.setMessage(mContext.getResources().getString(R.string.data_base_error));
			}
		}
		return response;
	}

	private String getData(WSSynchronization.ObjectToSync wsSync) {

		// The result has the shape &idUser=…&token=…&data=…; on an encoding error, the parts built
		// so far are returned.
		String data ="";

		try {

			// The body begins with '&'. The idUser value, a number, is appended as it is; the token
			// and data values are URL-encoded.
			data  += "&" + URLEncoder.encode( "idUser", "UTF-8" ) + "=" + mUser.getIdExternal();
			data +=	"&" + URLEncoder.encode( "token", "UTF-8" )   + "=" + URLEncoder.encode( mUser.getToken(), "UTF-8" );
			data +=	"&" + URLEncoder.encode( "data", "UTF-8" ) + "=" + URLEncoder.encode( " {" + wsSync.toString() + "}", "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			tools.Log( "E", TAG, "getData", e.getMessage() );
		}

		return data;

	}

	/**
	 * Obtiene un objeto JSON y establece una conexión con el servicio web
	 * que se encarga de recibir la información.
	 */
	private WSResponse synchronize( String data ){

		// This default is returned whenever an exception stops the exchange; its message changes
		// once the connection is configured.
		WSResponse wsResponse = new WSResponse(1,
				mContext.getResources().getString( R.string.no_network ), null);

		URL url;
		URLConnection urlConn;
		OutputStreamWriter wr;
		BufferedReader rd = null;
		StringBuilder sb = null;
		String line;

		try {

			// The endpoint is assembled from the Values constants: server, application path and
			// sync action.
			url = new URL(Values.SERVER + Values.APP + Values.ACTION_SYNC);
			tools.Log("I", TAG, "synchronize", "Url to create connection: " + url);
			urlConn = url.openConnection();
			tools.Log("I", TAG, "synchronize", "Connection created");
			// Output enabled means that, for an http URL, the request goes out as a POST carrying
			// the form body.
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setConnectTimeout(TIMEOUT);
			urlConn.setReadTimeout(TIMEOUT);
			// From this point on, any failure reports the timeout message; before it, the
			// no-network message stands.
			wsResponse.setMessage(mContext.getResources().getString( R.string.connection_timeout ));

			wr = new OutputStreamWriter( urlConn.getOutputStream() );
			tools.Log("I", TAG, "synchronize", "URLConnection configured");
			wr.write( data );
			wr.flush();
			wr.close();
			tools.Log("I", TAG, "synchronize", "Data has been sent");

			rd = new BufferedReader( new InputStreamReader( urlConn.getInputStream() ) );
			tools.Log("I", TAG, "synchronize", "BufferedReader created");

			sb = new StringBuilder();
			while ( ( line = rd.readLine() ) != null ) {
				// Lines are joined with a space, so a multi-line JSON reply becomes a single
				// string for parseResponse.
				sb.append( line + " " );
			}
			tools.Log("I", TAG, "synchronize", "Response: " + sb.toString());
			// The parsed reply replaces the default only when the whole body was read without an
			// exception.
			wsResponse = parseResponse(sb.toString());
		} catch( Exception e ) {
			tools.Log( "E", TAG, "synchronize", e.getMessage() );
		}finally  {
			try
			{
				// When a failure came before the reader was opened, rd is null; the exception from
				// this call is caught and logged, and the response set so far is returned.
				rd.close();
			}catch(Exception e){
				tools.Log( "E", TAG, "synchronize", e.getMessage() );
			}
		}
		return wsResponse;
	}

	/**
	 * Obtiene un objeto JSON en formtao String y lo parsea para obtener un objeto JAVA
	 * del tipo WSResponse
	 */
	private WSResponse parseResponse( String data ) {

		// Expects the keys code, message, idPhysicalProgress and progress. A missing key throws
		// JSONException after the earlier fields were set, and those values are kept. A
		// non-numeric code or progress throws NumberFormatException, which passes this catch and
		// is caught in synchronize, so that caller keeps its timeout response.
		WSResponse wsResponse = new WSResponse( 1,
				mContext.getResources().getString( R.string.no_network ), null );
		Updates updates;
		try {
			JSONObject jsonResponse = new JSONObject( data );
			wsResponse.setCode( Integer.parseInt( jsonResponse.get( "code" ).toString() )  );
			wsResponse.setMessage(jsonResponse.get("message").toString());
			updates = new Updates( jsonResponse.get( "idPhysicalProgress" ).toString(), Integer.parseInt( jsonResponse.get( "progress" ).toString() ) );
			wsResponse.setObject( updates );
			tools.Log("I", TAG, "parseResponse", data);

		} catch ( JSONException e ) {
			tools.Log( "E", TAG, "parseResponse", e.getMessage() );
		}
		return wsResponse;
	}

	/**
	 * Reply data: idPhysicalProgress holds the raw JSON text of the returned id list, and
	 * publicWorkProgress holds the work's new progress.
	 */
	class Updates{
		private String idPhysicalProgress;
		private int publicWorkProgress;
		public Updates(String idPhysicalProgress, int publicWorkProgress){
			this.idPhysicalProgress = idPhysicalProgress;
			this.publicWorkProgress = publicWorkProgress;
		}
		public String getIds(){
			return this.idPhysicalProgress;
		}
		public int getProgress(){
			return this.publicWorkProgress;
		}
	}

	/**
	 * Regresa el objeto de substatus de una obra, segun su identificador
	 */
	private SubStatus getSubstatus(DataBase dataBase, SQLiteDatabase db, long idPublicWork) {
		// Looks up the work, then its substatus row. Any exception is swallowed, and a default
		// SubStatus built from fixed values is returned instead, so callers never receive null.
		SubStatus substatus = null;
		ArrayList<Object> arrPw = new ArrayList<Object>(), arrSs = new ArrayList<Object>();
		TablePublicWorks tPublicWorks = new TablePublicWorks( mUser );
		TableCatSubStatus tCatSubStatus = new TableCatSubStatus( mUser );

		try {

			arrPw = dataBase.getRows(db, tPublicWorks, "_id=" + idPublicWork, 1, "");

			if(!arrPw.isEmpty()){
				arrSs = dataBase.getRows(db, tCatSubStatus, "_id=" + ((PublicWork)arrPw.get(0)).getIdSubstatus(), 1, "");

				if(!arrSs.isEmpty())
					substatus = (SubStatus)arrSs.get(0);
			}
		} catch (Exception e) { }

		if( substatus == null )
			substatus = new SubStatus( 1L, 10L, "Seleccionar" );
		return substatus;
	}

	/**
	 * regresa un objeto avance físico, segun el identificador proporcionado
	 */
	private PhysicalProgress getPhysicalProgress( DataBase dataBase, SQLiteDatabase db, 
			long idPhysicalProgress , long idPublicWork ) {

		// Returns null when no row has this local id.
		ArrayList<Object> arrPp = new ArrayList<Object>();
		PhysicalProgress physicalProgress = null;
		TablePhysicalProgress tPhysicalProgress = new TablePhysicalProgress( mUser );

		arrPp = dataBase.getRows(db, tPhysicalProgress, "_id=" + idPhysicalProgress, 1, "");

		if( !arrPp.isEmpty() ){
			physicalProgress = (PhysicalProgress)arrPp.get( 0 );
		}

		return physicalProgress;
	}

	/**
	 * regresa un objeto de una imagen y con la información de su geolocalización
	 */
	private WSSynchronization.PictureToSync getPicture( DataBase dataBase, SQLiteDatabase db,
			WSSynchronization wsSynchronization, long idPicture ) {

		// Fields stay unset when the picture or geolocation row is missing; the geolocation is the
		// first row whose picture column matches.
		WSSynchronization.PictureToSync pictureToSync = wsSynchronization.new PictureToSync();
		ArrayList<Object> arrPic = new ArrayList<Object>(), arrGeo = new ArrayList<Object>();
		TablePictures tPictures = new TablePictures( mUser );
		TableGeolocations tGeolocations = new TableGeolocations( mUser );

		arrPic = dataBase.getRows(db, tPictures, "_id=" + idPicture, 1, "");
		arrGeo = dataBase.getRows(db, tGeolocations, tGeolocations.getColumnIdPicture() + "=" + idPicture, 1, "");

		if(!arrPic.isEmpty()){
			Picture picture = (Picture)arrPic.get(0);
			pictureToSync.setCode("");
			// The index is sent one higher than stored: a stored 0 becomes 1.
			pictureToSync.setIndex(picture.getIndex() + 1);
			pictureToSync.setIdPicture(picture.getId());
			pictureToSync.setObservations(picture.getDescription());
		}

		if(!arrGeo.isEmpty()){
			Geolocation geolocation = (Geolocation)arrGeo.get(0);
			pictureToSync.setLatitude(geolocation.getLatitude());
			pictureToSync.setLongitude(geolocation.getLongitude());
		}

		return pictureToSync;
	}

	/**
	 * Registra en el log el elemento referido por el registro de sincronización
	 * y elimina dicho registro
	 */
	private boolean sendSyncData( DataBase dataBase, SQLiteDatabase db, Sync syncTemp ) throws IndexOutOfBoundsException {
		// Logs the element the row refers to, checking picture, then physical progress, then work,
		// and then deletes the sync row. It returns false when no row was deleted. A missing
		// referenced row makes get(0) throw the declared IndexOutOfBoundsException. The substatus
		// swap changes only the in-memory copy used for the log.
		TablePictures tPictures = new TablePictures( mUser );
		TableGeolocations tGeolocations = new TableGeolocations( mUser );
		TablePhysicalProgress tPhysicalProgress = new TablePhysicalProgress( mUser );
		TablePublicWorks tPublicWorks = new TablePublicWorks( mUser );
		TableCatSubStatus tCatSubStatus = new TableCatSubStatus( mUser );
		TableSynchronizations tSynchronizations = new TableSynchronizations( mUser );
		boolean success = true;

		if(syncTemp.getIdPicture() != 0){
			Picture picture = (Picture)dataBase.getRows(db, tPictures, "_id=" + syncTemp.getIdPicture(), 1, "").get(0);
			tools.Log("I", TAG, "sendSyncData", "picture: " + picture.toString());
			if(syncTemp.getIdGeolocation() > 0){
				Geolocation geolocation = (Geolocation)dataBase.getRows(db, tGeolocations,
						"_id=" + syncTemp.getIdGeolocation(), 1, "").get(0);
				tools.Log("I", TAG, "sendSyncData", "geolocation: " + geolocation.toString());
			}
		}
		else if(syncTemp.getIdPhysicalProgress() != 0){
			PhysicalProgress physicalProgress = (PhysicalProgress)dataBase.getRows(db, tPhysicalProgress,
					"_id=" + syncTemp.getIdPhysicalProgress(), 1, "").get(0);
			tools.Log("I", TAG, "sendSyncData", "physicalProgress: " + physicalProgress.toString());
		}
		else if(syncTemp.getIdPublicWork() != 0){
			PublicWork publicWork = (PublicWork)dataBase.getRows(db, tPublicWorks,
					"_id=" + syncTemp.getIdPublicWork(), 1, "").get(0);
			publicWork.setIdSubstatus(((SubStatus)dataBase.getRows(db, tCatSubStatus,
					"_id=" + publicWork.getIdSubstatus(), 1, "").get(0)).getIdExternal());
			tools.Log("I", TAG, "sendSyncData", "publicWork: " + publicWork.toString());
		}

		if(dataBase.delete(tSynchronizations, db, "_id=" + syncTemp.getId()) < 1)
			success = false;
		return success;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is the 0 to 60 value published by doInBackground.
		dialog.setProgress( progress[0] );
	}

	@Override
	protected void onCancelled( WSResponse response ) {
		// Only the dialog and the screen lock are released; works committed before the
		// cancellation stay committed.
		closeDialog();
	}

	@Override
	protected void onPostExecute( WSResponse response ) {
		tools.Log("V", TAG, "onPostExecute", "started");
		if(response.getCode() == 0){
			if( !picturesToSync.isEmpty() ){
				// SendImage takes over the same dialog and receives the picture count as its
				// total.
				new SendImage( mContext, dialog , mUser, picturesToSync, picturesToSync.size()).execute();
			} else {
				// Resets the selection and refills the list so that it shows the updated progress
				// values.
				PublicWorksActivity.itemSelected = 0;
				( (PublicWorksActivity)mContext).new FillAdapter().execute();
				tools.toastJabi( mContext, tools.getRandomMessage( R.array.synced ), Toast.LENGTH_SHORT, Gravity.BOTTOM, 0 );
				closeDialog();
			} 
		}else{
			closeDialog();
			tools.toastJabi(mContext, response.getMessage(), Toast.LENGTH_SHORT, Gravity.BOTTOM, 2);
		}
	}

	private void closeDialog() {
		// Always unlocks the screen, but dismisses the dialog only while it is showing, so a
		// second call does not dismiss it again.
		tools.requestLockScreen(false);
		if( ( dialog != null ) && ( dialog.isShowing() ) )
			dialog.dismiss();
	} 
}
