/*
 * Converts SubStatus to and from rows of cat_sub_status. DataBase.onCreate writes its five seed
 * rows through getContentValues with withId true, so their primary keys are given explicitly
 * rather than assigned by SQLite.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.SubStatus;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps SubStatus to the cat_sub_status table, the catalogue DataBase seeds on creation.
 */
public class TableCatSubStatus extends TableBase {
	private final String NAME = "cat_sub_status";
	private final String COLUMN_ID_EXTERNAL = "id_external";
	private final String COLUMN_SUB_STATUS = "sub_status";
	/**
	 * The order here fixes the cursor positions getObject reads: 0 is _id, 1 is id_external and 2
	 * is sub_status.
	 */
	private final ArrayList<String> COLUMNS;

	public TableCatSubStatus(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_EXTERNAL);
				add(COLUMN_SUB_STATUS);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		SubStatus subStatus = (SubStatus)object;
		ContentValues cV = new ContentValues();
		// With withId true the model's id becomes the primary key. For example, SubStatus(4, 50,
		// "Terminada") is stored with _id 4 and id_external 50.
		if(withId)
			cV.put(_ID, subStatus.getId());
		cV.put(COLUMN_ID_EXTERNAL, subStatus.getIdExternal());
		cV.put(COLUMN_SUB_STATUS, subStatus.getSubStatus());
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
		SubStatus subStatus = null;
		// A null cursor yields null rather than throwing.
		if(c != null){
			subStatus = new SubStatus(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_EXTERNAL
				c.getString(2));//COLUMN_SUB_STATUS
		}
		return subStatus;
	}
}
