package com.elnorel.pojos;

/**
 * A public work as the list shows it. position is its place within its section; sync is false
 * while it has changes not sent to the server.
 */
public class ShortPublicWork extends Item {
	private long id;
	private String contract;
	private String status;
	private String description;
	private boolean sync;
	private int position;

	public ShortPublicWork(long id, String contract, String status, String description, String year,
			String supervisor, boolean sync) {
		super(year, supervisor);
		this.id = id;
		this.contract = contract;
		this.status = status;
		this.description = description;
		this.sync = sync;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	public long getId() {
		return id;
	}

	public String getContract() {
		return contract;
	}

	public String getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSync() {
		return sync;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
