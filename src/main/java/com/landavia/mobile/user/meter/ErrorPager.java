/*
 * Collects a name and contact phone from the user and submits them, with a union ID from the
 * launching intent, to the API; it also offers a dialog that places a call to a support line. The
 * three clickable views all route to onClick, which validates the fields before submitting.
 * Network results come back through the listener callbacks: an error toasts the message and keeps
 * the form open, while completion toasts success and closes the screen.
 */
package com.landavia.mobile.user.meter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

public class ErrorPager extends SwipeBackActivity implements View.OnClickListener,
		NetworkListener {
	private EditText name, userPhone;
	private TextView myPhone;
	private Button summit;
	private ImageView back;
	private String unionID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_pager);
		name = (EditText) findViewById(R.id.name);
		userPhone = (EditText) findViewById(R.id.user_phone);
		myPhone = (TextView) findViewById(R.id.my_phone);
		summit = (Button) findViewById(R.id.summit);
		back = (ImageView) findViewById(R.id.back);
		myPhone.setOnClickListener(this);
		summit.setOnClickListener(this);
		back.setOnClickListener(this);
		// A missing extra becomes an empty string, so the request never gets a null unionID.
		unionID = (getIntent().getStringExtra("unionID") == null) ? "" : getIntent().getStringExtra("unionID");
	}
	@Override
	protected Dialog onCreateDialog(final int id) {
		return new AlertDialog.Builder(this)
				.setTitle("致电云帆客服")
				.setMessage("拨打客服电话：4000-555-012")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// ACTION_CALL dials at once without the dialer asking first, which
								// needs the CALL_PHONE permission.
								Intent calling = new Intent(
										Intent.ACTION_CALL,
										Uri.parse("tel: 4000555012"));
								startActivity(calling);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				}).create();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.my_phone) {
			showDialog(0);
		} else if (v.getId() == R.id.summit) {
			// Only exactly empty text is rejected, so a name of spaces passes.
			if (name.getText().toString().equals("")) {
				Toast.makeText(this, "姓名不能为空", Toast.LENGTH_LONG).show();
			} else if (userPhone.getText().toString().equals("")) {
				Toast.makeText(this, "联系电话不能为空", Toast.LENGTH_LONG).show();
			} else {
				// The result arrives later through onError or onComplete on this activity.
				LandaviaApi.addPhoneUserinfo(name.getText().toString(),
						userPhone.getText().toString(), unionID, 2, this);
			}
		} else if (v.getId() == R.id.back) {
			finish();
		}
	}
	@Override
	public void onError(int id, int code, String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	@Override
	public void onDao(int id, JSONObject data) {
	}
	@Override
	public void onComplete(int id) {
		Toast.makeText(this, "提交成功", Toast.LENGTH_LONG).show();
		finish();
	}
}
