/*
 * Shows the text of the "content" extra in a white, title-less dialog layout that the user closes
 * with its cancel button.
 */
package com.landavia.mobile.user.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.landavia.mobile.user.R;

/**
 * 提示对话框界面.
 *
 */
public class DialogActivity extends Activity {

	TextView showcontent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_pwd_doilg);
		showcontent = (TextView) findViewById(R.id.dialog_context);
		showcontent.setText(getIntent().getStringExtra("content"));
		findViewById(R.id.layout).setBackgroundColor(Color.WHITE);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogActivity.this.finish();
			}
		});
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// onCreate does not run again when an already-running instance gets a new intent, so the
		// text is refreshed here.
		showcontent.setText(intent.getStringExtra("content"));
		super.onNewIntent(intent);
	}
}
