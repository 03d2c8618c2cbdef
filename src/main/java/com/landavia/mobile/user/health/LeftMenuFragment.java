/*
 * Builds a side menu whose rows open app screens, a sibling forum app or its in-app fallback, a
 * download prompt and a customer-service call. On creation it asks for the service number, and
 * onDao swaps the default number for the reply's kfPhone, while onError leaves it as is. One click
 * handler serves both the menu rows and the buttons of the call dialog it builds, so all their ids
 * share one switch. The number is read only when the call dialog is built and when dialing, so a
 * reply that arrives late still reaches the next dialog.
 */
package com.landavia.mobile.user.health;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.serviceonline.HelpActivity;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.doctor.service.DoctorServiceAcitivity;
import com.landavia.mobile.user.login.UpdateService;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.BuyingActivity;
import com.landavia.mobile.user.settings.ForumActivity;
import com.landavia.mobile.user.settings.TestPaperActivity;
import com.landavia.mobile.user.webview.FlashSaleActivity;
import com.landavia.mobile.user.webview.IntroduceActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftMenuFragment extends Fragment implements View.OnClickListener, NetworkListener{

	/**
	 * Dialog id passed to the hosting activity's showDialog and removeDialog; the activity's own
	 * onCreateDialog builds that dialog, not this fragment.
	 */
	private final int DownDialogId = 2;
	
	private Dialog callDialog;
	/**
	 * Fallback number, used until the lookup answers and restored when a reply has no readable
	 * kfPhone.
	 */
	private String phone = "4000000000";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// 265: request id of the customer-service phone lookup
		LandaviaApi.getPhoneOnline(this, 265);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_left_menu, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// All ten rows share onClick, which tells them apart only by view id.
		view.findViewById(R.id.online).setOnClickListener(this);
		view.findViewById(R.id.HealthUniversity).setOnClickListener(this);
		view.findViewById(R.id.Healthhall).setOnClickListener(this);
		view.findViewById(R.id.mydoctor).setOnClickListener(this);
		view.findViewById(R.id.xinlianxin).setOnClickListener(this);
		view.findViewById(R.id.testpager).setOnClickListener(this);
		view.findViewById(R.id.offical_web).setOnClickListener(this);
		view.findViewById(R.id.private_doctor_layout).setOnClickListener(this);
		view.findViewById(R.id.call_service).setOnClickListener(this);
		view.findViewById(R.id.download_forum).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent is filled in by whichever case runs; the cases that only open or close
		// dialogs leave it unused.
		Intent intent = new Intent();
		Context context = getActivity();
		switch (v.getId()) {
		case R.id.call_service:
			// A new dialog is built on every click and held in callDialog so the confirm and
			// cancel cases, which arrive through this same listener, can dismiss it.
			callDialog = new Dialog(context, R.style.QuitDialogStyles);
			callDialog.setContentView(R.layout.true_or_false_dialog);
			((TextView) callDialog.findViewById(R.id.dialog_context)).setText("拨打客服电话 " + phone.trim() + " ?");
			callDialog.findViewById(R.id.confirm).setOnClickListener(this);
			callDialog.findViewById(R.id.cancel).setOnClickListener(this);
			callDialog.show();
			break;
		case R.id.download_forum:
			// showDialog caches the built dialog per id; the cancel_download case uses
			// removeDialog so the next click builds it afresh.
			getActivity().showDialog(DownDialogId);
			break;
		case R.id.cancel:
			callDialog.dismiss();  
			break;
		case R.id.online:
			intent.setClass(context, HelpActivity.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			 
			 break;
		case R.id.HealthUniversity:
			launchApp(getActivity(), "com.landavia.mobile.forum");
			break;
		case R.id.Healthhall:
			intent.setClass(context, IntroduceActivity.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;
		case R.id.mydoctor:
			intent.setClass(context, UserRegistration.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;
		case R.id.xinlianxin:
			intent.setClass(context, BuyingActivity.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;
		case R.id.testpager:
			intent.setClass(context, TestPaperActivity.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;
			
			 case R.id.private_doctor_layout:
				 intent.setClass(context, DoctorServiceAcitivity.class);
				 UserApplication.getInstance().startActivity(getActivity(), intent);
				 
				 break;
			 case R.id.offical_web:
				 intent.setClass(context, FlashSaleActivity.class);
				 UserApplication.getInstance().startActivity(getActivity(), intent);
				 break;
		case R.id.confirm_download:
			intent.setClass(context, UpdateService.class);
			 intent.putExtra("appName", "forumapp");
			 intent.putExtra("install_apk_name", "https://downloads.example/android/forum/forumapp.apk");
			 // UpdateService receives the app name, the apk location and this id as extras.
			 intent.putExtra("serviceId", 10);   //服务id
			 getActivity().startService(intent);  //开启服务 
			 break;
		case R.id.cancel_download:
			getActivity().removeDialog(DownDialogId);
			 break;
		case R.id.confirm:
            // ACTION_DIAL opens the dialer with the number filled in, leaving the user to place
            // the call; the dialog is dismissed before the dialer takes over.
            intent.setAction(Intent.ACTION_DIAL);      
            intent.setData(Uri.parse("tel:" + phone.trim()));   
            callDialog.dismiss();
            startActivity(intent);
			break;
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which turns
	 * into false here; any package info found gives true.
	 */
	private boolean isInstallApp(Context context, String packageName) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
		
	}
	
	 // Opens the installed app, otherwise falls back to the in-app forum page
	 private void launchApp(Context context,String packageName) {
		 if (isInstallApp(context, packageName)) {
			 Intent intent = context.getPackageManager()    
					 .getLaunchIntentForPackage(packageName);    
			 startActivity(intent);    
			 
		 }else{

			 Intent intentforum = new Intent();			
			 intentforum.setClass(getActivity(), ForumActivity.class); 
			 UserApplication.getInstance().startActivity(getActivity(), intentforum);

		 }
	 }

	@Override
	public void onError(int networkId, int errCode, String errMsg) {
		
	}

	@Override
	public void onDao(int networkId, JSONObject json) {
		// Only the phone lookup sent from onCreate is handled; replies with other ids are ignored.
		if(networkId == 265)
		{
			try {
				phone = json.getString("kfPhone");
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without kfPhone resets to the default instead of keeping a number read
				// earlier.
				phone = "4000000000";
			}
		}
	}

	@Override
	public void onComplete(int networkId) {
		
	}
}
