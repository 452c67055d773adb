package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * A table of the local database. getColumns gives every column, _id first, in the cursor order
 * that getObject reads; DataBase creates the table from it.
 */
public abstract class TableBase {
	public static final String _ID = "_id";
	protected User user;

	public TableBase(User user) {
		this.user = user;
	}

	public abstract String getName();

	public abstract ArrayList<String> getColumns();

	public abstract ContentValues getContentValues(Object object, boolean withId);

	public abstract Object getObject(Cursor c);
}
