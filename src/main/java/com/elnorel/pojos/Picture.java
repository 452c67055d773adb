package com.elnorel.pojos;

/**
 * A picture of an advance. index is 0..3 locally; code is the image file name.
 */
public class Picture {
	private long id;
	private long idPhysicalProgress;
	private int index;
	private String code;
	private String description;

	public Picture(long id, long idPhysicalProgress, int index, String code, String description) {
		this.id = id;
		this.idPhysicalProgress = idPhysicalProgress;
		this.index = index;
		this.code = code;
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public long getIdPhysicalProgress() {
		return idPhysicalProgress;
	}

	public void setIdPhysicalProgress(long idPhysicalProgress) {
		this.idPhysicalProgress = idPhysicalProgress;
	}

	public int getIndex() {
		return index;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Picture getClone() {
		return new Picture(id, idPhysicalProgress, index, code, description);
	}

	/**
	 * True when the editable fields (image file and description) are equal.
	 */
	public boolean isEquivalent(Picture other) {
		return code.equals(other.getCode()) && description.equals(other.getDescription());
	}
}
