package com.elnorel.database;

import com.elnorel.pojos.User;

/**
 * The pictures of an advance being edited, not saved yet: the same columns as pictures.
 */
public class TablePicturesAux extends TablePictures {
	private final String NAME = "pictures_aux";

	public TablePicturesAux(User user) {
		super(user);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
