/*
 * Edits a relative's weight in kilograms on the shared height-entry layout, retitling it, changing
 * its hint and setting its unit label to kg. The "weight" extra prefills the field and the delete
 * icon clears it. The toolbar's function action returns the trimmed text under the same key with
 * RESULT_OK, and the back action closes with no result.
 */
package com.landavia.mobile.user.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * 更新亲友体重
 *
 */
public class UpdateFriendWeightActivity extends SwipeBackActivity implements View.OnClickListener,onBackListener,onFunctionListener {

	private EditText weightEdit;
	private ImageView delBtn;
	/**
	 * Unit label from the shared height layout, overwritten with kg in initView.
	 */
	private TextView unitText;
	private String weight;
	private ToolBar mHead;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_friend_height);
		weight = getIntent().getStringExtra("weight");
		this.initView();
	}
	
	private void initView(){
		weightEdit = (EditText)findViewById(R.id.height);
		unitText = (TextView)findViewById(R.id.info_unit);
		delBtn = (ImageView)findViewById(R.id.del_btn);
		mHead = (ToolBar) findViewById(R.id.head);
		mHead.setBackListener(this);
		mHead.setFunctionListener(this);
		mHead.setTitle("体  重(kg)");
		weightEdit.setHint("请输入亲友的体重(kg)");
		// Without this the label would keep the text the height layout gives it.
		unitText.setText("kg");
		delBtn.setOnClickListener(this);
		if(weight!=null){
			weightEdit.setText(weight);
		}
	}
	
	@Override
	public void onToolbarFunctionClick() {
		Intent intent = this.getIntent();
		Bundle bundle = new Bundle();
		// Sent as the raw trimmed string, so " 62.5 " returns as "62.5"; no number check is made.
		bundle.putString("weight", weightEdit.getText().toString().trim());
		intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}
	

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.del_btn){
			weightEdit.setText("");
		}
	}
}
