/*
 * Read-only map point with longitude, latitude, a count and an id.
 */
package com.dormeto.androidjj.model;

public class MapParams {
	private double lng;
	private double lat;
	private int count;
	private int id;

	/**
	 * Longitude comes before latitude here, so callers must not pass them in lat/lng order.
	 */
	public MapParams(double lng, double lat, int count, int id, int areaCode) {
		this.lng = lng;
		this.lat = lat;
		this.count = count;
		this.id = id;
	}

	public int getCount() {
		return count;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public int getId() {
		return id;
	}
}
