/*
 * Holds one public work's ids, texts and four progress figures. Only the constructor sets them,
 * and after it only the sub-status id can change, through setIdSubstatus. It implements
 * Serializable with a fixed serialVersionUID, so a serialized instance reads back only while the
 * fields keep their names and types.
 */
package com.elnorel.pojos;

import java.io.Serializable;

/**
 * A public work as stored in public_works. The constructor takes the values in the order
 * TablePublicWorks.getObject passes them.
 */
public class PublicWork implements Serializable {
	/**
	 * Kept fixed so Java serialization doesn't derive an id from the class shape; renaming or
	 * retyping a field still breaks reading copies serialized before.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private long idSupervisor;
	private long idDirector;
	private long idContractor;
	private String contract;
	/**
	 * The status id is a String while the sub-status id is a long, so the two can't be compared or
	 * stored alike.
	 */
	private String idStatus;
	private long idSubstatus;
	private String work;
	private String workOrder;
	private String sipro;
	private String normativity;
	private String locality;
	private String town;
	private String supervisor;
	private String director;
	private String managment;
	private int listStatus;
	/**
	 * Both this and lastPhProgress are plain ints kept as given; the class neither checks a range
	 * nor relates the two.
	 */
	private int phProgress;
	private int financialProgress;
	private int documentalProgress;
	private int lastPhProgress;

	/**
	 * Many neighbouring parameters share a type (long, String, int), so swapping two of them still
	 * compiles; keep each argument's position matching the field it fills.
	 */
	public PublicWork(long id, long idSupervisor, long idDirector, long idContractor, String contract,
			String idStatus, long idSubstatus, String work, String workOrder, String sipro, String normativity,
			String locality, String town, String supervisor, String director, String managment, int listStatus,
			int phProgress, int financialProgress, int documentalProgress, int lastPhProgress) {
		this.id = id;
		this.idSupervisor = idSupervisor;
		this.idDirector = idDirector;
		this.idContractor = idContractor;
		this.contract = contract;
		this.idStatus = idStatus;
		this.idSubstatus = idSubstatus;
		this.work = work;
		this.workOrder = workOrder;
		this.sipro = sipro;
		this.normativity = normativity;
		this.locality = locality;
		this.town = town;
		this.supervisor = supervisor;
		this.director = director;
		this.managment = managment;
		this.listStatus = listStatus;
		this.phProgress = phProgress;
		this.financialProgress = financialProgress;
		this.documentalProgress = documentalProgress;
		this.lastPhProgress = lastPhProgress;
	}

	public long getId() {
		return id;
	}

	public long getIdSupervisor() {
		return idSupervisor;
	}

	public long getIdDirector() {
		return idDirector;
	}

	public long getIdContractor() {
		return idContractor;
	}

	public String getContract() {
		return contract;
	}

	public String getIdStatus() {
		return idStatus;
	}

	public long getIdSubstatus() {
		return idSubstatus;
	}

	/**
	 * The one setter of the class: the sub-status is the only value that can change after
	 * construction.
	 */
	public void setIdSubstatus(long idSubstatus) {
		this.idSubstatus = idSubstatus;
	}

	public String getWork() {
		return work;
	}

	public String getWorkOrder() {
		return workOrder;
	}

	public String getSipro() {
		return sipro;
	}

	public String getNormativity() {
		return normativity;
	}

	public String getLocality() {
		return locality;
	}

	public String getTown() {
		return town;
	}

	public String getSupervisor() {
		return supervisor;
	}

	public String getDirector() {
		return director;
	}

	public String getManagment() {
		return managment;
	}

	public int getListStatus() {
		return listStatus;
	}

	public int getPhProgress() {
		return phProgress;
	}

	public int getFinancialProgress() {
		return financialProgress;
	}

	public int getDocumentalProgress() {
		return documentalProgress;
	}

	public int getLastPhProgress() {
		return lastPhProgress;
	}
}
