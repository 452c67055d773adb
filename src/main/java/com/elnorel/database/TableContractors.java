/*
 * Converts Contractor to and from the two-column contractors table, which stores only the id and
 * the corporate name.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.Contractor;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps Contractor to the contractors table.
 */
public class TableContractors extends TableBase {
	private final String NAME = "contractors";
	private final String COLUMN_CORPORATE_NAME = "corporate_name";
	/**
	 * The order here fixes getObject's positions: 0 is _id and 1 is corporate_name.
	 */
	private final ArrayList<String> COLUMNS;

	public TableContractors(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_CORPORATE_NAME);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Contractor contractor = (Contractor)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, contractor.getId());
		cV.put(COLUMN_CORPORATE_NAME, contractor.getCorporateName());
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
		Contractor contractor = null;
		if(c != null){
			// Only _id and corporate_name come back from the row. The three remaining constructor
			// arguments get empty strings, so whatever those fields held before saving is not
			// restored.
			contractor = new Contractor(
				c.getLong(0),//_id
				c.getString(1),//COLUMN_CORPORATE_NAME
				"", "", "");
		}
		return contractor;
	}
}
