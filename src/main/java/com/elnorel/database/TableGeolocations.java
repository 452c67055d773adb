/*
 * Converts Geolocation to and from rows of geolocations, which link a point to a public work and a
 * picture. TableGeolocationsAux overrides only getName, so it reuses this layout and mapping under
 * another table. The column getters let callers build where clauses without repeating the names.
 */
package com.elnorel.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.elnorel.pojos.Geolocation;
import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * Maps Geolocation to the geolocations table.
 */
public class TableGeolocations extends TableBase {
	private final String NAME = "geolocations";
	private final String COLUMN_ID_PUBLIC_WORK = "id_public_work";
	private final String COLUMN_ID_PICTURE = "id_picture";
	private final String COLUMN_LATITUDE = "latitude";
	private final String COLUMN_LONGITUDE = "longitude";
	/**
	 * DataBase.onCreate creates both id_ columns as INTEGER. Latitude and longitude get no
	 * declared type and keep the double values put here.
	 */
	private final ArrayList<String> COLUMNS;

	public TableGeolocations(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_PUBLIC_WORK);
				add(COLUMN_ID_PICTURE);
				add(COLUMN_LATITUDE);
				add(COLUMN_LONGITUDE);
			}
		};
	}

	@Override
	public ContentValues getContentValues(Object object, boolean withId) {
		Geolocation geolocation = (Geolocation)object;
		ContentValues cV = new ContentValues();
		// With withId false, _id is omitted so SQLite assigns it on insert.
		if(withId)
			cV.put(_ID, geolocation.getId());
		cV.put(COLUMN_ID_PUBLIC_WORK, geolocation.getIdPublicWork());
		cV.put(COLUMN_ID_PICTURE, geolocation.getIdPicture());
		cV.put(COLUMN_LATITUDE, geolocation.getLatitude());
		cV.put(COLUMN_LONGITUDE, geolocation.getLongitude());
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

	public String getColumnIdPicture() {
		return COLUMN_ID_PICTURE;
	}

	@Override
	public Object getObject(Cursor c) {
		Geolocation geolocation = null;
		if(c != null){
			// The last Geolocation argument has no column and comes back as an empty string.
			geolocation = new Geolocation(
				c.getLong(0),//_id
				c.getLong(1),//COLUMN_ID_PUBLIC_WORK
				c.getLong(2),//COLUMN_ID_PICTURE
				c.getDouble(3),//COLUMN_LATITUDE
				c.getDouble(4),//COLUMN_LONGITUDE
				"");
		}
		return geolocation;
	}
}
