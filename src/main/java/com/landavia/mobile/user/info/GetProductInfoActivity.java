/*
 * Collects a name and phone number for a free-product claim and submits them with the id and uid
 * extras from the launching intent. The submit button checks the fields in order and sends one
 * request. The reply goes to onError or onComplete, which store the text in message and show
 * dialog 1000. That dialog's confirm button, handled by the same onClick, closes the activity, and
 * a successful reply also disables the submit button.
 */
package com.landavia.mobile.user.info;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 可获得的免费商品到信息填写界面
 */
public class GetProductInfoActivity extends SwipeBackActivity implements View.OnClickListener, NetworkListener, onBackListener {
	private EditText name, phone;
	private Button summit;
	/**
	 * Set from the launching intent and sent unchanged with the request.
	 */
	private String id,uid;
	/**
	 * Text of dialog 1000, set before each showDialog call.
	 */
	private String message;
	private ToolBar tooBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_product_info);
		name=(EditText)findViewById(R.id.name);
		phone=(EditText)findViewById(R.id.phone);
		summit=(Button)findViewById(R.id.summit);
		summit.setOnClickListener(this);
		tooBar=(ToolBar)findViewById(R.id.head);
		tooBar.setBackListener(this);
		id=getIntent().getStringExtra("id");
		uid=getIntent().getStringExtra("uid");
	}
	@Override
	public void onClick(View v) {
		// Confirm button of the result dialog; any other click is handled as the submit button.
		if(R.id.confirm==v.getId()){
			if("您已成功申请,促销商会尽快与你联系".equals(message)){
				finish();
			}else{
				// removeDialog discards the cached dialog before the activity finishes.
				removeDialog(1000);
				finish();
			}
		}else{
			// Checks run in order and stop at the first failure: empty name, then empty phone,
			// then phone format after trimming.
			if(name.getText().toString().equals("")){
				Toast.makeText(this, "请输入您的姓名", Toast.LENGTH_LONG).show();
			}else if(phone.getText().toString().equals("")){
				Toast.makeText(this, "请输入您的联系号码", Toast.LENGTH_LONG).show();
			}else if(!isMobileNO(phone.getText().toString().trim())){
				Toast.makeText(this, "请输入正确的号码", Toast.LENGTH_LONG).show();
			}else{
				LandaviaApi.getFreeProduct(uid, id, name.getText().toString().trim(), phone.getText().toString().trim(), 1, this);
			}
		}
	}
	private boolean isMobileNO(String mobiles) {
		   // matches() needs the whole input to fit, so exactly 11 digits starting with 1 pass:
		   // 13812345678 passes, while 1381234567 (10 digits) and 23812345678 fail.
		   Pattern p = Pattern.compile("(1)\\d{10}$");
		   Matcher m = p.matcher(mobiles);
		   return m.matches();
	}
	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}
	@Override
	public void onError(int urlID, int status, String errMsg) {
		message=errMsg;
		showDialog(1000);
	}
	@Override
	public void onDao(int urlID, JSONObject json) {
	}
	
	@Override
	public void onComplete(int urlID) {
		message="您已成功申请,我们会尽快与你联系";
		showDialog(1000);
		// Submit is disabled after success so the claim cannot be sent again from this screen.
		summit.setClickable(false);
		summit.setFocusable(false);
		summit.setBackgroundResource(R.color.agree);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id returns null; only 1000 is built here, with the cancel button hidden so
		// confirm is its only button.
		Dialog dialog=null;
		switch (id) {
		case 1000:
			dialog=new Dialog(this,R.style.QuitDialogStyles);
			dialog.setContentView(R.layout.true_or_false_dialog);
			dialog.findViewById(R.id.confirm).setOnClickListener(this);
			dialog.findViewById(R.id.cancel).setVisibility(View.GONE);
			((TextView)dialog.findViewById(R.id.dialog_context)).setText(message);
			break;

		default:
			break;
		}
		return dialog;
	}
}
