package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * The addresses of the contractors. Its rows are plain ContentValues.
 */
public class TableAddresses extends TableBase {
	private final String NAME = "addresses";
	private final String COLUMN_ID_CONTRACTOR = "id_contractor";
	private final String COLUMN_ADDRESS = "address";
	private final ArrayList<String> COLUMNS;

	public TableAddresses(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_CONTRACTOR);
				add(COLUMN_ADDRESS);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		ContentValues cV = new ContentValues((ContentValues)object);
		if(!withId)
			cV.remove(_ID);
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

	public String getColumnIdContractor() {
		return COLUMN_ID_CONTRACTOR;
	}

	@Override
	public Object getObject(Cursor c) {
		ContentValues cV = null;
		if(c != null){
			cV = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, cV);
		}
		return cV;
	}
}
