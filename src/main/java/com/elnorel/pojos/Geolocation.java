package com.elnorel.pojos;

/**
 * Where a picture was taken.
 */
public class Geolocation {
	private long id;
	private long idPublicWork;
	private long idPicture;
	private double latitude;
	private double longitude;

	/**
	 * The callers also pass an address (always empty): nothing reads it, so it is not kept.
	 */
	public Geolocation(long id, long idPublicWork, long idPicture, double latitude, double longitude,
			String address) {
		this.id = id;
		this.idPublicWork = idPublicWork;
		this.idPicture = idPicture;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public long getId() {
		return id;
	}

	public long getIdPublicWork() {
		return idPublicWork;
	}

	public long getIdPicture() {
		return idPicture;
	}

	public void setIdPicture(long idPicture) {
		this.idPicture = idPicture;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
