/*
 * Converts Md5 objects to and from rows of cat_obras_md5 for DataBase. getContentValues builds the
 * values to write, and getObject rebuilds an Md5 from a cursor whose columns follow getColumns.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.Md5;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps Md5 to the cat_obras_md5 table; a row's _id is its public work's id.
 */
public class TableCatObrasMd5 extends TableBase {
	private final String NAME = "cat_obras_md5";
	private final String COLUMN_ID_OBRA = "id_obra";
	private final String COLUMN_MD5 = "md5";
	/**
	 * Built per instance with _id first, so the positions 0..2 that getObject reads match the
	 * query DataBase.getRows builds from this list.
	 */
	private final ArrayList<String> COLUMNS;

	public TableCatObrasMd5(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_OBRA);
				add(COLUMN_MD5);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Md5 md5 = (Md5)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is left out, so SQLite assigns it on insert because _id is the
		// INTEGER PRIMARY KEY.
		if(withId)
			cV.put(_ID, md5.getId());
		cV.put(COLUMN_ID_OBRA, md5.getIdObra());
		cV.put(COLUMN_MD5, md5.getMd5());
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

	@Override
	public Object getObject(Cursor c) {
		Md5 md5 = null;
		// A null cursor yields null rather than throwing.
		if(c != null){
			md5 = new Md5(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_OBRA
				c.getString(2));//COLUMN_MD5
		}
		return md5;
	}
}
