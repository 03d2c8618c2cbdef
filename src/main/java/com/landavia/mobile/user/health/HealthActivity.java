package com.landavia.mobile.user.health;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.landavia.mobile.user.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 主界面: 健康首页为内容, 左侧为 LeftMenuFragment, 右侧为 RightMenuFragment.
 */
public class HealthActivity extends SlidingFragmentActivity {

	public static HealthActivity instance;
	private HealthFragment mHealthFragment;
	private LeftMenuFragment mLeftMenu;

	/** 内容页上的弹出窗口: 显示时, 触摸先用来关闭它. */
	public interface FrameDispatchTouchEvent {
		boolean isShowing();

		boolean dialogDisappear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(frame(R.id.content_frame));
		setBehindContentView(frame(R.id.menu_frame));
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setSecondaryMenu(frame(R.id.right_menu_frame));
		mHealthFragment = new HealthFragment();
		mLeftMenu = new LeftMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mHealthFragment)
				.replace(R.id.menu_frame, mLeftMenu).replace(R.id.right_menu_frame, new RightMenuFragment())
				.commit();
		menu.setOnOpenListener(mHealthFragment);
		menu.setOnCloseListener(mHealthFragment);
	}

	private View frame(int id) {
		FrameLayout frame = new FrameLayout(this);
		frame.setId(id);
		return frame;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mHealthFragment.isShowing())
			return mHealthFragment.dialogDisappear();
		return super.dispatchTouchEvent(ev);
	}

	/** 添加亲友(65281)由 Activity 启动, 结果交给首页. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 65281)
			mHealthFragment.onActivityResult(requestCode, resultCode, data);
	}

	/** 对话框 2: 下载论坛客户端, 按钮交给左侧菜单处理. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 2)
			return super.onCreateDialog(id);
		Dialog dialog = new Dialog(this, R.style.QuitDialogStyles);
		dialog.setContentView(R.layout.show_down_dialog);
		dialog.findViewById(R.id.confirm_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDialog(2);
				mLeftMenu.onClick(v);
			}
		});
		dialog.findViewById(R.id.cancel_download).setOnClickListener(mLeftMenu);
		return dialog;
	}
}
