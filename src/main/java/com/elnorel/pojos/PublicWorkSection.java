package com.elnorel.pojos;

/**
 * A header of the public works list: a year (supervisors) or a supervisor (directors), with the
 * number of works under it.
 */
public class PublicWorkSection extends Item {
	private int size;

	public PublicWorkSection(String year, String supervisor, int size) {
		super(year, supervisor);
		this.size = size;
	}

	@Override
	public boolean isSection() {
		return true;
	}

	public int getSize() {
		return size;
	}
}
