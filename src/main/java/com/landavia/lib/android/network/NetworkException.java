/*
 * Checked exception that can carry a message, a wrapped cause and a status code, which stays -1
 * unless one is given.
 */
package com.landavia.lib.android.network;

public class NetworkException extends Exception{
	private int mStatusCode = -1;
	
	private String mMsg;

	public NetworkException() {
		super();
	}
	
    public NetworkException(Exception cause) {
    	super(cause);
    } 
    
    public NetworkException(String msg, int statusCode){
    	super(msg);
    	setMsg(msg);
    	mStatusCode = statusCode;
    }
    
    public void setMsg(String msg){
    	mMsg = msg;
    }
}
