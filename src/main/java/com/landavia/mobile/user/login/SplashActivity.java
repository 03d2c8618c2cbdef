/*
 * Splash screen that initialises User from stored data and fades in the logo over two seconds.
 * When the fade starts it requests the server version (request 1); a higher version shows an
 * update dialog, otherwise logIn runs. logIn sends an unsaved user to GuideActivity; a saved user
 * is logged in (request 3), then user info is fetched (request 2), and on completion the default
 * sub-user is set and HealthActivity opens. Accepting the update records it in preferences, starts
 * UpdateService and still logs in; cancelling the dialog closes the screen.
 */
package com.landavia.mobile.user.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener,Animation.AnimationListener,NetworkListener{
	
	
	private AlertDialog mDialogVersion = null;
	
	private int mVersion = 1;
	private String mFile = "";
	private String mFileName = "";
	private String versionStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Must run before logIn reads isSave and the stored account.
		User.init(new DataSaveToXml(this));
		AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
		animation.setDuration(2000);
		ImageView image = (ImageView) findViewById(R.id.doctor_splash);
		animation.setAnimationListener(this);
		 image.startAnimation(animation);		 
	}
	
	private void logIn(){
		if(!User.isSave()){
			startActivity(new Intent(this, GuideActivity.class));
			finish();
		}else{
			LandaviaApi.login(User.getAccounts(), User.getPass(), "2", 3, this);
		}
	}

	private void showVersionDialog() {
		mDialogVersion = new AlertDialog.Builder(this)
				.setTitle("软件更新").setMessage("发现新版本是否更新?")
				.setPositiveButton("现在更新", this).setNegativeButton("暂不更新", this)
				.create();
		mDialogVersion.setOnCancelListener(this);
		mDialogVersion.show();
	}

	@Override
	public void onError(int id, int code,String message) {
		// A failed version check still goes on to login. For other requests code 10000 shows a
		// network toast and closes; for login or info any other code sends the user to the guide.
		// Example: request 3 with code 10000 toasts and finishes, while code 401 opens
		// GuideActivity.
		if(id==1)
			logIn();
		else
			if(code==10000){
				Toast.makeText(this, "请检查一下网络", Toast.LENGTH_SHORT).show();
				finish();
			}
		if(id==3||id==2){
			if(code!=10000){
				startActivity(new Intent(this, GuideActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onDao(int id, JSONObject object) {
		if(id==3){
			User.setUserID(JsonToModel.getUserID(object).getUserID());
		}else if(id==1){
			try {
				versionStr = object.getString("version");
				// The version string loses its dots before parsing, so "1.2.3" becomes 123; a
				// JSONException leaves mVersion at 1.
				mVersion = Integer.parseInt(object.getString("version").replace(".", ""));
				mFile = object.getString("file");
				// Takes the text after the last slash; with no slash, lastIndexOf gives -1, so the
				// whole string is used.
				mFileName = mFile.substring(mFile.lastIndexOf("/") + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(id==2){
			User.setInfo(JsonToModel.getUserInfo(object));
		}			
	}

	@Override
	public void onComplete(int id) {
		if(id==3){
			LandaviaApi.getUserInfo(User.getId(), 2, this);
		}else if(id==1){			
			// Compared with the installed app's version; an equal or lower server version goes
			// straight to login.
			if (mVersion > UserApplication.getInstance().getVersion()) {
				showVersionDialog();
			} else {				
				logIn();
			}
		}else if(id==2){
			User.setCurrentUser(User.createSubUser(this));
			startActivity(new Intent(this, HealthActivity.class));
			finish();
		}		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationStart(Animation animation){		
		// Started with the fade, so the request runs during the animation; onAnimationEnd does
		// nothing, so navigation does not wait for the fade.
		LandaviaApi.getVersion(this, 1);
	}	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// 更新操作	
			saveStatus(mFileName, mVersion, versionStr, mFile);
			mDialogVersion.dismiss();
			Toast.makeText(this, "正在下载更新版本 " + " 请查看通知栏", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, UpdateService.class);
			intent.putExtra("appName", mFileName);
			intent.putExtra("serverVersion", mVersion);
			intent.putExtra("install_apk_name", mFile);
			intent.putExtra("versionStr", versionStr);
			startService(intent);
			// Login continues while the update downloads.
			logIn();

			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// 暂不更新，继续登录
			dialog.dismiss();
			logIn();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog, e.g. with back, closes the splash without logging in.
		this.finish();		
	}
	
	public void saveStatus(String appName,int serverVersion,String versionStr,String install_apk_name){
		SharedPreferences sp = this.getSharedPreferences("USER_UPDATE_STATUS", MODE_PRIVATE);
		boolean update_status = sp.getBoolean("UPDATING", false);
		// Values are written only when no update is marked as running, so an earlier update keeps
		// its stored values.
		if (!update_status){
			SharedPreferences.Editor editor=sp.edit(); 
			editor.putBoolean("UPDATING", true);
			editor.putString("appName", appName);
			editor.putInt("serverVersion", serverVersion);
			editor.putString("versionStr", versionStr);
			editor.putString("install_apk_name", install_apk_name);
			editor.commit(); 
		}
	}
}
