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
	private final String COLUMN_RFC = "rfc";
	private final String COLUMN_LEGAL_REPRESENTATIVE = "legal_representative";
	private final String COLUMN_EMAIL = "email";
	private final ArrayList<String> COLUMNS;

	public TableContractors(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_CORPORATE_NAME);
				add(COLUMN_RFC);
				add(COLUMN_LEGAL_REPRESENTATIVE);
				add(COLUMN_EMAIL);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Contractor contractor = (Contractor)object;
		ContentValues cV = new ContentValues();
		if(withId)
			cV.put(_ID, contractor.getId());
		cV.put(COLUMN_CORPORATE_NAME, contractor.getCorporateName());
		cV.put(COLUMN_RFC, contractor.getRfc());
		cV.put(COLUMN_LEGAL_REPRESENTATIVE, contractor.getLegalRepresentative());
		cV.put(COLUMN_EMAIL, contractor.getEmail());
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
			contractor = new Contractor(
				c.getLong(0),//_id
				c.getString(1),//COLUMN_CORPORATE_NAME
				c.getString(2),//COLUMN_RFC
				c.getString(3),//COLUMN_LEGAL_REPRESENTATIVE
				c.getString(4));//COLUMN_EMAIL
		}
		return contractor;
	}
}
