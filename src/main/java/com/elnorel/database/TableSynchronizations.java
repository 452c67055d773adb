/*
 * Converts Sync rows to and from synchronizations; each row points at a user, public work,
 * physical progress, picture and geolocation. insertSync uses DataBase.getRows and DataBase.insert
 * to add a row only when no queued row has the same four ids. TableImaginaryPublicWorks counts
 * these rows per work to flag it as not synced. Passing one db through both calls keeps the check
 * and the insert in the caller's transaction.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.pojos.Sync;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps Sync to the synchronizations table: the changes waiting to be sent.
 */
public class TableSynchronizations extends TableBase {
	private final String NAME = "synchronizations";
	private final String COLUMN_ID_USER = "id_user";
	private final String COLUMN_ID_PUBLIC_WORK = "id_public_work";
	private final String COLUMN_ID_PHYSICAL_PROGRESS = "id_physical_progress";
	private final String COLUMN_ID_PICTURE = "id_picture";
	private final String COLUMN_ID_GEOLOCATION = "id_geolocation";
	/**
	 * Every column after _id starts with id_, so DataBase.onCreate makes all of them INTEGER, and
	 * the text arguments in insertSync compare as numbers.
	 */
	private final ArrayList<String> COLUMNS;

	public TableSynchronizations(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_USER);
				add(COLUMN_ID_PUBLIC_WORK);
				add(COLUMN_ID_PHYSICAL_PROGRESS);
				add(COLUMN_ID_PICTURE);
				add(COLUMN_ID_GEOLOCATION);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Sync sync = (Sync)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, sync.getId());
		cV.put(COLUMN_ID_USER, sync.getIdUser());
		cV.put(COLUMN_ID_PUBLIC_WORK, sync.getIdPublicWork());
		cV.put(COLUMN_ID_PHYSICAL_PROGRESS, sync.getIdPhysicalProgress());
		cV.put(COLUMN_ID_PICTURE, sync.getIdPicture());
		cV.put(COLUMN_ID_GEOLOCATION, sync.getIdGeolocation());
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

	public String getColumnIdUser() {
		return COLUMN_ID_USER;
	}

	public String getColumnIdPublicWork() {
		return COLUMN_ID_PUBLIC_WORK;
	}

	public String getColumnIdPhysicalProgress() {
		return COLUMN_ID_PHYSICAL_PROGRESS;
	}

	public String getColumnIdPicture() {
		return COLUMN_ID_PICTURE;
	}

	@Override
	public Object getObject(Cursor c) {
		Sync sync = null;
		if(c != null){
			// The last Sync argument has no column and comes back as an empty string.
			sync = new Sync(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_USER
				c.getLong(2),//COLUMN_ID_PUBLIC_WORK
				c.getLong(3),//COLUMN_ID_PHYSICAL_PROGRESS
				c.getLong(4),//COLUMN_ID_PICTURE
				c.getLong(5),//COLUMN_ID_GEOLOCATION
				"");
		}
		return sync;
	}

	/**
	 * Queues the change once: returns the _id of the row already queued for the same user, work,
	 * advance and picture, else inserts the sync row and returns its new _id (-1 on failure).
	 */
	public long insertSync(DataBase dataBase, SQLiteDatabase db, Sync sync) {
		// id_geolocation is not matched, so a sync differing only in geolocation returns the first
		// row's _id. A limit of 1 stops at the first match. The empty orderBy imposes no order, so
		// SQLite decides which match comes first.
		ArrayList<Sync> queued = dataBase.getRows(db, this, COLUMN_ID_USER + "=? AND " + COLUMN_ID_PUBLIC_WORK + "=? AND "
				+ COLUMN_ID_PHYSICAL_PROGRESS + "=? AND " + COLUMN_ID_PICTURE + "=?", new String[]{String.valueOf(sync.getIdUser()),
				String.valueOf(sync.getIdPublicWork()), String.valueOf(sync.getIdPhysicalProgress()),
				String.valueOf(sync.getIdPicture())}, 1, "");
		if(!queued.isEmpty())
			return queued.get(0).getId();
		// withId false lets SQLite assign the new _id. With update false the where lookup is
		// skipped, so the empty where is never used.
		return dataBase.insert(this, db, getContentValues(sync, false), false, "");
	}
}
