/*
 * Stores a sex name and an int type parsed by setId from a string.
 */
package com.landavia.mobile.user.models;

public class SexModel extends ShowDialogModel{
	private String sexName;
	private int sexType;
	public void setName( String name ){

		this.sexName = name;
	}
	public void setId( String sex ){

		this.sexType = Integer.parseInt( sex );
	}
}
