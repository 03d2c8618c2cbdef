/*
 * Lists the user's health records of one category from LandaviaApi and lets the user open, add or
 * delete them. The index in the "ClassID" extra picks the toolbar and caption texts and, when
 * non-zero, the category sent with the list request. requestNetworkAgain empties the adapter,
 * shows dialog 15 and asks for the list. The activity's onDao hands the parsed records to
 * MedicineAdapter, and its onComplete redraws the rows and the empty-state panel. The adapter owns
 * delete mode and the delete request, and its own completion callback calls requestNetworkAgain,
 * so a successful add or delete ends in a full reload.
 */
package com.landavia.mobile.user.medicine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageViewLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.healthrecord.AddHealthRecordActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.DrugRecordModel;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MedicineActivity extends SwipeBackActivity implements OnClickListener, OnItemClickListener,
		NetworkListener, onBackListener, onFunctionListener {

	/**
	 * Empty-state panel, which updateFirstData shows only when the loaded list has no rows.
	 */
	private LinearLayout ll_null;
	private ListView listView;
	private MedicineAdapter adapter;
	/**
	 * Index into Habit_Title_Array from the "ClassID" extra, default 0. It must stay below the
	 * array's five entries or the title lookups in onCreate throw.
	 */
	private int mClassID;

	private TextView tv_title;
	private TextView tv_none;

	/**
	 * Request id for the list fetch. Delete replies go to the adapter as a separate listener, so
	 * the activity's callbacks only act on this id.
	 */
	private final int Get_Medicine = 1;
	/**
	 * Request code for AddHealthRecordActivity. onActivityResult reloads the list when that screen
	 * returns RESULT_OK.
	 */
	private final int Add_Medicine = 2;

	/**
	 * Dialog id for the delete confirmation built in onCreateDialog.
	 */
	private final int SureDialog = 3;

	/**
	 * Indexed by mClassID. Entry 0 is the category whose list request sends an empty string.
	 */
	private final String[] Habit_Title_Array = { "健康记录", "电子药箱", "饮食结构", "生活习惯", "运动情况" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine);
		ToolBar toolbar = (ToolBar) findViewById(R.id.head);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);
		toolbar.setFunctionImage(R.drawable.btn_optionicon);
		mClassID = getIntent().getIntExtra("ClassID", 0);
		toolbar.setTitle(Habit_Title_Array[mClassID]);

		tv_title = (TextView) this.findViewById(R.id.tv_add);
		tv_title.setText("添加" + Habit_Title_Array[mClassID]);
		ll_null = (LinearLayout) findViewById(R.id.ll_null);
		tv_none = (TextView) findViewById(R.id.tv_none);
		tv_none.setText("没有" + Habit_Title_Array[mClassID] + "记录,你可以点击添加最新记录");
		findViewById(R.id.add).setOnClickListener(this);

		// The adapter holds the toolbar so that toggling delete mode can swap the function icon.
		adapter = new MedicineAdapter(this, toolbar);
		initListView();

		// First load. The adapter must already exist here because requestNetworkAgain clears it.
		requestNetworkAgain();
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onError(int id, int state, String error) {
		// A failed list request closes dialog 15, opened by requestNetworkAgain, and shows the
		// error text as a long toast.
		removeDialog(15);
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case Get_Medicine:
			// The parsed list replaces the adapter's list outright; rows are redrawn only in
			// onComplete.
			List<DrugRecordModel> drugList = JsonToModel.drugList(data);
			adapter.setDiseaseListModel(drugList);
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case Get_Medicine:
			updateFirstData();
			// waiting dialog
			removeDialog(15);
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws the rows, then shows the empty-state panel when zero records came back, for example
	 * for a category with no entries, and hides it otherwise.
	 */
	private void updateFirstData() {
		adapter.notifyDataSetChanged();
		if (adapter.dataSourceList.size() == 0) {
			ll_null.setVisibility(View.VISIBLE);
		} else {
			ll_null.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the add screen triggers a reload. Cancelled adds and other
		// request codes go to the superclass.
		if (resultCode == Activity.RESULT_OK && requestCode == Add_Medicine) {
			requestNetworkAgain();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Clears and redraws before requesting, so stale rows vanish while dialog 15 is up. Category 0
	 * sends an empty string and other categories send the index as text, so 3 sends "3". Both
	 * paths pass 0 and 20 with Get_Medicine as the request id.
	 */
	private void requestNetworkAgain() {
		adapter.clear();
		adapter.notifyDataSetChanged();
		showDialog(15);
		if (mClassID == 0)
			LandaviaApi.getHealthHrecordList("", 0, 20, Get_Medicine, this);
		else
			LandaviaApi.getHealthHrecordList(mClassID + "", 0, 20, Get_Medicine, this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {
		// Toggles delete mode. While it is on, each row shows a delete icon and item clicks are
		// disabled.
		adapter.cutoverDelViewtatus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			Intent intent = new Intent(this, AddHealthRecordActivity.class);
			// Passes the current category under "mClassID", so the add screen receives which kind
			// of record is being listed.
			intent.putExtra("mClassID", mClassID);
			UserApplication.getInstance().startActivityForResult(this, intent, Add_Medicine);
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The record's own type, not this screen's category, becomes the detail screen's
		// "mClassID". Records opened from the category 0 list therefore still get the detail
		// layout of their own type.
		DrugRecordModel model = (DrugRecordModel) adapter.getItem(position);
		Intent intent = new Intent(this, MedicineInfoActivity.class);
		intent.putExtra("hid", model.getId());
		intent.putExtra("mClassID", model.getType());
		UserApplication.getInstance().startActivity(this, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Confirm and cancel call back into the adapter, which holds the record picked for
		// deletion. Both paths close it with removeDialog, so the next showDialog rebuilds it.
		case SureDialog: {
			dialog = new Dialog(this, R.style.QuitDialogStyles);
			dialog.setContentView(R.layout.true_or_false_dialog);
			TextView context = (TextView) dialog.findViewById(R.id.dialog_context);
			context.setText("是否删除该记录？");
			dialog.findViewById(R.id.confirm).setOnClickListener(adapter);
			dialog.findViewById(R.id.cancel).setOnClickListener(adapter);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Binds DrugRecordModel rows and runs delete mode and the delete request. It is its own
	 * network listener, so delete replies come to it rather than to the activity.
	 */
	private class MedicineAdapter extends BaseAdapter implements OnClickListener, ImageViewLoaderListener,NetworkListener {

		/**
		 * Null until the first onDao; getCount treats null as an empty list.
		 */
		private List<DrugRecordModel> dataSourceList;
		private LayoutInflater inflater;
		private ToolBar toolbar;
		/**
		 * True while delete mode is on; every getView call reads it.
		 */
		private boolean isBatchDel = false;

		public MedicineAdapter(Context context, ToolBar toolbar) {
			this.inflater = LayoutInflater.from(context);
			this.toolbar = toolbar;
		}

		/**
		 * Keeps the list by reference, and clear later empties that same list.
		 */
		public void setDiseaseListModel(List<DrugRecordModel> diseaseListModel) {
			this.dataSourceList = diseaseListModel;
		}

		public void clear() {
			if (dataSourceList != null && !dataSourceList.isEmpty()) {
				dataSourceList.clear();
			}
		}

		@Override
		public int getCount() {
			return dataSourceList != null ? dataSourceList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return dataSourceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChildViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.medicine_item, null);
				viewHolder = new ChildViewHolder();
				viewHolder.drugTypeView = (ImageView) convertView.findViewById(R.id.drug_type);
				viewHolder.drugImageView = (ImageView) convertView.findViewById(R.id.img);
				viewHolder.subClassNameView = (TextView) convertView.findViewById(R.id.sub_class_name);
				viewHolder.drugNameView = (TextView) convertView.findViewById(R.id.drug_name);
				viewHolder.drugInOutView = (TextView) convertView.findViewById(R.id.in_out);
				viewHolder.delView = (ImageView) convertView.findViewById(R.id.del);
				viewHolder.delView.setOnClickListener(this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChildViewHolder) convertView.getTag();
			}
			// Even positions get the single-line background and odd ones the double-line one, so
			// rows 0, 2 and 4 share a drawable.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_view_singleline_back);
			} else {
				convertView.setBackgroundResource(R.drawable.list_view_doubleline);
			}
			DrugRecordModel recordModel = (DrugRecordModel) getItem(position);
			// 设置item图标
			switch (recordModel.getType()) {
			// Medicine records: drug type 1 gets the pills icon, and any other value gets the
			// injection icon.
			case 1: // 用药
				if (recordModel.getDrugType() != 1)
					viewHolder.drugTypeView.setImageResource(R.drawable.icon_listinjection);
				else
					viewHolder.drugTypeView.setImageResource(R.drawable.icon_listpills);
				break;
			case 2: // 饮食
				viewHolder.drugTypeView.setImageResource(R.drawable.icon_food);
				break;
			case 3: // 生活习惯
				viewHolder.drugTypeView.setImageResource(R.drawable.icon_habit);
				break;
			case 4: // 运动情况
				viewHolder.drugTypeView.setImageResource(R.drawable.icon_sport);
				break;
			}
			// 设置图片
			if (recordModel.getBt() != null) {
				// Cached bitmaps are stored unrounded and rounded with radius 90 on every bind.
				viewHolder.drugImageView.setImageBitmap(BitmapUtils.toRoundCorner(recordModel.getBt(), 90));
			} else {
				// A recycled row would otherwise keep the previous record's picture.
				viewHolder.drugImageView.setImageDrawable(null);
				if (!TextUtils.isEmpty(recordModel.getPic())) {
					// The row position is the load id, which onImageLoadComplete uses to find the
					// record that should cache the bitmap.
					NetworkHttp.getBitmapFromNetwork(position, recordModel.getPic(), viewHolder.drugImageView, this);
				}
			}
			// 设置文字
			if (recordModel.getType() == 1) { // 用药 没有标题 （用药名称）
				viewHolder.subClassNameView.setText(recordModel.getDrugName());
				viewHolder.drugInOutView.setVisibility(View.VISIBLE);
				// 进出口药品 in_out
				if (recordModel.getInOut() == 1)
					viewHolder.drugInOutView.setText("进口药品");
				else
					viewHolder.drugInOutView.setText("国产药品");
				// 用药方式 drug_type
				if (recordModel.getDrugType() == 0)
					viewHolder.drugNameView.setText("针剂");
				else
					viewHolder.drugNameView.setText("口服");
			} else {
				viewHolder.subClassNameView.setText(recordModel.getTitle());
				viewHolder.drugNameView.setText(recordModel.getContent());
				viewHolder.drugInOutView.setVisibility(View.GONE);
			}
			// 设置删除按钮
			viewHolder.delView.setTag(position);
			// Delete mode swaps the type icon for the delete icon and disables the whole ListView,
			// so a tap cannot open the detail screen. Each bound row sets the enabled state again.
			if (isBatchDel) {
				viewHolder.delView.setVisibility(View.VISIBLE);
				viewHolder.drugTypeView.setVisibility(View.GONE);
				listView.setEnabled(false);
			} else {
				viewHolder.delView.setVisibility(View.GONE);
				viewHolder.drugTypeView.setVisibility(View.VISIBLE);
				listView.setEnabled(true);
			}
			return convertView;
		}

		/**
		 * Flips delete mode, swaps the toolbar icon between the option and okay drawables, and
		 * redraws so every visible row switches.
		 */
		public void cutoverDelViewtatus() {
			isBatchDel = !isBatchDel;
			if (isBatchDel) {
				toolbar.setFunctionImage(R.drawable.btn_okayicon);
			} else {
				toolbar.setFunctionImage(R.drawable.btn_optionicon);
			}
			notifyDataSetChanged();
		}

		/**
		 * Record chosen by a delete icon. It is kept until confirm sends the request and is
		 * cleared right after.
		 */
		private DrugRecordModel selectDelMoel;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				removeDialog(SureDialog);
				break;
			case R.id.del:
				// The delete icon's tag holds the row position set in getView, so this picks the
				// record shown in that row.
				selectDelMoel = (DrugRecordModel) getItem((Integer) v.getTag());
				showDialog(SureDialog);
				break;
			case R.id.confirm:
				removeDialog(SureDialog);
				// The null check skips a confirm with nothing selected. Clearing after the request
				// keeps a later confirm from sending the same record again.
				if (selectDelMoel != null) {
					showDialog(15);
					LandaviaApi.delHrecordList(selectDelMoel.getId() + "", 0, this);
					selectDelMoel = null;
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap b, String url) {
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap imageBitmap, ImageView imageview, String url) {
			// A null bitmap leaves the row's picture empty, as getView cleared it.
			if (imageBitmap != null) {
				imageview.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 90));
				// Stores the unrounded bitmap on the model. Later binds round it again instead of
				// downloading. A reload since may have emptied the list or put another record at id.
				if (id < dataSourceList.size() && url.equals(dataSourceList.get(id).getPic()))
					dataSourceList.get(id).setBt(imageBitmap);
			}
		}

		private class ChildViewHolder {
			ImageView drugImageView;
			ImageView drugTypeView;
			TextView subClassNameView;
			TextView drugInOutView;
			TextView drugNameView;
			ImageView delView;
		}

		@Override
		public void onError(int id, int state, String error) {
			// A failed delete closes dialog 15 and shows the message, and the list is not
			// reloaded.
			removeDialog(15);
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDao(int id, JSONObject data) {
		}

		@Override
		public void onComplete(int id) {
			// A finished delete closes dialog 15 and reloads the whole list, which shows dialog 15
			// again until the new list arrives.
			removeDialog(15);
			requestNetworkAgain();
		}

	}
}
