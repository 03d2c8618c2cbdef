/*
 * Shows one blood detection record, chosen by the "ID" extra, for the current user's sub-user.
 * onCreate shows dialog 15 and requests the record. onDao parses the reply into model, then
 * onComplete writes its time and content into the two text views and removes the dialog. initData
 * depends on onDao having run first, because model is only set there. On error the dialog is
 * removed and the message is shown.
 */
package com.landavia.mobile.user.health;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.BloodDetectionModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

public class BloodDetectionInfoActivity extends SwipeBackActivity implements NetworkListener, onBackListener{
	
	private TextView mTextViewTime, mTextViewContext;
	private BloodDetectionModel model;
	private ToolBar mHead;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blood_detection_detail_layout);
		
		mHead = (ToolBar) findViewById(R.id.mhead);
		mHead.setBackListener(this);
		mHead.setFunctionDisplayable(false);
		
		mTextViewTime = (TextView) findViewById(R.id.blood_time);
		mTextViewContext = (TextView) findViewById(R.id.blood_context);
		
		Bundle bundle = getIntent().getExtras();
		// Without extras no request is sent, and the screen keeps its empty text views.
		if(bundle != null){
			String ID = bundle.getString("ID");
			String subUserID = User.getCurrentUser().getSubUserID();
			// Dialog 15 stays up until onComplete has filled the fields, or onError.
			showDialog(15);
			LandaviaApi.bloodDetectionInfo(subUserID, ID,1,this);
		}
	}

	@Override
	public void onDao(int api, JSONObject json) {
		model = JsonToModel.bloodDetectionInfo(json);
	}

	@Override
	public void onComplete(int api) {
		initData();
		removeDialog(15);
	}

	@Override
	public void onError(int api, int code, String message) {
		removeDialog(15);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	private void initData(){
		// updateTime is a timestamp; UtilsMethod.TimeStamp2Date turns it into the displayed date
		// text.
		mTextViewTime.setText(UtilsMethod.TimeStamp2Date(model.getUpdateTime()));
		mTextViewContext.setText(model.getContent());
	}

	@Override
	public void onToolbarBackClick() {
		// Back closes this activity through the application object rather than a direct finish.
		UserApplication.getInstance().finishActivity(this);
	}
}
