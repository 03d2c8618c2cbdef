/*
 * Screen listing stored readings that have not been uploaded, loaded from SharedPreferences under
 * a key built from the user id. Tapping a row or the select-all box toggles each reading's choose
 * flag. The toolbar function button builds a JSON array of the chosen readings and sends it
 * through LandaviaApi with request id 0 while dialog 15 is shown. onComplete then drops the
 * uploaded readings, writes the rest back under the same key and shows the empty view when none
 * remain; onError only reports the failure and closes the dialog.
 */
package com.landavia.mobile.bluetoothchat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.BoolDate;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 预警页面
 */
public class WarnActivity extends SwipeBackActivity implements View.OnClickListener, NetworkListener,onBackListener ,onFunctionListener{


	private SharedPreferences.Editor editor;
	/**
	 * Read when the activity object is constructed, before onCreate runs, so user info must
	 * already be available then.
	 */
	private String productCode = User.getInfo().getDeviceSN();
	List<BoolDate>  elist = new ArrayList<BoolDate>();
	private ListView listView;
	private ErrorDataUpdateAdapter errorDataUpdate;
	private ImageView selectAll;
	private boolean isSelectAll = false;//用来记录全选，true为全选，false为全部不选
	private RelativeLayout no_data,ll_select_all;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warn);
		// Result code 25 is set before any way of closing, so the caller receives it.
		setResult(25);
		listView=(ListView)findViewById(R.id.errorUpdata);
		ToolBar toolbar=(ToolBar) findViewById(R.id.mhead);
		toolbar.setFunctionImage(R.drawable.upload);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);
				toolbar.setTextSize(20);
		errorDataUpdate=new ErrorDataUpdateAdapter();
		listView.setAdapter(errorDataUpdate);
		//取出之前保存没有传的数据
		SharedPreferences sp = getSharedPreferences("sun", 0);
		editor = sp.edit();
		// The key is per user; an empty string means nothing was saved, and elist stays empty.
		String json = sp.getString("errorData" + User.getId(), "");
		if (!"".equals(json)) {
			elist = MainUI.json2BoolData(json);
		}
		
		selectAll=(ImageView)findViewById(R.id.select_all);
		no_data=(RelativeLayout)findViewById(R.id.no_data);
		ll_select_all=(RelativeLayout)findViewById(R.id.ll_select_all);
		
		selectAll.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BoolDate data = elist.get(position);
				data.setChoose(!data.isChoose());
				errorDataUpdate.notifyDataSetChanged();
			}
		});
	}
	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
		
	}
	@Override
	public void onToolbarFunctionClick() {
		// Nothing is sent unless at least one reading is chosen, which also keeps the comma trim
		// below from cutting off the opening bracket.
		boolean isHaveSelect = false;
		for (BoolDate data : elist) {
			if (data.isChoose()) {
				isHaveSelect = true;
				break;
			}
		}
		

		if (isHaveSelect) {
			String json = "[";
			for (int i = 0; i < elist.size(); i++) {
				BoolDate date = elist.get(i);
				if (date.isChoose()) {
					// Readings are stored as text, and ten times the value is sent; for example,
					// "5.6" sends 56.0, and non-numeric text throws NumberFormatException.
					float d = Float.parseFloat(date.getData());
					json += "{"
							+ "\"measureValue\": \""
							+ 10 * d
							+ "\","
							+ "\"productCode\": \""
							+ productCode
							+ "\","
							+ "\"measureTime\": \""
							+ date.getDate()
							+ "\"},";
				}
			}
			// Drops the comma after the last object; for example, two chosen readings give
			// [{...},{...}].
			json = json.substring(0, json.length() - 1);
			json += "]";
			// Request id 0 ties the callbacks to this upload; dialog 15 stays up until onComplete
			// or onError removes it.
			LandaviaApi.updataBooldData(0, json, this);
			showDialog(15);
		} else {
			Toast.makeText(getApplicationContext(), "请选择一条上传数据", Toast.LENGTH_LONG)
					.show();
		}
	
	}

	@Override
	public void onError(int id, int status, String errotMsg) {
		// Only a non-zero status on the upload request shows the failure toast; the dialog is
		// closed for any id.
		if (0 == id) {
			if (0 != status) {
				Toast.makeText(getApplicationContext(), "上传失败",
						Toast.LENGTH_LONG).show();
			}
		}
		removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onComplete(int id) {
		// Chosen readings are removed only after the upload succeeds, and the unchosen ones are
		// copied to a new list, so the saved data then holds exactly what was not sent.
		if (0 == id) {
			Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_LONG)
					.show();
			List<BoolDate> templist = new ArrayList<BoolDate>();
			for (int i = 0, len = elist.size(); i < len; i++) {
				BoolDate date = elist.get(i);
				if (!date.isChoose()) {
					templist.add(date);
				}
			}
			elist = templist;
			errorDataUpdate.notifyDataSetChanged();
		}
		// This runs for any id, so the stored JSON matches elist after every completion callback.
		editor.putString("errorData" + User.getId(),
				MainUI.boolData2Json(elist));
		editor.commit();
		removeDialog(15);

		// Select-all is reset because the chosen readings are gone.
		selectAll.setImageResource(R.drawable.selectbox_normal);
		isSelectAll = false;
		
		// Only this callback switches to the empty view; onCreate leaves the list shown even when
		// nothing was loaded.
		if(elist.size() == 0){
			no_data.setVisibility(View.VISIBLE);
			
			ll_select_all.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}
	}
	/**
	 * Reads the outer elist field on each call, so replacing that list in onComplete and calling
	 * notifyDataSetChanged is enough to refresh.
	 */
	private class ErrorDataUpdateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return elist.size();
		}

		@Override
		public Object getItem(int position) {
			return elist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the holder kept in the view's tag avoids repeating the
			// findViewById lookups.
			HoldView holder;
			if (convertView == null) {
				holder = new HoldView();
				convertView = getLayoutInflater().inflate(
						R.layout.error_data_item, null);
				holder.checkBox = (ImageView) convertView
						.findViewById(R.id.checkbox);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.data = (TextView) convertView.findViewById(R.id.data);
				convertView.setTag(holder);
			} else {
				holder = (HoldView) convertView.getTag();
			}
			BoolDate data = elist.get(position);
			if (data.isChoose()) {
				holder.checkBox.setImageResource(R.drawable.selectbox_select);
			} else {
				holder.checkBox.setImageResource(R.drawable.selectbox_normal);
			}
			

			// The value is shown as stored with a fixed unit suffix, and the date goes through
			// UtilsMethod.TimeStamp2Date.
			holder.data.setText(data.getData() + "mmol/L");
			holder.time.setText(UtilsMethod.TimeStamp2Date(data.getDate()));
			return convertView;
		}

		private class HoldView {
			public ImageView checkBox;
			public TextView time;
			public TextView data;
		}
	}
	@Override
	public void onClick(View v) {
		// Because flag is false, the loop sets every row to the opposite of the current
		// isSelectAll, so false makes all rows chosen; with an empty list the image stays the same
		// while isSelectAll still flips.
		boolean flag = false;
		switch (v.getId()) {
		case R.id.select_all:
			for (BoolDate data : elist) {
				if (isSelectAll) {
					data.setChoose(flag);
					selectAll.setImageResource(R.drawable.selectbox_normal);
				} else {
					selectAll.setImageResource(R.drawable.selectbox_select);
					data.setChoose(!flag);
				}
			}
			errorDataUpdate.notifyDataSetChanged();
			isSelectAll = !isSelectAll;
			break;
		default:
			break;
		}
	}
}
