package com.dormeto.androidjj.model;

/**
 * Read-only organization summary of id, name, picture key, address and member count, exposed
 * through getters.
 */
public class OrganizationItem {
	private int id;
	private String name;
	private String picKey;
	private String address;
	/**
	 * Kept as a String, so the count is shown as received and has to be parsed before any
	 * arithmetic.
	 */
	private String sumJoiners;

	public OrganizationItem(int id, String name, String picKey, String address, String sumJoiners) {
		this.id = id;
		this.name = name;
		this.picKey = picKey;
		this.address = address;
		this.sumJoiners = sumJoiners;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSumJoiners() {
		return sumJoiners;
	}

	public String getAddress() {
		return address;
	}

	public String getPicKey() {
		return picKey;
	}
}
