/*
 * Stores itself as a static instance in onCreate, so code without a Context, such as
 * UpdateService's toasts, can reach it through getInstance. Startup also initialises the HTTP
 * layer, loads FaceConversionUtil data on a background thread and starts JPush. The rest are
 * helpers for push aliases, the version number and slide transitions.
 */
package com.landavia.mobile.user.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.utils.FaceConversionUtil;

import java.util.HashSet;
import java.util.Set;

public class UserApplication extends Application {

	/**
	 * Null until onCreate runs, so getInstance returns null before that.
	 */
	private static UserApplication mApplication;
	public static String relativeId = "";
	public static String relativeName = "";
	public static String message = "";
	
	public static UserApplication getInstance(){
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		NetworkHttp.initHttpManger(this);
		// The file load runs off the main thread so startup isn't blocked; nothing waits for it to
		// finish.
		new Thread(new Runnable(){
            public void run() {
            	FaceConversionUtil.getInstace().getFileText(getApplicationContext()); 
            }
        }).start();
        
		JPushInterface.setDebugMode(false); // 关闭日志
        JPushInterface.init(this); // 初始化 JPush
	}
	
	public void setAliasAndTags(){
		JPushInterface.setAliasAndTags(this, User.getId(), null);
	}
	
	public void setNullAliasAndTags(){
		JPushInterface.setAliasAndTags(this, "", null);
	}
	
	public void setTestJpush(){
		Set<String> set = new HashSet<String>();
	    set.add("broadcast_landavia_jpush_test");
		// Registers an alias made of the user id plus a fixed suffix, with a single test tag.
		JPushInterface.setAliasAndTags(this, User.getId() + "_landavia_jpush_test", set);
	}

	public int getVersion() {
		int verCode = 0; 
		try {
	        PackageManager packageManager = getPackageManager();
	         PackageInfo packInfo = packageManager.getPackageInfo(
	                getPackageName(), 0);
	        // Drops the dots from the version name, so "1.2.3" becomes 123, the same form
	        // UpdateService compares against serverVersion. If the package is not found, the
	        // result falls back to 10.
	        verCode = Integer.parseInt(packInfo.versionName.replace(".", ""));
	        
		 } catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		  verCode = 10;
		 } 
		 return verCode;
		}	
	
	
	public void finishActivity(Activity context)
	{
		context.finish();
		// Finishing uses the push-right animations, while the two start helpers below use the
		// push-left ones.
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out); 		
	}
	
	public void startActivity(Activity context, Intent intent)
	{
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 		
	}

	public void startActivityForResult(Activity context,Intent intent, int requestCode)
	{
		context.startActivityForResult(intent,requestCode);
		context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 		
	}
	
	public  String saveBigImg(){
		return "user/images/big";
	}
}
