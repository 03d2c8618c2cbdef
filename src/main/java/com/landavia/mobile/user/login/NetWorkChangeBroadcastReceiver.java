/*
 * Resumes or stops an app update when connectivity changes. When any network reports CONNECTED and
 * the UPDATING flag in the USER_UPDATE_STATUS preferences is set, the stored update details are
 * copied into fields and passed to UpdateService as extras. When no network is connected,
 * UpdateService is stopped if its STATE equals 3.
 */
package com.landavia.mobile.user.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver{
	/**
	 * 信息获取
	 */
	private  String appName;//应用名
	private  String versionStr;//版本信息
	private  String install_apk_name;//apk文件名称
	private int serverVersion ;//最新的版本号

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfos[];
		// A null manager skips straight to the no-connection branch.
		if(connectivityManager != null){
			//获取所有网络信息
			networkInfos = connectivityManager.getAllNetworkInfo();
			//判断当前网络是否已经连接
			for (int i=0;i<networkInfos.length;i++) {
				NetworkInfo.State state = networkInfos[i].getState();
				if (NetworkInfo.State.CONNECTED == state) {
					boolean status = getUpdateStatus(context);
					if (status) {
						// Must come before the extras below, which read the fields this method
						// fills.
						getUpdateInFo(context);
						Intent intentData = new Intent(context,UpdateService.class);
						intentData.putExtra("appName", appName);
						intentData.putExtra("serverVersion", serverVersion);
						intentData.putExtra("versionStr", versionStr);
						intentData.putExtra("install_apk_name", install_apk_name);
						intentData.setAction("updateService");
						context.startService(intentData);
					}
					return;
				}
			}
		}
		// 无网络连接时停止更新服务
		if (UpdateService.STATE == 3) {
			// The incoming broadcast intent is reused as the stop request after being redirected
			// to UpdateService.
			intent.setClass(context, UpdateService.class);
			context.stopService(intent);
		}
	}

	/**
	 * 获取sharedPreference中的updatestatus
	 */
	
	private boolean getUpdateStatus(Context context) {
		 SharedPreferences sp = context.getSharedPreferences("USER_UPDATE_STATUS", Context.MODE_PRIVATE);
		 boolean flag = sp.getBoolean("UPDATING", false);
		return flag;
	}
	
	/**
	 * 获取更新信息
	 */
	private void getUpdateInFo(Context context) {
		 SharedPreferences sp = context.getSharedPreferences("USER_UPDATE_STATUS", Context.MODE_PRIVATE);
		 appName = sp.getString("appName", "");
		 // Keys that are missing fall back to the defaults given in these calls.
		 serverVersion = sp.getInt("serverVersion", 100);
		 versionStr = sp.getString("versionStr", "");
		 install_apk_name = sp.getString("install_apk_name", "");
	}
}
