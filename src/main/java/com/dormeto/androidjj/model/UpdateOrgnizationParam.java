package com.dormeto.androidjj.model;

import java.io.Serializable;

/**
 * Serializable bundle of the values for updating a group: its id, name, picture key, province,
 * city and area ids, address with coordinates, and description. It is filled only by the
 * constructor and read through getters, so it can go anywhere a Serializable is accepted without
 * being changed.
 */
public class UpdateOrgnizationParam implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field edits;
	 * changing it makes deserializing older data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String groupId;
	private String name;
	private String picKey;
	private int provinceId;
	private int cityId;
	private int areaId;
	private String address;
	private double addressLat;
	private double addressLng;
	private String description;

	/**
	 * All ten values are positional; addressLat comes before addressLng, the opposite order from
	 * MapParams.
	 */
	public UpdateOrgnizationParam(String groupId, String name, String picKey, int provinceId, int cityId, int areaId, String address, double addressLat, double addressLng, String description) {
		this.groupId = groupId;
		this.name = name;
		this.picKey = picKey;
		this.provinceId = provinceId;
		this.cityId = cityId;
		this.areaId = areaId;
		this.address = address;
		this.addressLat = addressLat;
		this.addressLng = addressLng;
		this.description = description;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public String getPicKey() {
		return picKey;
	}

	public int getProvinceId() {
		return provinceId;
	}

	public int getCityId() {
		return cityId;
	}

	public int getAreaId() {
		return areaId;
	}

	public String getAddress() {
		return address;
	}

	public double getAddressLat() {
		return addressLat;
	}

	public double getAddressLng() {
		return addressLng;
	}

	public String getDescription() {
		return description;
	}
}
