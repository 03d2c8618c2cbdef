/*
 * Shows the fields of one health record, picked by the "hid" extra, as label/value rows in a
 * ListView. The "mClassID" extra picks the toolbar title and the row set: type 1 gets the medicine
 * fields, and other types get title and description, each ending with a photo row. OptionAdapter
 * fills placeholder rows, shows dialog 15 and requests the detail when it is constructed. onDao
 * parses the record and onComplete rewrites the rows with its values. The photo row shows the
 * record's first picture and opens it full size on tap.
 */
package com.landavia.mobile.user.medicine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.health.ShowBigImageActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MedicineInfoActivity extends SwipeBackActivity implements onBackListener {
	/**
	 * Id of the record to show, default 0. The adapter sends it as text in the detail request.
	 */
	private int hid;
	/**
	 * Type index from the "mClassID" extra. It indexes Habit_Title_Array and picks the row set, so
	 * it must be 0 to 4.
	 */
	private int mClassID;

	private final String[] Habit_Title_Array = { "健康记录", "用药", "饮食", "生活习惯", "运动情况" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_info);
		ToolBar toolbar = (ToolBar) this.findViewById(R.id.toolbar);
		toolbar.setBackListener(this);
		mClassID = getIntent().getIntExtra("mClassID", 0);
		toolbar.setTitle(Habit_Title_Array[mClassID] + "详情");

		// Must be read before the adapter is built, because the adapter's constructor sends the
		// detail request with hid.
		hid = getIntent().getIntExtra("hid", 0);
		ListView optionListView = (ListView) findViewById(R.id.medicine_option_list);
		OptionAdapter adapter = new OptionAdapter(getActivity());
		optionListView.setAdapter(adapter);
	}

	private Activity getActivity() {
		return this;
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	private class OptionAdapter extends BaseAdapter implements NetworkListener {

		/**
		 * Rows shown by the list. They start as placeholders with empty values and are replaced in
		 * onComplete.
		 */
		private List<SelectionOption> data = new ArrayList<SelectionOption>();
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Parsed detail. It stays null until onDao, and getView skips the picture while it is
		 * null.
		 */
		private HealthRecordDet record;

		public OptionAdapter(Context context) {
			// Before the reply arrives, type 1 shows 8 placeholder rows and any other type shows
			// 4.
			if (mClassID == 1) {
				data.add(new SelectionOption("添加时间", "", ""));
				data.add(new SelectionOption("制造", "", ""));
				data.add(new SelectionOption("药品类别", "", ""));
				data.add(new SelectionOption("药品名称", "", ""));
				data.add(new SelectionOption("用药时间", "", ""));
				data.add(new SelectionOption("药量", "", ""));
				data.add(new SelectionOption("用药次数 ", "", ""));
			} else {
				data.add(new SelectionOption("添加时间", "", ""));
				data.add(new SelectionOption("标题", "", ""));
				data.add(new SelectionOption("描述", "", ""));
			}
			data.add(new SelectionOption("拍照", "", ""));
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// waiting dialog
			showDialog(15);
			// The adapter itself is the listener, so the reply arrives in its onDao and
			// onComplete.
			LandaviaApi.getHrecordDet(hid + "", 0, this);
		}

		@Override
		public void onDao(int id, JSONObject data) {
			record = JsonToModel.getHealthRecordDet(data);
		}

		@Override
		public void onComplete(int id) {
			// Types 0, 2, 3 and 4 share the title/description rows. Any other type keeps the
			// placeholders. Both branches read the first picture URL, or "" for a record without
			// pictures.
			switch (mClassID) {
			case 0:
			case 2:
			case 3:
			case 4:
				data.clear();
				data.add(new SelectionOption("添加时间", UtilsMethod.TimeStamp2Date(record.getCreate_time()), ""));
				data.add(new SelectionOption("标题", record.getTitle(), ""));
				data.add(new SelectionOption("描述", record.getContent(), ""));
				data.add(new SelectionOption("拍照", record.getPic().isEmpty() ? "" : record.getPic().get(0), ""));
				break;
			case 1:
				data.clear();
				data.add(new SelectionOption("添加时间", UtilsMethod.TimeStamp2Date(record.getCreate_time()), ""));
				// The detail carries origin and drug type as strings: "1" gives imported and oral,
				// and any other value gives domestic and injection.
				if (record.getInOut().equals("1"))
					data.add(new SelectionOption("药品产地", "进口", ""));
				else
					data.add(new SelectionOption("药品产地", "国产", ""));
				if (record.getDrugType().equals("1"))
					data.add(new SelectionOption("药品类别", "口服", ""));
				else
					data.add(new SelectionOption("药品类别", "针剂", ""));
				data.add(new SelectionOption("药品名称", record.getDrugName(), ""));
				data.add(new SelectionOption("用药时间", record.getUse_time(), ""));
				data.add(new SelectionOption("药量", record.getDosage(), ""));
				data.add(new SelectionOption("用药次数 ", record.getDrug_use_num(), ""));
				data.add(new SelectionOption("拍照", record.getPic().isEmpty() ? "" : record.getPic().get(0), ""));
				break;
			}
			this.notifyDataSetChanged();
			removeDialog(15);
		}

		@Override
		public void onError(int id, int state, String error) {
			removeDialog(15);
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		}

		public int getCount() {
			return data == null ? 0 : data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.add_medicine_item, null);
				holder.key = (TextView) convertView.findViewById(R.id.key);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.iv_value = (ImageView) convertView.findViewById(R.id.iv_value);
				holder.option = (LinearLayout) convertView.findViewById(R.id.option);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SelectionOption model = data.get(position);
			holder.option.setTag(position);
			holder.key.setText(model.getKey());

			// Every bound row starts a picture load while no bitmap is cached yet, but only the
			// photo row makes iv_value visible. After the first success, the cached bitmap is
			// reused.
			if (record != null) {
				if (record.getBt() != null)
					holder.iv_value.setImageBitmap(BitmapUtils.toRoundCorner(record.getBt(), 0));
				else if (!record.getPic().isEmpty())
					NetworkHttp.getBitmapFromNetwork(0, record.getPic().get(0), holder.iv_value,
							new ImageViewLoaderListener() {
						@Override
						public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
						}

						@Override
						public void onImageLoadComplete(int id, Bitmap imageBitmap,ImageView imageview, String imageUrl) {
							if (imageBitmap != null) {
								record.setBt(imageBitmap);
								imageview.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 0));
							}
						}
					});
			}
			// Rows are told apart by their label, so the photo row must keep the exact key "拍照".
			if (model.getKey().equals("拍照")) {
				holder.option.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Taps do nothing before the detail loads or when it has no pictures.
						// Otherwise the cached bitmap, which is still null if the load has not
						// finished, and the first URL go to ShowBigImageActivity.
						if (record == null || record.getPic().isEmpty())
							return;
						startActivity(new Intent(MedicineInfoActivity.this, ShowBigImageActivity.class).putExtra(
								"btmap", record.getBt()).putExtra("url", record.getPic().get(0)));
					}
				});
				holder.iv_value.setVisibility(View.VISIBLE);
				holder.value.setVisibility(View.GONE);
			} else {
				holder.iv_value.setVisibility(View.GONE);
				holder.value.setVisibility(View.VISIBLE);
			}

			holder.value.setText(model.getValue());
			// Info is rendered as HTML only when it is non-empty.
			if (!TextUtils.isEmpty(model.getInfo())) {
				holder.info.setText(Html.fromHtml(model.getInfo()));
			}
			return convertView;
		}

		private final class ViewHolder {
			TextView key;
			TextView value;
			TextView info;
			ImageView iv_value;
			LinearLayout option;
		}

	}

	/**
	 * Label, value and extra text of one detail row, set only in the constructor.
	 */
	private class SelectionOption {
		private String key;
		private String value;
		private String info;

		public SelectionOption(String key, String value, String info) {
			this.key = key;
			this.value = value;
			this.info = info;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public String getInfo() {
			return info;
		}
	}

}
