/*
 * Edits a relative's relation text. The "relation" extra fills the field and the delete icon
 * empties it. The toolbar's function action returns the trimmed text under the same key with
 * RESULT_OK, while backing out closes the screen without a result.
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
 * 更新亲友关系
 *
 */
public class UpdateFriendRelationActivity extends SwipeBackActivity implements View.OnClickListener,onBackListener,onFunctionListener {


	private EditText relationEdit;
	private ImageView delBtn;
	private String relation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friend_relation);
		// Null when the caller sent no "relation" extra, in which case the field starts as laid
		// out.
		relation = getIntent().getStringExtra("relation");
		this.initView();
	}
	
	private void initView(){
		ToolBar mHead = (ToolBar) findViewById(R.id.head);
		relationEdit = (EditText)findViewById(R.id.relation);
		delBtn = (ImageView)findViewById(R.id.del_btn);
		mHead.setBackListener(this);
		mHead.setFunctionListener(this);
		mHead.setTitle("亲友关系");
		delBtn.setOnClickListener(this);
		if(relation!=null){
			relationEdit.setText(relation);
		}
	}
	
	@Override
	public void onToolbarFunctionClick() {
		Intent intent = this.getIntent();
		Bundle bundle = new Bundle();
		// Trimming means a field holding only spaces comes back as an empty string, not null.
		bundle.putString("relation", relationEdit.getText().toString().trim());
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
		// Only the delete icon is registered with this listener, so other ids fall through
		// unchanged.
		if(v.getId()==R.id.del_btn){
			relationEdit.setText("");
		}
	}
	
}
