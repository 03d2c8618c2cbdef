/*
 * Edits the user's name. A text watcher mirrors every change of the field into the inherited name
 * string, and refreshUI loads name into the field. The delete icon clears the field and, through
 * the watcher, name as well.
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

/**用户姓名设定界面<br>
 *<b>继承</b>MyInfoUpdateBase<br>
 *<b>使用展示布局</b><br>update_username<br>
 *<b>实现接口</b><br>View.OnClickListener
 */
public class UpdateUserNameActivity extends MyInfoUpdateBase implements View.OnClickListener {
	private EditText nameEdit;
	private ImageView delBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_username);
		mHead.setTitle("姓名");
		this.initView();
	}
	
	private void initView(){
		nameEdit = (EditText)findViewById(R.id.name);
		nameEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Holds the full current text, so name tracks the field after each keystroke,
				// paste or clear.
				name = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		delBtn = (ImageView)findViewById(R.id.del_btn);
		delBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.del_btn){
			nameEdit.setText("");
		}
	}
	
	@Override
	public void refreshUI() {
		// Firing the watcher here rewrites name with the text just set.
		nameEdit.setText(name);
	}
}
