package com.elnorel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.pojos.Item;
import com.elnorel.pojos.ShortPublicWork;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * No table of its own: the public works list, read from public_works and synchronizations.
 */
public class TableImaginaryPublicWorks {
	private User user;

	public TableImaginaryPublicWorks(User user) {
		this.user = user;
	}

	/**
	 * The supervisor's works (by id_supervisor), or the director's (by id_director) when
	 * idDirector is given, grouped by year or by supervisor respectively. A work with rows in
	 * synchronizations is not synced. A null db is opened and closed here.
	 */
	public ArrayList<Item> getShortPublicWorks(Context context, SQLiteDatabase db, long idSupervisor, long idDirector) {
		ArrayList<Item> works = new ArrayList<Item>();
		TablePublicWorks tPublicWorks = new TablePublicWorks(user);
		TableSynchronizations tSynchronizations = new TableSynchronizations(user);
		String where = tPublicWorks.COLUMN_ID_SUPERVISOR + " = ? ORDER BY sipro DESC, contract";
		long id = idSupervisor;
		if(idDirector > 0){
			where = tPublicWorks.COLUMN_ID_DIRECTOR + " = ? ORDER BY supervisor, contract";
			id = idDirector;
		}
		SQLiteDatabase database = db == null ? new DataBase(user, context, null, 1).getReadableDatabase() : db;
		Cursor c = database.rawQuery("SELECT _id, contract, id_status, work, sipro, supervisor, (SELECT COUNT(*) FROM "
				+ tSynchronizations.getName() + " s WHERE s." + tSynchronizations.getColumnIdPublicWork() + " = "
				+ tPublicWorks.getName() + "._id) FROM " + tPublicWorks.getName() + " WHERE " + where,
				new String[]{String.valueOf(id)});
		while(c.moveToNext()){
			works.add(new ShortPublicWork(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getString(5), c.getInt(6) == 0));
		}
		c.close();
		if(db == null)
			database.close();
		return works;
	}
}
