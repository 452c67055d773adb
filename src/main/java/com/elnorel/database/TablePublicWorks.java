/*
 * Maps PublicWork objects to and from rows of the public_works table, and removes works together
 * with the data tied to them. getContentValues writes each field under its column name. getObject
 * reads a cursor by fixed index, so the COLUMNS order set in the constructor is the order it
 * expects. DeleteFullPublicWork runs in the background and, inside one transaction, deletes each
 * work's contractor phones, addresses and contractor; its schedules, geolocations and
 * synchronizations; its physical progress rows with their picture rows and image files; and then
 * the work itself. It reports percent done to an optional dialog and a notification, and when no
 * dialog is shown it goes on to download the works whose ids it was given.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.dialogs.ProgressDialog;
import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.Picture;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.MainActivity;
import com.elnorel.utils.Notification;
import com.elnorel.utils.Tools;
import com.elnorel.webservices.DownloadPublicWork;

import java.io.File;
import java.util.ArrayList;

public class TablePublicWorks extends TableBase {
	private final String NAME = "public_works";
	public final String COLUMN_ID_SUPERVISOR = "id_supervisor";
	public final String COLUMN_ID_DIRECTOR = "id_director";
	private final String COLUMN_ID_CONTRACTOR = "id_contractor";
	private final String COLUMN_CONTRACT = "contract";
	private final String COLUMN_ID_STATUS = "id_status";
	private final String COLUMN_ID_SUB_STATUS = "id_sub_status";
	private final String COLUMN_WORK = "work";
	private final String COLUMN_WORK_ORDER = "work_order";
	private final String COLUMN_SIPRO = "sipro";
	private final String COLUMN_NORMATIVITY = "normativity";
	private final String COLUMN_LOCALITY = "locality";
	private final String COLUMN_TOWN = "town";
	private final String COLUMN_DIRECTOR = "director";
	private final String COLUMN_SUPERVISOR = "supervisor";
	private final String COLUMN_MANAGEMENT = "management";
	private final String COLUMN_LIST_STATUS = "list_status";
	private final String COLUMN_PHYSICAL_PROGRESS = "physical_progress";
	private final String COLUMN_FINANCIAL_PROGRESS = "financial_progress";
	private final String COLUMN_DOCUMENTAL_PROGRESS = "documental_progress";
	private final String COLUMN_LAST_PHYSICAL_PROGRESS = "last_physical_progress";	
	/**
	 * Index i here is the cursor index read in getObject, from _id at 0 to last_physical_progress
	 * at 20.
	 */
	private final ArrayList<String> COLUMNS;
	
	public TablePublicWorks(User user) {
		super(user);
		// Built as an anonymous ArrayList subclass with an initializer block, which is why it
		// declares a serialVersionUID.
		COLUMNS =  new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_SUPERVISOR);
				add(COLUMN_ID_DIRECTOR);
				add(COLUMN_ID_CONTRACTOR);
				add(COLUMN_CONTRACT);
				add(COLUMN_ID_STATUS);
				add(getColumnIdSubStatus());
				add(COLUMN_WORK);
				add(COLUMN_WORK_ORDER);
				add(COLUMN_SIPRO);
				add(COLUMN_NORMATIVITY);
				add(COLUMN_LOCALITY);
				add(COLUMN_TOWN);
				add(COLUMN_DIRECTOR);
				add(COLUMN_SUPERVISOR);
				add(COLUMN_MANAGEMENT);
				add(COLUMN_LIST_STATUS);
				add(COLUMN_PHYSICAL_PROGRESS);
				add(COLUMN_FINANCIAL_PROGRESS);
				add(COLUMN_DOCUMENTAL_PROGRESS);
				add(COLUMN_LAST_PHYSICAL_PROGRESS);
			}
		};
	}
	
	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		PublicWork publicWork = (PublicWork)object;
		ContentValues cV = new ContentValues();
		if(withId)
			cV.put(_ID, publicWork.getId());
		cV.put(COLUMN_ID_SUPERVISOR, publicWork.getIdSupervisor());
		cV.put(COLUMN_ID_DIRECTOR, publicWork.getIdDirector());
		cV.put(COLUMN_ID_CONTRACTOR, publicWork.getIdContractor());
		cV.put(COLUMN_CONTRACT, publicWork.getContract());
		cV.put(COLUMN_ID_STATUS, publicWork.getIdStatus());
		cV.put(getColumnIdSubStatus(), publicWork.getIdSubstatus());
		cV.put(COLUMN_WORK, publicWork.getWork());
		cV.put(COLUMN_WORK_ORDER, publicWork.getWorkOrder());
		cV.put(COLUMN_SIPRO, publicWork.getSipro());
		cV.put(COLUMN_NORMATIVITY, publicWork.getNormativity());
		cV.put(COLUMN_LOCALITY, publicWork.getLocality());
		cV.put(COLUMN_TOWN, publicWork.getTown());
		cV.put(COLUMN_DIRECTOR, publicWork.getDirector());
		cV.put(COLUMN_SUPERVISOR, publicWork.getSupervisor());
		cV.put(COLUMN_MANAGEMENT, publicWork.getManagment());
		cV.put(COLUMN_LIST_STATUS, publicWork.getListStatus());
		cV.put(COLUMN_PHYSICAL_PROGRESS, publicWork.getPhProgress());
		cV.put(COLUMN_FINANCIAL_PROGRESS, publicWork.getFinancialProgress());
		cV.put(COLUMN_DOCUMENTAL_PROGRESS, publicWork.getDocumentalProgress());
		cV.put(COLUMN_LAST_PHYSICAL_PROGRESS, publicWork.getLastPhProgress());
		return cV;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public ArrayList<String> getColumns() {
		return COLUMNS;
	}

	public String getColumnIdSubStatus() {
		return COLUMN_ID_SUB_STATUS;
	}

	public String getColumnPhysicalProgress(){
		return COLUMN_PHYSICAL_PROGRESS;
	}
	public String getColumnLastPhysicalProgress(){
		return COLUMN_LAST_PHYSICAL_PROGRESS;
	}
	
	@Override
	public Object getObject(Cursor c) {
		PublicWork publicWork = null;
		if(c != null){
			publicWork = new PublicWork(
				c.getInt(0),//_id
				c.getInt(1),//COLUMN_ID_SUPERVISOR,
				c.getInt(2),//COLUMN_ID_DIRECTOR,
				c.getInt(3),//COLUMN_ID_CONTRACTOR,
				c.getString(4),//COLUMN_CONTRACT,
				c.getString(5),//COLUMN_ID_STATUS,
				c.getInt(6),//COLUMN_ID_SUB_STATUS,
				c.getString(7),//COLUMN_WORK,
				c.getString(8),//COLUMN_WORK_ORDER,
				c.getString(9),//COLUMN_SIPRO,
				c.getString(10),//COLUMN_NORMATIVITY,
				c.getString(11),//COLUMN_LOCALITY,
				c.getString(12),//COLUMN_TOWN,
				c.getString(14),//COLUMN_SUPERVISOR
				c.getString(13),//COLUMN_DIRECTOR,
				c.getString(15),//COLUMN_MANAGEMENT
				c.getInt(16),//COLUMN_LIST_STATUS
				c.getInt(17),//COLUMN_PHYSICAL_PROGRESS
				c.getInt(18),//COLUMN_FINANCIAL_PROGRESS,
				c.getInt(19),//COLUMN_DOCUMENTAL_PROGRESS
				c.getInt(20));//COLUMN_LAST_PHYSICAL_PROGRESS
		}
		return publicWork;
	}
	
	/**
	 * With showDialog it locks the screen and shows a progress dialog; without it, it hands the
	 * ids to a DownloadPublicWork once deletion ends.
	 */
	public class DeleteFullPublicWork extends AsyncTask<Void, Integer, Integer>{
		
		private Context context;
		private DataBase dataBase;
		private final String TAG = "DeleteFullPublicWork";
		private ArrayList<Object> deletePublicWorks;
		private boolean showDialog = false;
		/**
		 * dialog is created only when showDialog is set; dialogAux comes from the caller and is
		 * only passed on to the download task.
		 */
		private ProgressDialog dialog, dialogAux;
		private Tools tools;
		private ArrayList<Long> ids;
		private User user;
		private Notification mNotification;
		
		public DeleteFullPublicWork(Context context, DataBase dataBase, ArrayList<Object> deletePublicWorks, boolean showDialog, ProgressDialog dialogAux, ArrayList<Long> ids, User user, Notification mNotification){
			tools = new Tools(context);
			tools.Log("V", TAG, "DeleteFullPublicWork", "Created");
			this.context = context;
			this.dataBase = dataBase;
			this.deletePublicWorks = deletePublicWorks;
			this.showDialog = showDialog;
			this.dialogAux = dialogAux;
			this.ids = ids;
			this.user = user;
			this.mNotification = mNotification;
		}
		
		@Override
		protected void onPreExecute(){
			tools.Log("V", TAG, "onPreExecute", "started");
			if(showDialog){
				tools.requestLockScreen(true);
				dialog = new ProgressDialog(context, context.getResources().getString(R.string.work_public_deleting), R.drawable.animation_generic, true);
				dialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			tools.Log("V", TAG, "doInBackground", "started");
			SQLiteDatabase db;
			int rows = 0, numPublicWorks = 0;
			// An empty list returns 0 before the database is opened.
			if(deletePublicWorks.isEmpty()){
				return rows;
			}
			
			// All deletions for every work share this single transaction, marked successful only
			// after the loop ends without an exception.
			db = dataBase.getWritableDatabase();
			db.beginTransaction();
			TablePhysicalProgress tPhysicalProgress = new TablePhysicalProgress(user);
			TablePictures tPictures = new TablePictures(user);
			
			try {
				for(Object obj : deletePublicWorks){
		    		// Clearing the static Notification.downloading flag stops the loop at the next
		    		// work; the loop then exits normally, so the transaction is still marked
		    		// successful and works already removed stay removed.
		    		if( !Notification.downloading){
						break;
					}
					PublicWork publicWork = (PublicWork)obj;
		    		/*Elimina los telefonos relacionados con el contratista*/
		    		rows += db.delete(new TablePhones(user).getName(), new TablePhones(user).getColumnIdContractor() + " = " + publicWork.getIdContractor(), null);
		    		/*Elimina la dirección relacionados con el contratista*/
					rows += db.delete(new TableAddresses(user).getName(), new TableAddresses(user).getColumnIdContractor() + " = " + publicWork.getIdContractor(), null);
					/*Elimina el contractor relacionados con la obra pública*/
					rows += db.delete(new TableContractors(user).getName(), "_id = " + publicWork.getIdContractor(), null);
		    		/*Elimina los calendarios relacionados con la obra pública*/
		    		rows += db.delete(new TableSchedules(user).getName(), new TableSchedules(user).getColumnIdPublicWork() + " = " + publicWork.getId(), null);
		    		/*Elimina todas las geolocalizaciones relacionadas con la obra pública*/
		    		rows += db.delete(new TableGeolocations(user).getName(), new TableGeolocations(user).getColumnIdPublicWork() + " = " + publicWork.getId(), null);
		    		// Together with the deletes above, contractor data is matched by the work's
		    		// contractor id and schedules, geolocations and synchronizations by the work
		    		// id; each delete's row count adds to rows, the total across all tables.
		    		rows += db.delete(new TableSynchronizations(user).getName(), new TableSynchronizations(user).getColumnIdPublicWork() + " = " + publicWork.getId(), null);

		    		/*ELimina todos los avances físicos, las imágenes relacionadas con el avance físico y la obra pública*/
		    		ArrayList<Object>lstPhysicalProgressRelated = dataBase.getRows(db, tPhysicalProgress, tPhysicalProgress.getColumnIdPublicWork() + " = " + publicWork.getId(), 0, "");
		    		// For each progress row, its picture rows are read, deleted from the table and
		    		// their image files removed from disk, then the progress row itself is
		    		// deleted.
		    		for(Object objPh : lstPhysicalProgressRelated){
			    		if( !Notification.downloading){
							break;
						}
		    			// Cancellation is checked only here, once per progress row; on cancel the
		    			// transaction ends without being marked successful, the dialog closes and
		    			// null is returned.
		    			if(this.isCancelled()){
		    				db.endTransaction();
		    				db.close();
		    				tools.closeDialog(dialog);
		    				return null;
		    			}
		    			/*obtiene todas las imagenes relacionadas con el avance físico*/
		    			ArrayList<Object> picturesLst = dataBase.getRows(db, tPictures, tPictures.getColumnIdPhysicalProgress() + " = "+((PhysicalProgress)objPh).getId(), 0, null);
		    			/*ELimina las imagenes relacionadas con el avance físico*/
		    			rows += db.delete(tPictures.getName(), tPictures.getColumnIdPhysicalProgress() + " = " + ((PhysicalProgress)objPh).getId(), null);
		    			// A missing file is skipped; a failed delete or a CantWriteException ends
		    			// the transaction unmarked and returns null, while files removed earlier
		    			// in the run stay gone.
		    			if(!picturesLst.isEmpty()){
		    				for(Object objPic : picturesLst){
					    		if( !Notification.downloading){
									break;
								}
		    					try {
		    						if(new File(tools.getRealImagesPath() + ((Picture)objPic).getCode()).exists()){
										if(!tools.deleteImage(tools.getRealImagesPath(), ((Picture)objPic).getCode())){
											db.endTransaction();
		    								db.close();
		    								tools.closeDialog(dialog);
		    								return null;
										}	
		    						}
								} catch (Tools.CantWriteException e) {
									db.endTransaction();
		    						db.close();
		    						tools.closeDialog(dialog);
		    						return null;
								}
		    				}
		    			}
		    			/*ElIMINA el avance físico*/
			    		rows += db.delete(tPhysicalProgress.getName(), "_id = " + ((PhysicalProgress)objPh).getId(), null);
					}

		    		/*ELIMINA la obra pública*/
					rows += db.delete(getName(), "_id = " + publicWork.getId(), null);
		    		// Percent of works done is multiplied before dividing so integer division
		    		// keeps precision: 3 of 4 works gives 300/4 = 75.
		    		numPublicWorks += 1;
		    		publishProgress(((numPublicWorks*100)/deletePublicWorks.size()));
		    	}
			
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				tools.Log("E", TAG, "doInBackground", e.getMessage());
			} finally{
				db.endTransaction();
		    	db.close();
			}
			return rows;
		}
		
		@Override
		protected void onProgressUpdate(Integer...progress){
			// The dialog exists only when showDialog is set, hence the guard; the notification is
			// updated either way.
			if(showDialog){
				dialog.setProgress(progress[0]);
			}
			mNotification.publishProgress(Notification.ID_NOTIFICATION_PUBLIC_WORKS, progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer rows){
			tools.Log("V", TAG, "onPostExecute", "started");
			if(showDialog){
				MainActivity.isLogin = false;
		    	tools.closeDialog(dialog);
		    	// Null means an early exit and zero or less means nothing was deleted; both cases
		    	// are only logged.
		    	if(rows == null || rows<=0){
		    		tools.Log("E", TAG, "onPostExecute", "No se pudo eliminar la obra, de la base de datos.");
		    	}
			}else{
				// Copies the ids into a new list before passing it, with 0, dialogAux and the
				// notification, to the download task.
				ArrayList<Long> list = new ArrayList<Long>();
				for(Long id : ids){
					list.add(id);
				}
				// If downloading was switched off during deletion, no download starts; a cancel
				// toast is shown and the notification is closed instead.
				if( Notification.downloading){
					new DownloadPublicWork(context, tools, user, list, 0, dialogAux, mNotification).execute();
				}else{
					MainActivity.isLogin = false;
					tools.closeDialog(dialog);
					tools.toastJabi(context, context.getResources().getString(R.string.downloading_cancel), Toast.LENGTH_LONG, Gravity.BOTTOM, 3);
					mNotification.close(Notification.ID_NOTIFICATION_PUBLIC_WORKS);
				}
			}
		}
		
	}
	
	

}
