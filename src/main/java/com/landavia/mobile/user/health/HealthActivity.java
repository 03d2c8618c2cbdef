/*
 * Sets up a sliding menu with three empty FrameLayouts, one for content and one for each side
 * menu, and fills them with fragments in a single transaction. The content fragment also listens
 * for the menu opening and closing, and it gets the first look at each touch down. Push extras are
 * handled on create and on every new intent. Dialogs 2 and 6 are built on demand through
 * onCreateDialog.
 */
package com.landavia.mobile.user.health;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.login.DialogActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.services.LandaviaApi;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import org.json.JSONObject;

/**
 * 主界面: 健康首页为内容, 左侧为 LeftMenuFragment, 右侧为 RightMenuFragment.
 */
public class HealthActivity extends SlidingFragmentActivity {

	/**
	 * Set in onCreate to the most recently created instance.
	 */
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
		// The frames get fixed ids so the transaction below can target them with replace.
		setContentView(frame(R.id.content_frame));
		setBehindContentView(frame(R.id.menu_frame));
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setSecondaryMenu(frame(R.id.right_menu_frame));
		mHealthFragment = new HealthFragment();
		mLeftMenu = new LeftMenuFragment();
		// All three fragments go in one commit, so the content and both menus are filled together.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mHealthFragment)
				.replace(R.id.menu_frame, mLeftMenu).replace(R.id.right_menu_frame, new RightMenuFragment())
				.commit();
		menu.setOnOpenListener(mHealthFragment);
		menu.setOnCloseListener(mHealthFragment);
		// The push is checked both here and in onNewIntent, so it shows whether it starts the
		// activity or arrives while the activity is running.
		showPush(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showPush(intent);
	}

	/** 推送打开首页: 消息(message)由 DialogActivity 显示, 亲友请求(UserApplication.relativeId)由对话框 6 答复. */
	private void showPush(Intent intent) {
		String message = intent.getStringExtra("message");
		if (message != null && message.length() > 0)
			startActivity(new Intent(this, DialogActivity.class).putExtra("content", message));
		// A non-empty relativeId marks a pending relative request; showDialog builds dialog 6
		// through onCreateDialog.
		if (UserApplication.relativeId.length() > 0)
			showDialog(6);
	}

	private View frame(int id) {
		FrameLayout frame = new FrameLayout(this);
		frame.setId(id);
		return frame;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the content fragment's popup is showing, a touch down only closes it: the event is
		// never dispatched to the views, and the fragment's answer is returned.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mHealthFragment.isShowing())
			return mHealthFragment.dialogDisappear();
		return super.dispatchTouchEvent(ev);
	}

	/** 添加亲友(65281)由 Activity 启动, 结果交给首页. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 65281 goes on to the home fragment; other results stop after the base call.
		if (requestCode == 65281)
			mHealthFragment.onActivityResult(requestCode, resultCode, data);
	}

	/** 对话框 2: 下载论坛客户端, 按钮交给左侧菜单处理. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity keeps built dialogs by id, so each builder runs once per id until
		// removeDialog drops that dialog. Both handlers remove their dialog, so the next
		// showDialog builds it fresh.
		if (id == 6)
			return relativeDialog();
		if (id != 2)
			return super.onCreateDialog(id);
		Dialog dialog = new Dialog(this, R.style.QuitDialogStyles);
		dialog.setContentView(R.layout.show_down_dialog);
		dialog.findViewById(R.id.confirm_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm removes the dialog before the left menu handles the click, while cancel
				// goes straight to the left menu's listener.
				removeDialog(2);
				mLeftMenu.onClick(v);
			}
		});
		dialog.findViewById(R.id.cancel_download).setOnClickListener(mLeftMenu);
		return dialog;
	}

	/** 对话框 6: 同意(state "1")或拒绝(state "2")亲友的添加请求. */
	private Dialog relativeDialog() {
		Dialog dialog = new Dialog(this, R.style.QuitDialogStyles);
		dialog.setContentView(R.layout.true_or_false_dialog);
		((TextView) dialog.findViewById(R.id.dialog_context)).setText(UserApplication.relativeName + " 请求添加您为亲友");
		View.OnClickListener answer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LandaviaApi.AgreeOrCancelAddedRelative(6, new NetworkListener() {
					public void onDao(int id, JSONObject json) {
					}

					public void onError(int id, int code, String msg) {
						Toast.makeText(HealthActivity.this, msg, Toast.LENGTH_LONG).show();
					}

					public void onComplete(int id) {
						Toast.makeText(HealthActivity.this, "已答复亲友请求", Toast.LENGTH_LONG).show();
					}
				}, UserApplication.relativeId, v.getId() == R.id.confirm ? "1" : "2");
				// The pending request is cleared right after sending, without waiting for the
				// reply, so dialog 6 is not shown for it again. Confirm sends "1" and cancel sends
				// "2", and a failed reply only shows a toast.
				UserApplication.relativeId = UserApplication.relativeName = "";
				removeDialog(6);
			}
		};
		dialog.findViewById(R.id.confirm).setOnClickListener(answer);
		dialog.findViewById(R.id.cancel).setOnClickListener(answer);
		return dialog;
	}
}
