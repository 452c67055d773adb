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
	private final String COLUMN_DATE_BEGIN_REAL = "date_begin_real";
	private final String COLUMN_DATE_END_REAL = "date_end_real";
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
				add(COLUMN_DATE_BEGIN_REAL);
				add(COLUMN_DATE_END_REAL);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Schedule schedule = (Schedule)object;
		ContentValues cV = new ContentValues();
		if(withId)
			cV.put(_ID, schedule.getId());
		cV.put(COLUMN_ID_PUBLIC_WORK, schedule.getIdPublicWork());
		cV.put(COLUMN_DATE_BEGIN_CONTRACT, schedule.getDateBeginContract());
		cV.put(COLUMN_DATE_END_CONTRACT, schedule.getDateEndContract());
		cV.put(COLUMN_DATE_RESCHEDULING, schedule.getDateRescheduling());
		cV.put(COLUMN_DATE_BEGIN_REAL, schedule.getDateBeginReal());
		cV.put(COLUMN_DATE_END_REAL, schedule.getDateEndReal());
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
			schedule = new Schedule(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_PUBLIC_WORK
				c.getString(2),//COLUMN_DATE_BEGIN_CONTRACT
				c.getString(3),//COLUMN_DATE_END_CONTRACT
				c.getString(4),//COLUMN_DATE_RESCHEDULING
				c.getString(5),//COLUMN_DATE_BEGIN_REAL
				c.getString(6));//COLUMN_DATE_END_REAL
		}
		return schedule;
	}
}
