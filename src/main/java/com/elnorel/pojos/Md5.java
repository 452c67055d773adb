package com.elnorel.pojos;

/**
 * The md5 the server gave for a public work's data.
 */
public class Md5 {
	private long id;
	private long idObra;
	private String md5;

	public Md5(long id, long idObra, String md5) {
		this.id = id;
		this.idObra = idObra;
		this.md5 = md5;
	}

	public long getId() {
		return id;
	}

	public long getIdObra() {
		return idObra;
	}

	public String getMd5() {
		return md5;
	}
}
