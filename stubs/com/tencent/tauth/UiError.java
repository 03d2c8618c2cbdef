package com.tencent.tauth;

/** Stand-in for the QQ open SDK's error (the stand-ins never report one). */
public class UiError {
	/**
	 * The SDK's UiError also has an int errorCode.
	 */
	public String errorMessage, errorDetail;
}
