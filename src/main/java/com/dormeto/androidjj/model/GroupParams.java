/*
 * Immutable pair of an integer id and a string value, set in the constructor and read through two
 * getters.
 */
package com.dormeto.androidjj.model;

public class GroupParams {
	private int id;
	private String value;

	public GroupParams(int id, String value) {
		this.id = id;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
