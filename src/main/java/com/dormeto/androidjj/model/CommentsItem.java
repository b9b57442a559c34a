/*
 * Read-only record of one comment, with its author and picture fields; the constructor copies
 * values into fields and getters return them unchanged, with no setters.
 */
package com.dormeto.androidjj.model;

public class CommentsItem {
	private int commentsId;
	private String content;
	private int userId;
	private String createTime;
	private String name;
	private String picKey;
	private String nickname;
	private int typeId;
	private int read;

	/**
	 * Arguments are positional, and many neighbouring ones share a type (String or int), so
	 * swapped values compile without error; getPicKey returns the argument passed right after
	 * name.
	 */
	public CommentsItem(int commentsId, String content, int userId, String picKeys, String createTime, String name, String picKey, String nickname, int typeId, int read) {
		this.commentsId = commentsId;
		this.content = content;
		this.userId = userId;
		this.createTime = createTime;
		this.name = name;
		this.picKey = picKey;
		this.nickname = nickname;
		this.typeId = typeId;
		this.read = read;
	}

	public int getCommentsId() {
		return commentsId;
	}

	public String getContent() {
		return content;
	}

	public int getUserId() {
		return userId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getName() {
		return name;
	}

	public String getPicKey() {
		return picKey;
	}

	public String getNickname() {
		return nickname;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getRead() {
		return read;
	}
}
