package com.dormeto.androidjj.model;

import java.util.List;

/**
 * Read-only category node holding a name, a picture key and a list of InterestParameterchildren
 * entries.
 */
public class InterestParameter {
	private String name;
	private String picKey;
	private List<InterestParameterchildren> children;

	public InterestParameter(int id, String name, int level, int parentId, String picKey, int ordinal, List<InterestParameterchildren> children) {
		this.name = name;
		this.picKey = picKey;
		this.children = children;
	}

	/**
	 * Returns the same list object the constructor received, not a copy, so a change made through
	 * it is seen by every holder of that list.
	 */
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
