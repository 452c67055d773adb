package com.elnorel.database;

import com.elnorel.pojos.User;

import java.util.ArrayList;

/**
 * The phones of the contractors: only id_contractor, which TablePublicWorks deletes by, is named.
 * Its rows are plain ContentValues, as in TableMessages.
 */
public class TablePhones extends TableMessages {
	private final String NAME = "phones";
	private final String COLUMN_ID_CONTRACTOR = "id_contractor";
	private final ArrayList<String> COLUMNS;

	public TablePhones(User user) {
		super(user);
		COLUMNS = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(_ID);
				add(COLUMN_ID_CONTRACTOR);
			}
		};
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public ArrayList<String> getColumns() {
		return COLUMNS;
	}

	public String getColumnIdContractor() {
		return COLUMN_ID_CONTRACTOR;
	}
}
