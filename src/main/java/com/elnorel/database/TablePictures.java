/*
 * Converts Picture to and from rows of pictures, each tied to a physical progress and ordered
 * within it by picture_index. getIdsPicturesForPublicWork joins pictures to physical_progress to
 * list every picture id of one public work. TablePicturesAux inherits everything but getName, but
 * this join names the private NAME directly and so always reads pictures.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.pojos.Picture;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps Picture to the pictures table.
 */
public class TablePictures extends TableBase {
	private final String NAME = "pictures";
	private final String COLUMN_ID_PHYSICAL_PROGRESS = "id_physical_progress";
	/**
	 * The column is named picture_index because INDEX is an SQL keyword.
	 */
	private final String COLUMN_INDEX = "picture_index";
	private final String COLUMN_CODE = "code";
	private final String COLUMN_DESCRIPTION = "description";
	private final ArrayList<String> COLUMNS;

	public TablePictures(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_PHYSICAL_PROGRESS);
				add(COLUMN_INDEX);
				add(COLUMN_CODE);
				add(COLUMN_DESCRIPTION);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Picture picture = (Picture)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, picture.getId());
		cV.put(COLUMN_ID_PHYSICAL_PROGRESS, picture.getIdPhysicalProgress());
		cV.put(COLUMN_INDEX, picture.getIndex());
		cV.put(COLUMN_CODE, picture.getCode());
		cV.put(COLUMN_DESCRIPTION, picture.getDescription());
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

	public String getColumnIdPhysicalProgress() {
		return COLUMN_ID_PHYSICAL_PROGRESS;
	}

	public String getColumnIndex() {
		return COLUMN_INDEX;
	}

	public String getColumnCode() {
		return COLUMN_CODE;
	}

	@Override
	public Object getObject(Cursor c) {
		Picture picture = null;
		if(c != null){
			picture = new Picture(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_PHYSICAL_PROGRESS
				c.getInt(2),//COLUMN_INDEX
				c.getString(3),//COLUMN_CODE
				c.getString(4));//COLUMN_DESCRIPTION
		}
		return picture;
	}

	/**
	 * The _ids of the pictures of every physical progress of the public work, by progress and
	 * index. A null db is opened and closed here.
	 */
	public ArrayList<Integer> getIdsPicturesForPublicWork(Context context, SQLiteDatabase db, long idPublicWork) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		TablePhysicalProgress tPhysicalProgress = new TablePhysicalProgress(user);
		SQLiteDatabase database = db == null ? new DataBase(user, context, null, 1).getReadableDatabase() : db;
		// A null db opens a new version-1 DataBase helper on the given context. The work id is
		// bound as text, and the INTEGER id_public_work column makes it compare as a number.
		// Ordering by progress _id, then picture_index, puts progress 3's pictures 0 and 1 before
		// progress 7's picture 0.
		Cursor c = database.rawQuery("SELECT p." + _ID + " FROM " + NAME + " p JOIN " + tPhysicalProgress.getName()
				+ " pp ON p." + COLUMN_ID_PHYSICAL_PROGRESS + " = pp." + _ID
				+ " WHERE pp." + tPhysicalProgress.getColumnIdPublicWork() + " = ?"
				+ " ORDER BY pp." + _ID + ", p." + COLUMN_INDEX, new String[]{String.valueOf(idPublicWork)});
		while(c.moveToNext()){
			ids.add(c.getInt(0));
		}
		c.close();
		// A db given by the caller stays open, so this query can run inside the caller's
		// transaction.
		if(db == null)
			database.close();
		return ids;
	}
}
