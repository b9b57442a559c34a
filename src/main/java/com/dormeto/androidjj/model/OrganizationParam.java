package com.dormeto.androidjj.model;

/**
 * Read-only holder whose one stored value, the logo URL, is returned by getLogoUrl.
 */
public class OrganizationParam {
	private String logoUrl;

	public OrganizationParam(int id, String logoUrl, String name, String description, String address, String members, String createTime) {
		this.logoUrl = logoUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
