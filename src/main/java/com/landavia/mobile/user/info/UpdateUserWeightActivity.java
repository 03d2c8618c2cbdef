/*
 * Edits the user's weight in kilograms. A watcher mirrors the field into the inherited weight
 * string, and refreshUI loads weight into the field. The clear icon empties the field and, via the
 * watcher, weight as well.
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

/**用户体重更改界面<br>
 * <b>继承</b>MyInfoUpdateBase<br>
 * <b>使用展示布局</b><br>update_user_weight<br>
 * <b>实现接口</b><br>View.OnClickListener
 *
 */
 
public class UpdateUserWeightActivity extends MyInfoUpdateBase implements View.OnClickListener {
	private EditText weightEdit;
	//清空文本
	private ImageView weightBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_weight);
		mHead.setTitle("体重(kg)");
		weightEdit = (EditText)findViewById(R.id.weight);
		weightEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The stored value is raw text such as "65.5", with no number check made here.
				weight = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		weightBtn = (ImageView)findViewById(R.id.weight_btn);
		weightBtn.setOnClickListener(this);
	}

	
	@Override
	public void refreshUI() {
		// The watcher fires for this call too, leaving weight equal to the text just set.
		weightEdit.setText(weight);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.weight_btn){
			weightEdit.setText("");
		}
	}
}
