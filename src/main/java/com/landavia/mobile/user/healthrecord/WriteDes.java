/*
 * Collects one piece of free text for the calling screen. The toolbar shows the title extra, and
 * its function button returns the entered text as the content extra with RESULT_OK, then finishes.
 * Empty input instead shows a toast made of a prompt prefix plus the title and puts focus back on
 * the field. Back finishes without setting a result.
 */
package com.landavia.mobile.user.healthrecord;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class WriteDes extends SwipeBackActivity implements onBackListener {
	ToolBar bar;
	EditText et_des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_des_activity);
		et_des = (EditText) findViewById(R.id.et_des);
		
		final String title=getIntent().getStringExtra("title");
		bar = (ToolBar) findViewById(R.id.head);
		bar.setBackListener(this);
		bar.setTitle(title);
		bar.setFunctionListener(new onFunctionListener() {

			@Override
			public void onToolbarFunctionClick() {
				Intent intent=new Intent();
				String content=et_des.getText().toString();
				// Only an exactly empty string is rejected; text made only of whitespace is
				// returned as entered.
				if(content.equals("")){
					Toast.makeText(getApplicationContext(), "请"+title, Toast.LENGTH_LONG).show();
					et_des.requestFocus();
				}else{
					intent.putExtra("content", content);
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});

	}

	@Override
	public void onToolbarBackClick() {
		finish();
	}

}
