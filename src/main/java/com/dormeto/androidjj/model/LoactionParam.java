package com.dormeto.androidjj.model;

/**
 * Immutable triple of a name, an integer type and a second name string, each returned by its own
 * getter.
 */
public class LoactionParam {
	private String name;
	private int type;
	private String addname;

	public LoactionParam(String name, int type, String addname) {
		this.name = name;
		this.type = type;
		this.addname = addname;
	}

	public int getType() {
		return type;
	}

	public String getAddname() {
		return addname;
	}

	public String getName() {
		return name;
	}
}
