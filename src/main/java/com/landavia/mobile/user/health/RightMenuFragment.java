/*
 * Builds two lists of rows: fixed entry rows from ENTRIES once the view exists, and member rows
 * rebuilt from the server's sub-user list on every resume. Each row's tag says what the row is,
 * either an Integer index into ENTRIES or the SubUserModel itself, and onClick branches on it.
 * Network replies come back through onDao and onComplete by request id: 1 for the member list,
 * plus LINK and INFO. Results from the scan and add-info screens come back through
 * onActivityResult.
 */
package com.landavia.mobile.user.health;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.serviceonline.OnLineHelpActivity;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.ZXing.ZXingUtilOptionActivity;
import com.landavia.mobile.user.habit.HabitActivity;
import com.landavia.mobile.user.habit.HealthConditionActivity;
import com.landavia.mobile.user.healthrecord.RecordListActivity;
import com.landavia.mobile.user.info.CareMeListActivity;
import com.landavia.mobile.user.info.GetProductInfoActivity;
import com.landavia.mobile.user.info.PatientInfoActivity;
import com.landavia.mobile.user.login.AddInfoActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.medicine.AddMedicineActivity;
import com.landavia.mobile.user.message.MessageRightAcitivity;
import com.landavia.mobile.user.meter.MainStartView;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.CustomerActivity;
import com.landavia.mobile.user.settings.FriendListActivity;
import com.landavia.mobile.user.settings.ShareHealthRecordActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 右侧菜单: 家庭成员(点选即切换首页显示的成员)和各项健康管理页面的入口.
 */
public class RightMenuFragment extends Fragment implements View.OnClickListener, NetworkListener {

	/** 每个入口: 标题, 页面, ClassID (0 为不传). */
	private static final Object[][] ENTRIES = {
			{ "生活习惯", HabitActivity.class, 1 },
			{ "饮食结构", HabitActivity.class, 2 },
			{ "运动情况", HabitActivity.class, 3 },
			{ "生活习惯记录", HealthConditionActivity.class, 1 },
			{ "饮食结构记录", HealthConditionActivity.class, 2 },
			{ "运动情况记录", HealthConditionActivity.class, 3 },
			{ "添加药品", AddMedicineActivity.class, 0 },
			{ "健康档案", RecordListActivity.class, 0 },
			{ "代理分销消息", MessageRightAcitivity.class, 0 },
			{ "在线咨询", OnLineHelpActivity.class, 0 },
			{ "联系客服", CustomerActivity.class, 0 },
			{ "我的资料", PatientInfoActivity.class, 0 },
			{ "我的亲友", FriendListActivity.class, 0 },
			{ "关心我的人", CareMeListActivity.class, 0 },
			{ "家庭分享", ShareHealthRecordActivity.class, 0 },
			{ "链接设备", LinkSunDeviceActivity.class, 0 },
			{ "免费领取", GetProductInfoActivity.class, 0 },
			{ "血糖检测(耳机孔)", MainStartView.class, 0 },
			{ "完善个人资料", AddInfoActivity.class, 0 },
			{ "扫一扫", CaptureDviceActivity.class, 0 },
	};
	/**
	 * SCAN and ADD_INFO are activity request codes; LINK and INFO are network request ids. The
	 * member list uses the literal 1, so the network ids must stay distinct from 1.
	 */
	private static final int SCAN = 3, ADD_INFO = 4, LINK = 9, INFO = 8;
	private LinearLayout members;
	/**
	 * Replaced wholesale by each member-list reply; onComplete then inserts one more entry at
	 * index 0.
	 */
	private List<SubUserModel> list = new ArrayList<SubUserModel>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_right_menu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		members = (LinearLayout) view.findViewById(R.id.right_members);
		LinearLayout entries = (LinearLayout) view.findViewById(R.id.right_entries);
		// Each row's tag is its ENTRIES index, which onClick uses to find the page and the
		// ClassID.
		for (int i = 0; i < ENTRIES.length; i++)
			addRow(entries, (String) ENTRIES[i][0], i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume, so member rows follow the server's current list.
		LandaviaApi.subUserList(User.getId(), 1, this);
	}

