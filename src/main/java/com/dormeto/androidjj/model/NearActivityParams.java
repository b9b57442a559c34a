package com.dormeto.androidjj.model;

/**
 * Read-only record of a nearby item: id, name, start time, distance, address coordinates and
 * creation time, all set once by the constructor.
 */
public class NearActivityParams {
	private int id;
	private String name;
	/**
	 * timeStart and createTime are plain strings, so no date parsing or validation happens in this
	 * class.
	 */
	private String timeStart;
	/**
	 * Held as an int, so any fractional distance has to be rounded before construction; no unit is
	 * fixed here.
	 */
	private int dist;
	private double addressLat;
	private double addressLng;
	private String createTime;

	public NearActivityParams(int id, String name, String timeStart, int dist, double addressLat, double addressLng, String createTime) {
		this.id = id;
		this.name = name;
		this.timeStart = timeStart;
		this.dist = dist;
		this.addressLat = addressLat;
		this.addressLng = addressLng;
		this.createTime = createTime;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getDist() {
		return dist;
	}

	public double getAddressLat() {
		return addressLat;
	}

	public double getAddressLng() {
		return addressLng;
	}
}
