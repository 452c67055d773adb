package com.elnorel.pojos;

/**
 * A pending change to send to the server: a public work's sub-status (no advance, no picture), an
 * advance (no picture) or a picture with its geolocation.
 */
public class Sync {
	private long id;
	private long idUser;
	private long idPublicWork;
	private long idPhysicalProgress;
	private long idPicture;
	private long idGeolocation;

	/**
	 * The callers also pass a timestamp: nothing reads it, so it is not kept.
	 */
	public Sync(long id, long idUser, long idPublicWork, long idPhysicalProgress, long idPicture,
			long idGeolocation, String timestamp) {
		this.id = id;
		this.idUser = idUser;
		this.idPublicWork = idPublicWork;
		this.idPhysicalProgress = idPhysicalProgress;
		this.idPicture = idPicture;
		this.idGeolocation = idGeolocation;
	}

	public long getId() {
		return id;
	}

	public long getIdUser() {
		return idUser;
	}

	public long getIdPublicWork() {
		return idPublicWork;
	}

	public long getIdPhysicalProgress() {
		return idPhysicalProgress;
	}

	public long getIdPicture() {
		return idPicture;
	}

	public long getIdGeolocation() {
		return idGeolocation;
	}
}
