/*
 * Read-only record of an id, a text value and a latitude/longitude pair, set once by the
 * constructor and returned unchanged by getters.
 */
package com.dormeto.androidjj.model;

public class CityParams {
	private int id;
	private String value;
	private double lat;
	private double lng;

	public CityParams(int id, String value, double lat, double lng) {
		this.id = id;
		this.value = value;
		this.lat = lat;
		this.lng = lng;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
