/*
 * Edits a relative's waistline in centimetres, reusing the height-entry layout and its height
 * field with a waistline title and hint. The "waistline" extra prefills the field and the delete
 * icon clears it. The toolbar's function action returns the trimmed text under the same key with
 * RESULT_OK, and the back action closes with no result.
 */
package com.landavia.mobile.user.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * 更新亲友腰围
 *
 */
public class UpdateFriendWaistlineActivity extends SwipeBackActivity implements View.OnClickListener,onBackListener,onFunctionListener {

	private EditText waistlineEdit;
	private ImageView delBtn;
	private String waistline;
	private ToolBar mHead;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The height layout is shared, so the input is looked up by R.id.height below rather than
		// by a waistline id.
		setContentView(R.layout.update_friend_height);
		waistline = getIntent().getStringExtra("waistline");
		this.initView();
	}
	
	private void initView(){
		waistlineEdit = (EditText)findViewById(R.id.height);
		delBtn = (ImageView)findViewById(R.id.del_btn);
		mHead = (ToolBar) findViewById(R.id.head);
		mHead.setFunctionListener(this);
		mHead.setBackListener(this);
		mHead.setTitle("腰  围(cm)");
		waistlineEdit.setHint("请输入亲友的腰围(cm)");
		delBtn.setOnClickListener(this);
		if(waistline!=null){
			waistlineEdit.setText(waistline);
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {
		Intent intent = this.getIntent();
		Bundle bundle = new Bundle();
		// The text goes back unchecked as a string, so the caller must parse it; an empty field
		// yields an empty string.
		bundle.putString("waistline", waistlineEdit.getText().toString().trim());
		intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.del_btn){
			waistlineEdit.setText("");
		}
	}
}
