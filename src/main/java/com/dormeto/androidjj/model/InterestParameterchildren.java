package com.dormeto.androidjj.model;

/**
 * Child entry of an interest category: a fixed id and name plus one boolean flag that can be
 * changed.
 */
public class InterestParameterchildren {
	private int id;
	private String name;
	/**
	 * Never set by the constructor, so every new instance starts false; only setStatus changes it.
	 */
	private boolean status;

	public InterestParameterchildren(int id, String name, int level, int parentId, String picKey, int ordinal) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
