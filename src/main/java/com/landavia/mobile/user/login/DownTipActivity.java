/*
 * Shows the progress of a download driven by UpdateService and lets the user pause, resume or
 * cancel it. On start, the page restarts UpdateService if the "USER_UPDATE_STATUS" preferences say
 * an update was in progress. It then registers itself in UpdateService.downTipActivity so updateUI
 * can be called on it. Progress and version arrive through updateUI, which passes them to mHandler
 * as a message. The values are also kept in static fields, so a recreated page can show them again
 * in onResume.
 */
package com.landavia.mobile.user.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * The Class DownTipActivity.
 */
public class DownTipActivity extends SwipeBackActivity {
	private static String TAG=DownTipActivity.class.getSimpleName();
	
	/** 是否正在下载 */
	public static boolean isDownload = true;
	
	private TextView downBegin,downCancel;
	private ProgressBar progressBar;
	private RelativeLayout downClose;
	public static int dlProgress;

	private TextView versionText;
	/** 应用名称 */
	private String appName;
	/** 服务器的版本号 */
	private int serverVersion;
	/** 服务器的版本名称 */
	private String versionString;
	/**
	 * Read when the user confirms a cancel, to tell UpdateService which download and file to drop.
	 */
	public static String downLoadUrl;
	public static String filePath;

	/** 服务器的版本名称 */
	public static String versionStr;
	private String install_apk_name;

	/**
	 * Message 0 carries the version name in obj and the progress in arg1. The null check covers a
	 * message that arrives before progressBar is found in onCreate.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case 0:
				versionStr = (String) msg.obj;
				versionText.setText("Ver: " + versionStr);
				dlProgress = msg.arg1;
				if (progressBar != null) {
					progressBar.setProgress(dlProgress);
					// The maximum is set to 100 in onCreate, so progress 100 marks the download as
					// finished.
					if (progressBar.getProgress() == progressBar.getMax()) {
						isDownload = false;
					}
				}
			break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downtip);
		// Runs before this page registers itself with UpdateService.
		continueUpdate();
		UpdateService.downTipActivity = DownTipActivity.this;
		downClose = (RelativeLayout) findViewById(R.id.down_close);
		downClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownTipActivity.this.finish();
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.down_progressbar);
		progressBar.setMax(100);

		versionText = (TextView) findViewById(R.id.verison_text);
		downBegin = (TextView) findViewById(R.id.down_begin);
		// The label shows the action the next tap performs: "暂停" (pause) while downloading, "下载"
		// (download) while stopped.
		if(isDownload) {
			downBegin.setText("暂停");
		}
		else {
			downBegin.setText("下载");
		}
		downCancel = (TextView) findViewById(R.id.down_cancel);
		
		downBegin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pause and resume reach UpdateService only when its downloader exists. The static
				// flag and the label are toggled either way.
				if(isDownload) {
                    if(UpdateService.downloader != null) {
						UpdateService.downloadPuse();
					}
					isDownload = false;
					downBegin.setText("下载");
				}
				else {
					isDownload = true;
					if(UpdateService.downloader != null) {
						UpdateService.downloadStart();
					}
					downBegin.setText("暂停");
				}
			}
		});
		downCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DownTipActivity.this)
		    	.setTitle("提示")
		    	.setMessage("确定要取消下载吗？")
		    	.setPositiveButton("是", new DialogInterface.OnClickListener(){
                    
                 	   @Override
                        public void onClick(DialogInterface dialog, int which) {
                 		   // The download is cancelled first, then the service is stopped and the
                 		   // page closed.
                 		   UpdateService.cancelDownload(downLoadUrl,filePath);
 	                	    Intent intent = new Intent();
 	                	    intent.setClass(DownTipActivity.this, UpdateService.class);
 	                	    stopService(intent);
                            DownTipActivity.this.finish();
                              
                       }
                }).setNegativeButton("否", null)
                .show();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the last progress and version from the static fields, which keep their values
		// while the page is away.
		progressBar.setProgress(dlProgress);
		versionText.setText("Ver: " + versionStr);
	}
	/**
	 * 更新UI界面.
	 * @param progress 下载进度（0-100）.
	 * @param versionStr 版本号.
	 */
	public void updateUI(int progress,String versionStr) {
		// Posts to mHandler instead of touching the views directly, so the views change on the
		// thread that created the handler.
		Message message = new Message();
		message.what = 0;
		message.obj = versionStr;
		message.arg1 = progress;
		mHandler.sendMessage(message);
	}
	/**
	 * 当下载被终止后继续下载.
	 */
	public void continueUpdate()
	{
		// The service is restarted only when "UPDATING" is true. The stored app name, versions and
		// apk name are passed back to it as extras.
		if(getUpdateStatus(this))
		{
			getUpdateInFo(this);
			Intent intent = new Intent(this,UpdateService.class);
			intent.putExtra("appName",appName);
			intent.putExtra("serverVersion", serverVersion);
			intent.putExtra("versionStr", versionString);
			intent.putExtra("install_apk_name", install_apk_name);
			intent.setAction("updateService");
			startService(intent);
		}
	}
	
	/**
	 * 
	 * 获取升级状态.
	 * @param context 上下文.
	 * @return 是否升级.
	 */
	private boolean getUpdateStatus(Context context)
	{
		boolean flag = false;
		SharedPreferences sp = context.getSharedPreferences("USER_UPDATE_STATUS", Context.MODE_PRIVATE);
		  flag = sp.getBoolean("UPDATING", false);
		return flag;
	}
	/**
	 * 
	 * 获取升级信息.
	 * @param context 上下文.
	 */
	private void getUpdateInFo(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("USER_UPDATE_STATUS", Context.MODE_PRIVATE);
		appName = sp.getString("appName", "");
		// When a key is missing, the strings fall back to "" and serverVersion falls back to 100.
		serverVersion = sp.getInt("serverVersion", 100);
		versionString = sp.getString("versionStr", "");
		install_apk_name = sp.getString("install_apk_name", "");
	}
	@Override
	protected void onDestroy() {
		// Clears the registration so UpdateService no longer calls updateUI on a destroyed page.
		UpdateService.downTipActivity = null;
		super.onDestroy();
	}

	

}
