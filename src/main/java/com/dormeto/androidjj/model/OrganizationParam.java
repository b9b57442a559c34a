package com.dormeto.androidjj.model;

public class OrganizationParam {
	private int id;
	private String logoUrl;
	private String name;
	private String description;
	private String address;
	private String members;
	private String createTime;

	public OrganizationParam(int id, String logoUrl, String name, String description, String address, String members, String createTime) {
		this.id = id;
		this.logoUrl = logoUrl;
		this.name = name;
		this.description = description;
		this.address = address;
		this.members = members;
		this.createTime = createTime;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
