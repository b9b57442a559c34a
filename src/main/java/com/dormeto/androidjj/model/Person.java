package com.dormeto.androidjj.model;

/**
 * Read-only user summary of id, nickname, age, sex code and picture key, set once by the
 * constructor.
 */
public class Person {
	private int id;
	private String nickname;
	private int age;
	/**
	 * A plain int code; no allowed values are defined or checked here.
	 */
	private int sex;
	private String picKey;

	public Person(int id, String nickname, int age, int sex, String picKey) {
		this.id = id;
		this.nickname = nickname;
		this.age = age;
		this.sex = sex;
		this.picKey = picKey;
	}

	public int getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public int getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public String getPicKey() {
		return picKey;
	}
}
