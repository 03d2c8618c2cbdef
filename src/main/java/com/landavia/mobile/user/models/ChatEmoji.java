/*
 * Plain holder for one emoji entry; FaceConversionUtil fills it from the emoji asset table.
 */
package com.landavia.mobile.user.models;

/**
 * One emoji: its drawable, its code in the text and the drawable's name.
 */
public class ChatEmoji {

	/**
	 * Drawable resource id looked up by name; it is 0 when no drawable of that name exists, and
	 * such entries are never turned into images in text.
	 */
	private int id;
	private String character;
	private String faceName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}
}
