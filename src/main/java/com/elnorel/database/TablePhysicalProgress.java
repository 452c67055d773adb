/*
 * Converts PhysicalProgress, one progress report of a public work, to and from rows of
 * physical_progress. DataBase.getRows queries getColumns in order and hands each row to getObject,
 * which reads by position. getContentValues goes the other way for inserts and updates.
 * TablePictures joins on this table's _id and id_public_work to list a work's pictures.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.PhysicalProgress;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps PhysicalProgress to the physical_progress table.
 */
public class TablePhysicalProgress extends TableBase {
	private final String NAME = "physical_progress";
	private final String COLUMN_ID_EXTERNAL = "id_external";
	private final String COLUMN_ID_PUBLIC_WORK = "id_public_work";
	private final String COLUMN_DATE = "date";
	private final String COLUMN_PROGRESS = "progress";
	private final String COLUMN_OBSERVATIONS = "observations";
	private final String COLUMN_READ_ONLY = "read_only";
	/**
	 * id_external and id_public_work are created as INTEGER. date, progress, observations and
	 * read_only have no declared type and keep the type of the value put.
	 */
	private final ArrayList<String> COLUMNS;

	public TablePhysicalProgress(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_EXTERNAL);
				add(COLUMN_ID_PUBLIC_WORK);
				add(COLUMN_DATE);
				add(COLUMN_PROGRESS);
				add(COLUMN_OBSERVATIONS);
				add(COLUMN_READ_ONLY);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		PhysicalProgress physicalProgress = (PhysicalProgress)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, physicalProgress.getId());
		cV.put(COLUMN_ID_EXTERNAL, physicalProgress.getIdExternal());
		cV.put(COLUMN_ID_PUBLIC_WORK, physicalProgress.getIdPublicWork());
		cV.put(COLUMN_DATE, physicalProgress.getDate());
		cV.put(COLUMN_PROGRESS, physicalProgress.getProgress());
		cV.put(COLUMN_OBSERVATIONS, physicalProgress.getObservations());
		cV.put(COLUMN_READ_ONLY, physicalProgress.getReadOnly());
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

	public String getColumnIdExternal() {
		return COLUMN_ID_EXTERNAL;
	}

	public String getColumnIdPublicWork() {
		return COLUMN_ID_PUBLIC_WORK;
	}

	@Override
	public Object getObject(Cursor c) {
		PhysicalProgress physicalProgress = null;
		if(c != null){
			// These positions follow COLUMNS. Moving a column there without changing the indices
			// here would feed a value into the wrong field.
			physicalProgress = new PhysicalProgress(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_EXTERNAL
				c.getLong(2),//COLUMN_ID_PUBLIC_WORK
				c.getString(3),//COLUMN_DATE
				c.getInt(4),//COLUMN_PROGRESS
				c.getString(5),//COLUMN_OBSERVATIONS
				c.getInt(6));//COLUMN_READ_ONLY
		}
		return physicalProgress;
	}
}
