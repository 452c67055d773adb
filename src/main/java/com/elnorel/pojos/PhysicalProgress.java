package com.elnorel.pojos;

import android.content.Context;

import java.io.Serializable;

/**
 * An advance (physical progress) of a public work. idExternal is the server's id (0 until synced);
 * readOnly is above 0 for advances made on the web.
 */
public class PhysicalProgress implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private long idExternal;
	private long idPublicWork;
	private String date;
	private int progress;
	private String observations;
	private int readOnly;

	public PhysicalProgress(long id, long idExternal, long idPublicWork, String date, int progress,
			String observations, int readOnly) {
		this.id = id;
		this.idExternal = idExternal;
		this.idPublicWork = idPublicWork;
		this.date = date;
		this.progress = progress;
		this.observations = observations;
		this.readOnly = readOnly;
	}

	public long getId() {
		return id;
	}

	public long getIdExternal() {
		return idExternal;
	}

	public void setIdExternal(long idExternal) {
		this.idExternal = idExternal;
	}

	public long getIdPublicWork() {
		return idPublicWork;
	}

	public String getDate() {
		return date;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getObservations() {
		return observations;
	}

	public void setObservations(String observations) {
		this.observations = observations;
	}

	public int getReadOnly() {
		return readOnly;
	}

	/**
	 * True when the fields the user can edit (date, progress, observations) are equal.
	 */
	public boolean isEquivalent(Context context, PhysicalProgress other) {
		return date.equals(other.getDate())
				&& progress == other.getProgress()
				&& observations.equals(other.getObservations());
	}
}
