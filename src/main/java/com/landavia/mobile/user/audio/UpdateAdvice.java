/*
 * Lets the user type a reply and submit it for the doctor given by the "doctorID" extra. The
 * toolbar function button sends the text through LandaviaApi.replyDoctor with this activity as
 * network listener, and shows dialog 15 while the request runs. onDao sets isSend when the
 * response status code is "0", and onComplete then shows a toast, returns RESULT_OK and finishes.
 * onError shows the message and removes the dialog. A clear button appears once the text is long
 * enough, and tapping it empties the field.
 */
package com.landavia.mobile.user.audio;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

public class UpdateAdvice extends SwipeBackActivity implements View.OnClickListener,NetworkListener,onBackListener,onFunctionListener {
	
	private EditText update_advice;
	
	private Button del_advice;
	
	private ToolBar bar;
	
	private String doctorID;
	
	private String platform;
	
	/**
	 * Set only by a successful response; onComplete reads it to decide whether to close the
	 * screen.
	 */
	private boolean isSend = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_doctor_service_advice);
		init();
		// Read after init and used only at submit time; a missing extra is passed on as null.
		doctorID = getIntent().getStringExtra("doctorID");
		platform = getIntent().getStringExtra("platform");
	}
	
	private void init(){
		del_advice = (Button) findViewById(R.id.del_advice);
		update_advice = (EditText) findViewById(R.id.update_advice);
		bar = (ToolBar)findViewById(R.id.mhead);
		bar.setBackListener(this);
		bar.setFunctionDisplayable(true);
		bar.setFunctionListener(this);
		
		del_advice.setOnClickListener(this);
		update_advice.setOnClickListener(this);
		update_advice.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Shows the clear button from 14 characters up and hides it below that.
				if (update_advice.getText().length() >= 14) {
					del_advice.setVisibility(View.VISIBLE);
				} else if (update_advice.getText().length() < 14) {
					del_advice.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.del_advice:
			update_advice.setText("");
			break;

		default:
			break;
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onError(int id, int code, String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		removeDialog(15);
		
	}

	@Override
	public void onDao(int id, JSONObject json) {
		try {
			// A parse failure or a missing status object leaves isSend unchanged, and the
			// exception is only printed.
			JSONObject obj = new JSONObject(json.toString());
			JSONObject statusObj = obj.getJSONObject("status");
			if("0".equals(statusObj.optString("code"))){//成功
				isSend = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onComplete(int id) {
		if(isSend){
			Toast.makeText(UpdateAdvice.this, "提交成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onToolbarFunctionClick() {
		// Empty text is refused with a toast, and nothing is sent.
		if(update_advice.getText().toString() != null && update_advice.getText().length() > 0){
			showDialog(15);
			LandaviaApi.replyDoctor(update_advice.getText().toString()+"", null, null, doctorID, 5, platform, this);
		}
		else{
			Toast.makeText(UpdateAdvice.this, "请输入你的回复", Toast.LENGTH_SHORT).show();
		}
		
	}
}
