/*
 * Edits the user's waistline in centimetres. A watcher mirrors the field into the inherited
 * waistline string, refreshUI loads waistline into the field, and the clear icon empties both
 * through the watcher.
 */
package com.landavia.mobile.user.info;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.settings.MyInfoUpdateBase;

/**用户腰围更改界面<br>
 * <b>继承</b>MyInfoUpdateBase<br>
 * <b>使用展示布局</b><br>update_user_waistline<br>
 * <b>实现接口</b><br>View.OnClickListener
 *
 */
public class UpdateUserWaistlineActivity extends MyInfoUpdateBase implements View.OnClickListener {
	private EditText waistlineEdit;
	//清空文本
	private ImageView waistlinebtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_waistline);
		mHead.setTitle("腰围(cm)");
		waistlineEdit = (EditText)findViewById(R.id.waistline);
		waistlineEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Takes the whole text on each change, so typing 8 then 2 leaves waistline as
				// "82", not "2".
				waistline = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		waistlinebtn = (ImageView)findViewById(R.id.waistline_btn);
		waistlinebtn.setOnClickListener(this);
	}

	
	@Override
	public void refreshUI() {
		waistlineEdit.setText(waistline);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.waistline_btn){
			// Setting empty text fires the watcher, which sets waistline to an empty string.
			waistlineEdit.setText("");
		}
	}
}
