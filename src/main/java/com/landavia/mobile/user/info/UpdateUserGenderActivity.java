/*
 * Lets the user choose a gender by tapping one of two rows. Each tap writes "男" or "女" into the
 * inherited gender field, shows the check icon on that row and hides the other row's icon.
 */
package com.landavia.mobile.user.info;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.settings.MyInfoUpdateBase;

/**用户性别更改界面<br>
 * <b>继承</b>MyInfoUpdateBase<br>
 * <b>使用展示布局</b><br>update_user_gender<br>
 * <b>实现接口</b><br>View.OnClickListener
 *
 */
public class UpdateUserGenderActivity extends MyInfoUpdateBase implements View.OnClickListener {
	private ImageView manSelect;
	private ImageView womanSelect;
	private FrameLayout manLayout;
	private FrameLayout womanLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_gender);
		mHead.setTitle("性别");
		initview();
	}
	
	/**
	 * Both rows share this activity as their click listener, and onClick tells them apart by view
	 * id.
	 */
	private void initview(){
		manSelect = (ImageView)findViewById(R.id.select_man);
		womanSelect = (ImageView)findViewById(R.id.select_woman);
		manLayout = (FrameLayout)findViewById(R.id.man);
		womanLayout = (FrameLayout)findViewById(R.id.woman);
		manLayout.setOnClickListener(this);
		womanLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps on any other view leave gender and the icons unchanged.
		if(v.getId()==R.id.man){
			gender = "男";
			manSelect.setVisibility(View.VISIBLE);
			womanSelect.setVisibility(View.GONE);
		}else if(v.getId()==R.id.woman){
			gender = "女";
			manSelect.setVisibility(View.GONE);
			womanSelect.setVisibility(View.VISIBLE);
		}
	}
}
