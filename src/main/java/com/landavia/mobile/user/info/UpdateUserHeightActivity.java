/*
 * Edits the user's height in centimetres. A text watcher copies the field's full text into the
 * inherited height string on every change, and refreshUI copies height back into the field. The
 * clear icon empties the field, which through the watcher also empties height.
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

/**用户身高设定界面<br>
 * <b>继承</b>MyInfoUpdateBase<br>
 * <b>使用展示布局</b><br>update_user_height<br>
 * <b>实现接口</b><br>View.OnClickListener
 *
 */
public class UpdateUserHeightActivity extends MyInfoUpdateBase implements View.OnClickListener {
	private EditText heightEdit;
	//清空文本
	private ImageView heightbtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_height);
		mHead.setTitle("身高(cm)");
		heightEdit = (EditText)findViewById(R.id.height);
		heightEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// s is the whole current text, so height matches the field rather than holding
				// just the inserted part.
				height = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		heightbtn = (ImageView)findViewById(R.id.height_btn);
		heightbtn.setOnClickListener(this);
	}

	
	@Override
	public void refreshUI() {
		// This setText also fires the watcher, which writes the same text back into height.
		heightEdit.setText(height);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.height_btn){
			heightEdit.setText("");
		}
	}
}
