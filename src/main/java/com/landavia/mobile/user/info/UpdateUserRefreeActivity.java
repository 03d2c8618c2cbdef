/*
 * Edits the user's referee. A watcher copies the field text into the inherited referee string on
 * every change, refreshUI loads referee into the field, and the icon held as weightBtn clears
 * both.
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

/**用户推荐人更改界面<br>
 * <b>继承</b>MyInfoUpdateBase<br>
 * <b>使用展示布局</b><br>update_user_refree<br>
 * <b>实现接口</b><br>View.OnClickListener
 *
 */
public class UpdateUserRefreeActivity extends MyInfoUpdateBase implements View.OnClickListener {
	/**
	 * Input field for the referee; the watcher keeps its text and the inherited referee string
	 * equal.
	 */
	private EditText refree;
	private ImageView weightBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_refree);
		mHead.setTitle("推荐人");
		refree = (EditText)findViewById(R.id.refree);
		refree.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				referee = s.toString();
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
		refree.setText(referee);
	}
	
	@Override
	public void onClick(View v) {
		// Clearing the field fires the watcher, so referee becomes an empty string rather than
		// keeping its old value.
		if(v.getId()==R.id.weight_btn){
			refree.setText("");
		}
		
	}

}
