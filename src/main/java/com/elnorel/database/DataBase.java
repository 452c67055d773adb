package com.elnorel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnorel.pojos.SubStatus;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * The local database. Each method takes an open database or null: with null it opens one and
 * closes it before returning; a database given belongs to the caller (transactions).
 */
public class DataBase extends SQLiteOpenHelper {
	private static final String NAME = "SecipDb.db";
	// May be null: some screens build the helper before reading the user.
	private User user;

	public DataBase(User user, Context context, CursorFactory factory, int version) {
		super(context, NAME, factory, version);
		this.user = user;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TableBase[] tables = {new TableUsers(user), new TablePublicWorks(user), new TablePhysicalProgress(user),
				new TablePictures(user), new TablePicturesAux(user), new TableGeolocations(user),
				new TableGeolocationsAux(user), new TableSchedules(user), new TableSynchronizations(user),
				new TableMessages(user), new TableCatObrasMd5(user), new TableCatSubStatus(user),
				new TableContractors(user), new TablePhones(user), new TableAddresses(user)};
		for(TableBase table : tables){
			// The id columns are INTEGER so that ids given as (text) parameters compare as numbers;
			// the other columns keep the type of the values stored.
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getName() + " (");
			for(String column : table.getColumns()){
				if(column.equals(TableBase._ID))
					sql.append(column).append(" INTEGER PRIMARY KEY");
				else
					sql.append(", ").append(column).append(column.startsWith("id_") ? " INTEGER" : "");
			}
			db.execSQL(sql.append(")").toString());
		}
		// Nothing downloads the sub-status catalogue: local ids 1..5 for the server codes.
		TableCatSubStatus tCatSubStatus = new TableCatSubStatus(user);
		SubStatus[] subStatuses = {new SubStatus(1L, 10L, "Seleccionar"), new SubStatus(2L, 20L, "En proceso"),
				new SubStatus(3L, 30L, "Suspendida"), new SubStatus(4L, 50L, "Terminada"),
				new SubStatus(5L, 120L, "Finiquitada")};
		for(SubStatus subStatus : subStatuses){
			db.insert(tCatSubStatus.getName(), null, tCatSubStatus.getContentValues(subStatus, true));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The rows of the table matching where (null for all), at most limit of them (0 for all), in
	 * orderBy's order (empty or null for none), each one built by table.getObject.
	 */
	public <T> ArrayList<T> getRows(SQLiteDatabase db, TableBase table, String where, int limit, String orderBy) {
		return getRows(db, table, where, null, limit, orderBy);
	}

	/**
	 * As above, where's ? marks taking the values of whereArgs in order.
	 */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> getRows(SQLiteDatabase db, TableBase table, String where, String[] whereArgs, int limit,
			String orderBy) {
		ArrayList<T> rows = new ArrayList<T>();
		SQLiteDatabase database = db == null ? getReadableDatabase() : db;
		Cursor c = database.query(table.getName(), table.getColumns().toArray(new String[0]), where, whereArgs, null,
				null, orderBy, limit > 0 ? String.valueOf(limit) : null);
		while(c.moveToNext()){
			rows.add((T)table.getObject(c));
		}
		c.close();
		if(db == null)
			database.close();
		return rows;
	}

	/**
	 * Without update, inserts values. With update, updates the rows matching where and returns the
	 * _id of the first of them, or inserts values when none matches. Returns the row's _id, or -1
	 * when the insert fails.
	 */
	public long insert(TableBase table, SQLiteDatabase db, ContentValues values, boolean update, String where) {
		long id = -1;
		SQLiteDatabase database = db == null ? getWritableDatabase() : db;
		if(update){
			Cursor c = database.query(table.getName(), new String[]{TableBase._ID}, where, null, null, null,
					null, "1");
			if(c.moveToFirst()){
				id = c.getLong(0);
				database.update(table.getName(), values, where, null);
			}
			c.close();
		}
		if(id == -1)
			id = database.insert(table.getName(), null, values);
		if(db == null)
			database.close();
		return id;
	}

	/**
	 * Deletes the rows matching where ("" for all) and returns how many.
	 */
	public int delete(TableBase table, SQLiteDatabase db, String where) {
		SQLiteDatabase database = db == null ? getWritableDatabase() : db;
		int rows = database.delete(table.getName(), where, null);
		if(db == null)
			database.close();
		return rows;
	}
}
