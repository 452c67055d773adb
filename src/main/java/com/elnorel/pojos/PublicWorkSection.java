package com.elnorel.pojos;

/**
 * A header of the public works list: a year (supervisors) or a supervisor (directors), with the
 * number of works under it.
 */
public class PublicWorkSection implements Item {
	private String year;
	private String supervisor;
	private int size;

	public PublicWorkSection(String year, String supervisor, int size) {
		this.year = year;
		this.supervisor = supervisor;
		this.size = size;
	}

	@Override
	public boolean isSection() {
		return true;
	}

	@Override
	public String getYear() {
		return year;
	}

	@Override
	public String getSupervisor() {
		return supervisor;
	}

	public int getSize() {
		return size;
	}
}
