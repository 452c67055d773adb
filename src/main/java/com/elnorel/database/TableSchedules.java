/*
 * Converts Schedule, the contract begin, end and rescheduling dates of a public work, to and from
 * rows of schedules, storing the dates as the strings the model holds. getColumnIdPublicWork lets
 * callers select a work's schedule without repeating the column name.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.Schedule;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps Schedule to the schedules table.
 */
public class TableSchedules extends TableBase {
	private final String NAME = "schedules";
	private final String COLUMN_ID_PUBLIC_WORK = "id_public_work";
	private final String COLUMN_DATE_BEGIN_CONTRACT = "date_begin_contract";
	private final String COLUMN_DATE_END_CONTRACT = "date_end_contract";
	private final String COLUMN_DATE_RESCHEDULING = "date_rescheduling";
	/**
	 * The order here fixes getObject's positions: 0 is _id, 1 is id_public_work, and 2..4 are the
	 * three dates.
	 */
	private final ArrayList<String> COLUMNS;

	public TableSchedules(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_PUBLIC_WORK);
				add(COLUMN_DATE_BEGIN_CONTRACT);
				add(COLUMN_DATE_END_CONTRACT);
				add(COLUMN_DATE_RESCHEDULING);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Schedule schedule = (Schedule)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, schedule.getId());
		cV.put(COLUMN_ID_PUBLIC_WORK, schedule.getIdPublicWork());
		cV.put(COLUMN_DATE_BEGIN_CONTRACT, schedule.getDateBeginContract());
		cV.put(COLUMN_DATE_END_CONTRACT, schedule.getDateEndContract());
		cV.put(COLUMN_DATE_RESCHEDULING, schedule.getDateRescheduling());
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

	public String getColumnIdPublicWork() {
		return COLUMN_ID_PUBLIC_WORK;
	}

	@Override
	public Object getObject(Cursor c) {
		Schedule schedule = null;
		if(c != null){
			// The two trailing Schedule arguments have no column and come back as empty strings,
			// so those fields do not survive a save and reload.
			schedule = new Schedule(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_PUBLIC_WORK
				c.getString(2),//COLUMN_DATE_BEGIN_CONTRACT
				c.getString(3),//COLUMN_DATE_END_CONTRACT
				c.getString(4),//COLUMN_DATE_RESCHEDULING
				"", "");
		}
		return schedule;
	}
}
