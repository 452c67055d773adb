package com.elnorel.database;

import com.elnorel.pojos.User;

/**
 * The geolocations of pictures not saved yet, keyed by picture index: the same columns as
 * geolocations.
 */
public class TableGeolocationsAux extends TableGeolocations {
	private final String NAME = "geolocations_aux";

	public TableGeolocationsAux(User user) {
		super(user);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
