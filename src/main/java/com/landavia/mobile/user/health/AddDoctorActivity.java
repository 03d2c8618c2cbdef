/*
 * Shows a doctor's profile taken from the launching intent and lets the user send a request to add
 * that doctor. onCreate runs findView, inIt and setView in that order, because setView writes the
 * intent strings into the views and needs both to exist. setView also starts the photo download.
 * Its callback, onImageLoadComplete, puts a rounded copy in the icon and the full bitmap behind
 * the header. A tap on the add button locks it, calls LandaviaApi.addDoctor and shows the spinner;
 * onComplete or onError then shows a toast and closes the screen.
 */
package com.landavia.mobile.user.health;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

public class AddDoctorActivity extends SwipeBackActivity implements View.OnClickListener, ImageLoaderListener,NetworkListener {
	private ImageView user_icon;
	private TextView doctor_name;
	private TextView doctor_grade;
	private TextView doctor_address;
	private TextView doctor_goods;
	private TextView doctor_goods_main;
	private TextView doctor_goods_describe;
	private Button btn_add;
	private String doctotName;
	private String clinical;
	private String hospital;
	private String imageUrl;
	private String introduction;
	private String doctorId;
	private String office;
	private String goodAt;
	private FrameLayout showHead;
	private String relationState;
	private ProgressBar waiting;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_doctor);
		findView();
		inIt();
		setView();
	}

	private void setView() {
		// Image request id 0; the bitmap comes back through onImageLoadComplete, which needs
		// user_icon and showHead already found by findView.
		NetworkHttp.getBitmapFromNetwork(0, imageUrl, this);
		doctor_name.setText(doctotName);
		doctor_grade.setText(clinical);
		doctor_address.setText(hospital+"  ");
		doctor_goods.setText(office);
		doctor_goods_main.setText("  "+goodAt);
		doctor_goods_describe.setText("  "+introduction);
		doctor_name.setText(doctotName);
		// relationState must be present in the intent, since equals is called on it. "1" and "3"
		// lock the button with different labels, and any other value leaves it clickable.
		if(relationState.equals("1")){
			btn_add.setClickable(false);
			btn_add.setFocusable(false);
			btn_add.setBackgroundResource(R.color.agree);
			btn_add.setText("您的医生好友");
		}
		
		if(relationState.equals("3")){
			btn_add.setClickable(false);
			btn_add.setFocusable(false);
			btn_add.setBackgroundResource(R.color.agree);
			btn_add.setText("医生审核中");
		}
	}

	private void findView() {
		user_icon=(ImageView)findViewById(R.id.user_icon);
		btn_add=(Button)findViewById(R.id.btn_add);
		btn_add.setOnClickListener(this);
		
		doctor_name=(TextView)findViewById(R.id.doctor_name);
		doctor_grade=(TextView)findViewById(R.id.doctor_grade);
		doctor_address=(TextView)findViewById(R.id.doctor_address);
		doctor_goods=(TextView)findViewById(R.id.doctor_goods);
		doctor_goods_main=(TextView)findViewById(R.id.doctor_goods_main);
		doctor_goods_describe=(TextView)findViewById(R.id.doctor_goods_describe);
		showHead=(FrameLayout)findViewById(R.id.showHead);
		waiting=(ProgressBar)findViewById(R.id.waiting);
		
	}
	/**
	 * Every field here is a string extra of the launching intent; a key that was not put yields
	 * null.
	 */
	private void inIt() {
		doctotName=getIntent().getStringExtra("doctorName");
		hospital=getIntent().getStringExtra("hospital");
		imageUrl=getIntent().getStringExtra("imageUrl");
		introduction=getIntent().getStringExtra("introduction");
		doctorId=getIntent().getStringExtra("doctorId");
		office=getIntent().getStringExtra("office");
		clinical=getIntent().getStringExtra("clinical");
		goodAt=getIntent().getStringExtra("goodAt");
		relationState=getIntent().getStringExtra("relationState");
	}
	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		// The same bitmap is used twice: rounded for the small icon, and unchanged as the header
		// background.
		user_icon.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 1000));
		BitmapDrawable bd = new BitmapDrawable(imageBitmap);
		if (bd != null) {
			showHead.setBackgroundDrawable(bd);
		}
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			// The button is locked and relabelled before the request goes out, with the same look
			// as relationState "3", so a second tap cannot send another request.
			btn_add.setClickable(false);
			btn_add.setFocusable(false);
			btn_add.setBackgroundResource(R.color.agree);
			btn_add.setText("医生审核中");
			LandaviaApi.addDoctor(0, this, doctorId);
			waiting.setVisibility(View.VISIBLE);
			
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onError(int api, int code, String message) {
		// Any failure shows the message given by the network layer and closes the screen.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * The response body is not used; only the completion callback matters for this request.
	 */
	@Override
	public void onDao(int api, JSONObject json) {
		
		
	}

	@Override
	public void onComplete(int api) {
		Toast.makeText(getApplicationContext(), "申请已提交,等待医生审核", Toast.LENGTH_LONG).show();
		// The spinner made visible in onClick is hidden only here, just before the screen closes.
		waiting.setVisibility(View.GONE);
		finish();
	}

}
