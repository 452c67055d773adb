package com.elnorel.database;

import com.elnorel.pojos.User;

/**
 * The addresses of the contractors: the same columns as phones.
 */
public class TableAddresses extends TablePhones {
	private final String NAME = "addresses";

	public TableAddresses(User user) {
		super(user);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
