package com.elnorel.pojos;

/**
 * An entry of the sub-status catalogue; idExternal is the server's code.
 */
public class SubStatus {
	private long id;
	private long idExternal;
	private String subStatus;

	public SubStatus(long id, long idExternal, String subStatus) {
		this.id = id;
		this.idExternal = idExternal;
		this.subStatus = subStatus;
	}

	public long getId() {
		return id;
	}

	public long getIdExternal() {
		return idExternal;
	}

	public String getSubStatus() {
		return subStatus;
	}
}
