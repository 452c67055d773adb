package com.elnorel.pojos;

/**
 * The contractor of a public work.
 */
public class Contractor {
	private long id;
	private String corporateName;
	private String rfc;
	private String legalRepresentative;
	private String email;

	public Contractor(long id, String corporateName, String rfc, String legalRepresentative, String email) {
		this.id = id;
		this.corporateName = corporateName;
		this.rfc = rfc;
		this.legalRepresentative = legalRepresentative;
		this.email = email;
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

	public String getRfc() {
		return rfc;
	}

	public String getLegalRepresentative() {
		return legalRepresentative;
	}

	public String getEmail() {
		return email;
	}
}
