/*
 * Handles JPush broadcasts: the payload's extra JSON is parsed into a JpushModel, and only when a
 * notification is opened does the app act, either opening the login screen or logging in again
 * with stored credentials. A successful login (request 1) sets the user id and asks for user info
 * (request 3); when that completes, msgType picks the screen to open. Types 1 and 5 also choose
 * the current sub-user, through request 2 if needed, and broadcast "android.update.data". The
 * model's fields are the state shared between parsing and the later callbacks, so JsonToModel must
 * run before action.
 */
package com.landavia.mobile.user.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.doctor.service.DoctorServiceAcitivity;
import com.landavia.mobile.user.health.BloodDetectionInfoActivity;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.CustomerActivity;
import com.landavia.mobile.user.webview.VipUserActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBroadcastReceive extends BroadcastReceiver{
	
	/**
	 * One model per receiver instance; it keeps the parsed payload for the network callbacks that
	 * the navigation depends on.
	 */
	private JpushModel mJpushModel=new JpushModel();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set first because every start method and the broadcast in update use this context.
		mJpushModel.setContext(context);
        Bundle bundle=intent.getExtras();
        // Only the EXTRA_EXTRA entry is parsed; if it is absent the model keeps its earlier
        // values, which are empty strings on a fresh receiver.
        for (String key: bundle.keySet()){
        	if(key.equals(JPushInterface.EXTRA_EXTRA)){
        		mJpushModel.JsonToModel(bundle.getString(key));
        		break;
        	}
        }
        // Other actions, such as a notification merely arriving, only refresh the model and open
        // nothing.
        if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())){       	
        	// User is initialised from the stored XML data before isSave is read, so the choice
        	// between auto-login and the login screen reflects what was saved.
        	User.init(new DataSaveToXml(context));
			if(User.isSave()){
				mJpushModel.action();
			}else{
				mJpushModel.noAction();
			}
        }
	}

	/**
	 * Holds one push payload and is the NetworkListener for the requests it starts: id 1 is login,
	 * 2 the sub-user list and 3 the user info.
	 */
	private class JpushModel implements NetworkListener{
		
		private String userID = "";
		private String subUserID = "";
		private String subUserName = "";
		private String msgType = "";
		private String msgID = "";
		private String ID = "";
		
		private Context mContext;
		/**
		 * Reused for every update broadcast; its action is set only after a payload parses fully.
		 */
		private Intent intent;
		
		//医生咨询推送
		private String doctorID;
		private String platform;
		private String doctorName;
		
		private JpushModel(){
			intent = new Intent();
		}
		
		
		public void setContext(Context context){
			mContext = context;
		}
		
		/**
		 * msgType decides which keys are required, and getString throws on a missing key, which is
		 * caught and printed, leaving userID and the broadcast action unset. Example:
		 * {"msgType":"3","msgID":"9","userID":"5"} sets msgID to "9" and userID to "5". Any type
		 * not listed, such as "2" or "8", stores the alert text in UserApplication.message.
		 */
		public void JsonToModel(String jsonString){
			try {
				JSONObject json = new JSONObject(jsonString);
				msgType = json.getString("msgType");
				if(msgType.equals("1")){
					subUserName = json.getString("subUserName");
					subUserID = json.getString("subUserID");
				}else if(msgType.equals("3")){
					msgID = json.getString("msgID");											
				}else if(msgType.equals("4")||msgType.equals("5")){
					subUserID = json.getString("subUserID");
					ID = json.getString("ID");
				}else if(msgType.equals("6")){
					UserApplication.relativeId = json.getString("subUserID");
					UserApplication.relativeName = json.getString("subUserName");	
				}else if(msgType.equals("7")){
					doctorID = json.getString("doctorID");
					platform = json.getString("platform");
					doctorName = json.getString("doctorName");					
				}else{
					UserApplication.message = json.getString(JPushInterface.EXTRA_ALERT);			
				}
				// Read after the type branch, so a missing type-specific key skips this too.
				userID = json.getString("userID");		
				intent.setAction("android.update.data");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Linear search by subUserID; the first match becomes current, and with no match the
		 * current user is left as it was.
		 */
		public void setCurrentUser(List<SubUserModel> mUserList){
			for(int i=0;i<mUserList.size();i++){
				if(mUserList.get(i).getSubUserID().equals(subUserID)){
					User.setCurrentUser(mUserList.get(i));
					break;
				}
			}
		}
		
		/**
		 * An empty subUserID, or one equal to userID, means the push concerns the main account, so
		 * the default sub-user is used and the broadcast goes out at once. Otherwise the list is
		 * fetched as request 2, onDao picks the user and onComplete broadcasts.
		 */
		public void update(){
			if(subUserID.equals("")||subUserID.equals(userID)){			
				User.setCurrentUser(User.createSubUser(mContext));
				sendBroadcast();
			}else{
				LandaviaApi.subUserList(userID, 2, this);
			}
		}
		
		private void sendBroadcast(){
			mContext.sendBroadcast(intent);
		}
		
		public void action(){
			// The password comes from the stored XML data and the account from User; the login is
			// tagged as request 1.
			String pass = new DataSaveToXml(mContext).read("nimei");			
			LandaviaApi.login(User.getAccounts(), pass, "2", 1, this);
			
			// Type 6 opens the health screen at once instead of waiting for request 3 to complete.
			if(msgType.equals("6")){
				startHealthActivity();
			}
		}
		
		private void startChatActivity(){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("doctorID", doctorID);
			bundle.putString("platform", platform);
			intent.putExtras(bundle);
			intent.setClass(mContext,DoctorServiceAcitivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		private void startVipActivity(){
			Intent intent =new Intent();
			intent.setClass(mContext, VipUserActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		@Override
		public void onError(int id, int code, String message) {
			// Only a failed login leads to the login screen; failures of requests 2 and 3 are
			// ignored, so no screen opens.
			switch(id){
				case 1:
						startLoginActivity();					
					break;
			}
		}

		@Override
		public void onDao(int id, JSONObject object) {
			switch(id){
				case 1:
					// The login response yields the user id, which the chained user-info request 3
					// needs.
					User.setUserID(JsonToModel.getUserID(object).getUserID());
					LandaviaApi.getUserInfo(User.getId(), 3,this);
					break;
				case 2:
					setCurrentUser(JsonToModel.subUserList(object));
					break;
				case 3:
					User.setInfo(JsonToModel.getUserInfo(object));
					break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch(id){
				case 2:
					sendBroadcast();
					break;
				case 3:
					// Types 1 and 5 call update first so the current sub-user matches the push
					// before the screen opens. Type 6 was handled in action, and other types open
					// nothing here.
					if(msgType.equals("1")){
						update();
						startHealthActivity();
					}else if(msgType.equals("3")){
						startNoticeActivity();
					}else if(msgType.equals("4")){
						startHealthWordDetailsActivity();
					}else if(msgType.equals("5")){	
						update();
						startBloodDetectionInfoActivity();
					}else if(msgType.equals("7")){
						startChatActivity();
					}else if(msgType.equals("8")){
						startVipActivity();
					}
					break;
			}
		}
		
		public void noAction(){
			startLoginActivity();
		}

		private void startLoginActivity() {
			Intent intent = new Intent();
			intent.setClass(mContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		private void startNoticeActivity(){
			Intent intent = new Intent();
			Bundle bundel = new Bundle();
			bundel.putString("msgID", msgID);
			intent.putExtras(bundel);
			intent.setClass(mContext, CustomerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		/**
		 * Uses the same activity as the chat screen but passes only "ID", not doctorID and
		 * platform.
		 */
		private void startHealthWordDetailsActivity(){
			Intent intent = new Intent();
			Bundle bundel = new Bundle();
			bundel.putString("ID", ID);
			intent.putExtras(bundel);
			intent.setClass(mContext, DoctorServiceAcitivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		private void startBloodDetectionInfoActivity(){
			Intent intent=new Intent();
			Bundle bundel = new Bundle();
			bundel.putString("ID", ID);
			intent.putExtras(bundel);
			intent.setClass(mContext, BloodDetectionInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		private void startHealthActivity(){
			Intent mIntent=new Intent();
			mIntent.setClass(mContext, HealthActivity.class);
			mIntent.putExtra("message", UserApplication.message);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent);
			// Cleared after use so a later opening of the health screen does not show the same
			// alert again.
			UserApplication.message = "";
		}		
		
	}		

}
