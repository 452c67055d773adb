/*
 * Stores rows of messages as ContentValues in both directions instead of a model class, so the
 * values passed in are written with whatever keys they hold. TablePhones extends this class to
 * reuse the same pass-through.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * The messages table: welcome is 1 once the user has gone through the welcome screens. Its rows
 * are plain ContentValues.
 */
public class TableMessages extends TableBase {
	private final String NAME = "messages";
	private final String COLUMN_ID_USER = "id_user";
	private final String COLUMN_WELCOME = "welcome";
	private final ArrayList<String> COLUMNS;

	public TableMessages(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_USER);
				add(COLUMN_WELCOME);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		// Works on a copy, so removing _id below leaves the caller's ContentValues untouched.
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

	public String getColumnIdUser() {
		return COLUMN_ID_USER;
	}

	public String getColumnWelcome() {
		return COLUMN_WELCOME;
	}

	@Override
	public Object getObject(Cursor c) {
		ContentValues cV = null;
		if(c != null){
			cV = new ContentValues();
			// Takes every column of the current row under its cursor name, so the result holds
			// whatever columns the query selected; for getRows these are the columns of
			// getColumns.
			DatabaseUtils.cursorRowToContentValues(c, cV);
		}
		return cV;
	}
}
