/*
 * Converts User to and from rows of users, covering the external id, credentials, session token,
 * user type and two open counters. DataBase.getRows reads getColumns in order and passes each row
 * to getObject. getColumnUsername and getColumnPassword let callers build a where clause to find a
 * stored login.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps User to the users table.
 */
public class TableUsers extends TableBase {
	private final String NAME = "users";
	private final String COLUMN_ID_EXTERNAL = "id_external";
	private final String COLUMN_USERNAME = "username";
	private final String COLUMN_PASSWORD = "password";
	private final String COLUMN_FULL_NAME = "full_name";
	private final String COLUMN_TOKEN = "token";
	private final String COLUMN_USER_TYPE = "user_type";
	private final String COLUMN_TIMES_OPEN_SUPERVISOR = "times_open_supervisor";
	private final String COLUMN_TIMES_OPEN_DIRECTOR = "times_open_director";
	/**
	 * Only id_external is created as INTEGER. The other columns have no declared type and keep the
	 * type of the value put, such as the long open counters.
	 */
	private final ArrayList<String> COLUMNS;

	public TableUsers(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_EXTERNAL);
				add(COLUMN_USERNAME);
				add(COLUMN_PASSWORD);
				add(COLUMN_FULL_NAME);
				add(COLUMN_TOKEN);
				add(COLUMN_USER_TYPE);
				add(COLUMN_TIMES_OPEN_SUPERVISOR);
				add(COLUMN_TIMES_OPEN_DIRECTOR);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		// This local shadows the inherited user field, so the values come from the object passed
		// in, not from the user this table was built with.
		User user = (User)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, user.getId());
		cV.put(COLUMN_ID_EXTERNAL, user.getIdExternal());
		cV.put(COLUMN_USERNAME, user.getUsername());
		cV.put(COLUMN_PASSWORD, user.getPassword());
		cV.put(COLUMN_FULL_NAME, user.getFullName());
		cV.put(COLUMN_TOKEN, user.getToken());
		cV.put(COLUMN_USER_TYPE, user.getUserType());
		cV.put(COLUMN_TIMES_OPEN_SUPERVISOR, user.getTimesOpenSupervisor());
		cV.put(COLUMN_TIMES_OPEN_DIRECTOR, user.getTimesOpenDirector());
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

	public String getColumnUsername() {
		return COLUMN_USERNAME;
	}

	public String getColumnPassword() {
		return COLUMN_PASSWORD;
	}

	@Override
	public Object getObject(Cursor c) {
		User user = null;
		if(c != null){
			// Positions 7 and 8 are the two open counters, read as long. Reordering COLUMNS
			// without changing these indices would swap fields.
			user = new User(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_EXTERNAL
				c.getString(2),//COLUMN_USERNAME
				c.getString(3),//COLUMN_PASSWORD
				c.getString(4),//COLUMN_FULL_NAME
				c.getString(5),//COLUMN_TOKEN
				c.getString(6),//COLUMN_USER_TYPE
				c.getLong(7),//COLUMN_TIMES_OPEN_SUPERVISOR
				c.getLong(8));//COLUMN_TIMES_OPEN_DIRECTOR
		}
		return user;
	}
}