	private void addRow(LinearLayout parent, String text, Object tag) {
		TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.right_menu_item, parent, false);
		row.setText(text);
		row.setTag(tag);
		row.setOnClickListener(this);
		parent.addView(row);
	}

	@Override
	public void onClick(View v) {
		// Member rows carry a SubUserModel and entry rows an Integer, so the tag's type picks the
		// branch.
		if (v.getTag() instanceof SubUserModel) {
			// 切换成员: 首页刷新, 菜单保持打开
			User.setCurrentUser((SubUserModel) v.getTag());
			// The change is announced with action android.update.data and RightMenuToUpdate set to
			// true.
			getActivity().sendBroadcast(new Intent("android.update.data").putExtra("RightMenuToUpdate", true));
			return;
		}
		Object[] entry = ENTRIES[(Integer) v.getTag()];
		Intent intent = new Intent(getActivity(), (Class<?>) entry[1]);
		// A ClassID of 0 means no extra is sent: 生活习惯 sends ClassID 1, while 健康档案 sends none.
		if ((Integer) entry[2] > 0)
			intent.putExtra("ClassID", (Integer) entry[2]);
		// The free-claim page also gets the device SN from the cached user info, plus the user id.
		if (entry[1] == GetProductInfoActivity.class)
			intent.putExtra("id", User.getInfo().getDeviceSN()).putExtra("uid", User.getId());
		// Scan and add-info are started from this fragment for a result, so onActivityResult below
		// receives it. Every other page is opened through UserApplication.startActivity.
		if (entry[1] == CaptureDviceActivity.class)
			startActivityForResult(intent, SCAN);
		else if (entry[1] == AddInfoActivity.class)
			startActivityForResult(intent, ADD_INFO);
		else
			UserApplication.getInstance().startActivity(getActivity(), intent);
	}

	/** 扫一扫读到的内容交给 ZXingUtilOptionActivity 显示, 链接可打开; 完善资料后扫到的血糖仪链接到本人, 如 LinkSunDeviceActivity. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan, such as one left by the back button, starts nothing.
		if (requestCode == SCAN && resultCode == Activity.RESULT_OK)
			UserApplication.getInstance().startActivity(getActivity(),
					new Intent(getActivity(), ZXingUtilOptionActivity.class).putExtra("data", data.getStringExtra("deviceSN")));
		// Add-info answers with result code 10 and a "result" extra, which is sent through
		// operateDevice under LINK.
		if (requestCode == ADD_INFO && resultCode == 10)
			LandaviaApi.operateDevice("", "1", data.getStringExtra("result"), LINK, this);
	}

	@Override
	public void onDao(int id, JSONObject json) {
		// onDao only parses; all UI work waits for onComplete.
		if (id == INFO)
			User.setInfo(JsonToModel.getUserInfo(json));
		else if (id == 1)
			list = JsonToModel.subUserList(json);
	}

	@Override
	public void onComplete(int id) {
		// getActivity() is null once the fragment is detached, so late replies are dropped. The
		// INFO reply only refreshes the cached user info and needs no UI.
		if (getActivity() == null || id == INFO)
			return;
		if (id == LINK) {
			Toast.makeText(getActivity(), "链接设备成功,测个血糖体验一下吧!", Toast.LENGTH_LONG).show();
			// After a link, the user info is fetched again under INFO, so onDao refreshes the
			// cached User info.
			LandaviaApi.getUserInfo(User.getId(), INFO, this);
			return;
		}
		// Any other id, here the member list, rebuilds the member rows from scratch, so repeated
		// resumes do not stack duplicates.
		members.removeAllViews();
		// The entry from User.createSubUser goes first, ahead of the server list.
		list.add(0, User.createSubUser(getActivity()));
		for (SubUserModel member : list)
			addRow(members, member.getRelationName() + "  " + member.getSubUserName(), member);
	}

	@Override
	public void onError(int id, int code, String message) {
		// Only link failures are shown; failures of the member list or the info request pass
		// silently.
		if (id == LINK && getActivity() != null)
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
}
