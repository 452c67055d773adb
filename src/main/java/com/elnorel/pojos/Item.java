package com.elnorel.pojos;

/**
 * A row of the public works list: a section header or a work.
 */
public interface Item {
	boolean isSection();

	String getYear();

	String getSupervisor();
}
