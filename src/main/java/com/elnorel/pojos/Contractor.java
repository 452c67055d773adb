package com.elnorel.pojos;

/**
 * The contractor of a public work.
 */
public class Contractor {
	private long id;
	private String corporateName;

	/**
	 * The three other strings the callers pass (always empty) are not kept: nothing reads them.
	 */
	public Contractor(long id, String corporateName, String rfc, String legalRepresentative, String email) {
		this.id = id;
		this.corporateName = corporateName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCorporateName() {
		return corporateName;
	}
}
