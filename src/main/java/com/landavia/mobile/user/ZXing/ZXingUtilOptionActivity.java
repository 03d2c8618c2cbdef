/*
 * Displays a scanned string passed in the "data" extra and, when it looks like a web address, asks
 * whether to open it. onCreate runs init, which reads and shows the string, before initData, which
 * tests it with isDomain and opens the confirmation dialog. Confirm sends the address to a viewer
 * through ACTION_VIEW and closes the screen. Cancel or the toolbar back control closes the screen
 * without opening anything.
 */
package com.landavia.mobile.user.ZXing;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*
* @Description: 二维码结果页面
 */

public class ZXingUtilOptionActivity extends SwipeBackActivity implements
		View.OnClickListener, onBackListener {
	private String data;
	private TextView message;
	private ToolBar tooBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 加滑动返回初始化回调
		setContentView(R.layout.activity_zxing_option);
		init();
		initData();

	}

	private void initData() {
		if (isDomain(data.trim())) {// 判断扫描到的字符是不是链接
			showDialog(6537);// 询问dialog
		}
	}

	private void init() {
		data = getIntent().getStringExtra("data");// 提取上个页面传回的数据
		message = (TextView) findViewById(R.id.message);// 加载原始消息
		message.setText(data);
		tooBar = (ToolBar) findViewById(R.id.head);// 初始化工具栏
		tooBar.setBackListener(this);// 设置工具栏响应

	}
    /**函数描述：判断字符串是否为链接
     * @param：传入一个字符串
     * @return：true是链接，false不是链接
     * **/
	public boolean isDomain(String address) {
		Pattern p = Pattern.compile("([\\w\\d]+\\.)+\\w{2,}(\\/[\\d\\w\\.\\?=&]+)*");
		Matcher m = p.matcher(address);

		return m.find();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Built on the first showDialog for this id, so the message holds data as it was at that
		// moment.
		case 6537:
			dialog = new Dialog(this, R.style.QuitDialogStyles);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.true_or_false_dialog);// 加载dialog界面
			dialog.findViewById(R.id.confirm).setOnClickListener(this);
			dialog.findViewById(R.id.cancel).setOnClickListener(this);
			TextView text = ((TextView) dialog
					.findViewById(R.id.dialog_context));// 设置dialog信息
			text.setTextColor(Color.BLACK);
			text.setText("是否打开链接？\n" + data);
			break;
		}

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dismissDialog(6537);
			UserApplication.getInstance().finishActivity(this);// 关闭当前activity

			break;
		case R.id.confirm:
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			if (!data.startsWith("http://") && !data.startsWith("https://")) {
				data = "http://" + data;
			}
			Uri content_url = Uri.parse(data);
			intent.setData(content_url);
			startActivity(intent);// 尝试打开链接
			dismissDialog(6537);
			UserApplication.getInstance().finishActivity(this);
			break;

		default:
			break;
		}

	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);// 关闭当前activity
	}

}
