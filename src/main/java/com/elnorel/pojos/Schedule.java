package com.elnorel.pojos;

/**
 * The contract and real dates of a public work.
 */
public class Schedule {
	private long id;
	private long idPublicWork;
	private String dateBeginContract;
	private String dateEndContract;
	private String dateRescheduling;

	/**
	 * The callers also pass the real begin and end dates: nothing reads them, so they are not
	 * kept.
	 */
	public Schedule(long id, long idPublicWork, String dateBeginContract, String dateEndContract,
			String dateRescheduling, String dateBeginReal, String dateEndReal) {
		this.id = id;
		this.idPublicWork = idPublicWork;
		this.dateBeginContract = dateBeginContract;
		this.dateEndContract = dateEndContract;
		this.dateRescheduling = dateRescheduling;
	}

	public long getId() {
		return id;
	}

	public long getIdPublicWork() {
		return idPublicWork;
	}

	public String getDateBeginContract() {
		return dateBeginContract;
	}

	public String getDateEndContract() {
		return dateEndContract;
	}

	public String getDateRescheduling() {
		return dateRescheduling;
	}
}
