package com.dormeto.androidjj.model;

import java.util.List;

public class InterestParameter {
	private int id;
	private String name;
	private int level;
	private int parentId;
	private String picKey;
	private int ordinal;
	private List<InterestParameterchildren> children;

	public InterestParameter(int id, String name, int level, int parentId, String picKey, int ordinal, List<InterestParameterchildren> children) {
		this.id = id;
		this.name = name;
		this.level = level;
		this.parentId = parentId;
		this.picKey = picKey;
		this.ordinal = ordinal;
		this.children = children;
	}

	public List<InterestParameterchildren> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public String getPicKey() {
		return picKey;
	}
}
