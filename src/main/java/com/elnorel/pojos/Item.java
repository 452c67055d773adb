package com.elnorel.pojos;

/**
 * A row of the public works list: a section header or a work, with the year (sipro) and the
 * supervisor the list groups by.
 */
public abstract class Item {
	private String year;
	private String supervisor;

	public Item(String year, String supervisor) {
		this.year = year;
		this.supervisor = supervisor;
	}

	public abstract boolean isSection();

	public String getYear() {
		return year;
	}

	public String getSupervisor() {
		return supervisor;
	}
}
