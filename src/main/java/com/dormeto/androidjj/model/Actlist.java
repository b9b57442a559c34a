/*
 * Immutable record of one list entry: the constructor takes all eleven values in a fixed order and
 * each has a plain getter, with no setters, so an entry never changes once built.
 */
package com.dormeto.androidjj.model;

public class Actlist {
	private int id;
	private int type;
	private String name;
	private String description;
	private String timeStr;
	private int maxJoiners;
	private int sumJoiners;
	private String fee;
	private String dateStr;
	private String weekStr;
	private int status;

	/**
	 * Arguments are stored as given, with no checks; fee, timeStr, dateStr and weekStr stay
	 * strings, so any formatting happens before construction, and null passes straight through to
	 * the getters.
	 */
	public Actlist(int id, int type, String name, String description, String timeStr, int maxJoiners, int sumJoiners, String fee, String dateStr, String weekStr, int status) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.timeStr = timeStr;
		this.maxJoiners = maxJoiners;
		this.sumJoiners = sumJoiners;
		this.fee = fee;
		this.dateStr = dateStr;
		this.weekStr = weekStr;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public int getMaxJoiners() {
		return maxJoiners;
	}

	public int getSumJoiners() {
		return sumJoiners;
	}

	public String getFee() {
		return fee;
	}

	public String getDateStr() {
		return dateStr;
	}

	public String getWeekStr() {
		return weekStr;
	}

	public int getStatus() {
		return status;
	}
}
