/*
 * Stores a product's ID, name, large and small image references, intro text and price as strings,
 * plus an int isLimited value. Only setters are defined, so the class itself offers no way to read
 * the stored values back.
 */
package com.landavia.mobile.user.models;

public class ProductModel {
	private String productID;
	private String productName;
	private String productImageBig;
	private String productImageSmall;
	private String productIntro;
	private String productPrice;
	private int isLimited;
	
	public void setProductID(String productID) {
		this.productID = productID;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setProductImageBig(String productImageBig) {
		this.productImageBig = productImageBig;
	}
	public void setProductImageSmall(String productImageSmall) {
		this.productImageSmall = productImageSmall;
	}
	public void setProductIntro(String productIntro) {
		this.productIntro = productIntro;
	}
	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}
	public void setIsLimited(int isLimited) {
		this.isLimited = isLimited;
	}
	
}
