/*
 * Shows the records of one disease class, taken from the fragment arguments, as a list, and lets
 * the user add, edit or delete them. Adding and editing both open AddHistoryOfSymptomsActivity
 * with the fragment position as request code. onActivityResult then either writes the returned
 * item values into the selected record or replaces the whole record list. Deletion goes through a
 * confirm dialog and a server call whose listener is the adapter, which removes the row only when
 * that call completes. selectPosition and delPosition remember which row a pending edit or delete
 * belongs to, and showOrHideDelBtn switches rows between delete button and arrow.
 */
package com.landavia.mobile.user.disease;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.DiseaseModel;
import com.landavia.mobile.user.models.ItemsModel;
import com.landavia.mobile.user.models.RecordModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.widget.ShowDialog;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 健康记录选项框布局（立即添加并立即跳转到添加具体记录页面）
 */
public class HistoryOptionFrament extends Fragment implements
View.OnClickListener {
	/**
	 * Request code for every activity started from this fragment, read from the "FragmentPosition"
	 * argument in onViewCreated.
	 */
	private int fragmentPosition;
	private OptionAdapter adapter;
	/**
	 * Row index of the record being edited, set by the row click and read back in
	 * onActivityResult.
	 */
	private int selectPosition;
	private ShowDialog mShowDialog = null;
	/**
	 * Starts as the logged-in user's id and is replaced by the "subUserID" argument in
	 * onViewCreated; it is passed to the add/edit activity and to the delete call.
	 */
	private String subUserID =  User.getId();
	String classID,className;
	/**
	 * The adapter is given this model's records list itself, so edits made through adapter rows
	 * write into the model as well.
	 */
	DiseaseModel habitSubClassModel = null;
	/**
	 * When true, getView shows each row's delete button and hides its arrow.
	 */
	private boolean isShow = false;

	public static HistoryOptionFrament newInstance(int position) {
		HistoryOptionFrament frament = new HistoryOptionFrament();
		return frament;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before any view exists, so onViewCreated and showOrHideDelBtn always find
		// an adapter.
		adapter = new OptionAdapter(getActivity());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_record_layout, container, false);
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView optionListView = (ListView) view
				.findViewById(R.id.habit_option_list);
		LinearLayout addLayout = (LinearLayout) view
				.findViewById(R.id.add_history);
		addLayout.setOnClickListener(this);
		Bundle bundle = getArguments();
		// The arguments are expected to hold "FragmentPosition", "subUserID" and the
		// "HabitSubClassModel" class model.
		fragmentPosition = bundle.getInt("FragmentPosition");
		subUserID = bundle.getString("subUserID");
		if (bundle != null) {
			habitSubClassModel = (DiseaseModel) bundle
					.getSerializable("HabitSubClassModel");
			adapter.setDataSource(habitSubClassModel.getRecords());
		}
		classID = habitSubClassModel.getClassID();
		className = habitSubClassModel.getClassName();
		optionListView.setAdapter(adapter);
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without the "isAdd" extra an existing record was edited
		if (resultCode == Activity.RESULT_OK && data.getStringExtra("isAdd") == null) {
			
			// Item 0 is always overwritten from "item0"; item 1 only when the record has a second
			// item.
			RecordModel record = (RecordModel)adapter.getItem(selectPosition);
			if (record != null && data != null) {
			    record.getItems().get(0).setItemValue(data.getStringExtra("item0"));
			    if (record.getItems().size() > 1) {
			    	record.getItems().get(1).setItemValue(data.getStringExtra("item1"));
			    }
			    Toast.makeText(getActivity(), "修改记录成功", Toast.LENGTH_LONG).show();
			}
			adapter.notifyDataSetChanged();
			
		} else if (resultCode == Activity.RESULT_OK) {
			// For an add the activity returns the whole class model under "class", and its records
			// replace both the adapter's list and the model's list.
			DiseaseModel newrecord = (DiseaseModel)data.getSerializableExtra("class");
			adapter.setDataSource(newrecord.getRecords());
			habitSubClassModel.setRecords(newrecord.getRecords());
			adapter.notifyDataSetChanged();
			Toast.makeText(getActivity(), "新增记录成功", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_history) {
			Intent addintent = new Intent();
			// The whole class model is sent under the key "classID", the same way the row click
			// sends it for an edit.
			addintent.putExtra("classID", getArguments()
					.getSerializable("HabitSubClassModel"));
			addintent.putExtra("subUserID", subUserID);
			addintent.setClass(getActivity(), AddHistoryOfSymptomsActivity.class);
			// Add and edit share this request code; onActivityResult tells them apart only by the
			// "isAdd" extra.
			startActivityForResult(addintent, fragmentPosition);
			Log.e("request code before add", fragmentPosition+"");
		}
	}

	/**
	 * Besides feeding the list, the adapter is the listener for the delete request and for the
	 * dialog's cancel button.
	 */
	private class OptionAdapter extends BaseAdapter implements
	View.OnClickListener,NetworkListener {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<RecordModel> data;
		private Dialog mDialog;
		/**
		 * Row removed in onComplete once the delete request with id 0 finishes.
		 */
		private int delPosition;
		
		public OptionAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setDataSource(List<RecordModel> data) {
			this.data = data;
		}
		
		

		@Override
		public int getCount() {
			// Before setDataSource is called the list reports zero rows.
			return this.data == null ? 0 : this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.history_child_item, null);
				holder.key = (TextView) convertView.findViewById(R.id.key);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.symptomsName = (TextView) convertView.findViewById(R.id.symptoms_name);
				holder.symptomsContent = (TextView) convertView.findViewById(R.id.symptoms_content);
				holder.option = (LinearLayout) convertView.findViewById(R.id.option);
				holder.delBtn = (ImageView)convertView.findViewById(R.id.del_history);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				holder.option.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), AddHistoryOfSymptomsActivity.class);
						// Recycled rows carry their current position in the tag
						selectPosition = (Integer) view.getTag();
						// The selected record itself is sent under the key "recordID".
						intent.putExtra("recordID", data.get(selectPosition));
						intent.putExtra("classID", getArguments()
								.getSerializable("HabitSubClassModel"));
						intent.putExtra("subUserID", subUserID);
						startActivityForResult(intent, fragmentPosition);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RecordModel record = data.get(position);
			// Rewritten on every bind so the click handler reads the position this view shows now.
			holder.option.setTag(position);
			// The label is the first item's name followed by the 1-based row number, e.g. position
			// 2 shows the name plus "3".
			holder.key.setText(record.getItems().get(0).getItemName()+ (position + 1));
			holder.value.setText(record.getItems().get(0).getItemValue());
			
			
			// Set again on every bind so the captured position belongs to the row currently shown.
			holder.delBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A new dialog is built for each click; mDialog keeps the latest one so
					// onError, onComplete and cancel can dismiss it.
					mDialog = initDialog(R.layout.true_or_false_dialog, false);
					TextView text = (TextView) mDialog.findViewById(R.id.dialog_context);
					text.setText("您是否删除该记录?");
					mDialog.findViewById(R.id.confirm)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									Date d = new Date();
									long s = d.getTime(); 
									Log.e("time before delete", s+"");
									// Disabling confirm keeps a second tap from sending another
									// delete request for the same row.
									mDialog.findViewById(R.id.confirm).setEnabled(false);
									// Request id 0 is the id onComplete checks; the adapter
									// receives the reply.
									LandaviaApi.deleteRecord(User.getId()
											, subUserID, data.get(position).getRecordID(), 0,  adapter);
									// The row leaves the list in onComplete, once the server
									// has deleted it.
									delPosition = position;
								}
							});
					mDialog.findViewById(R.id.cancel).setOnClickListener(
									adapter);
				}
			});
			if (isShow) {
				holder.delBtn.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
			} else {
				holder.delBtn.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
			}
			
			// The name and content line is filled only from a second item, with a full-width colon
			// after the name.
			if (record.getItems().size() > 1) {
				holder.symptomsName.setText(record.getItems().get(1).getItemName() + "：");
				holder.symptomsContent.setText(record.getItems().get(1).getItemValue());
			}
			
			return convertView;
		}

		@Override
		public void onError(int id, int code, String msg) {
			// On failure the dialog closes, the row stays in the list and the server's message is
			// shown.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDao(int id, JSONObject data) {
		}

		@Override
		public void onComplete(int id) {
			// Only the delete request, sent with id 0, is handled.
			if (id == 0) {
				Date d = new Date();
				long s = d.getTime(); 
				Log.e("time before delete", s+"");
				if (mDialog != null) {
					mDialog.dismiss();
				}
				// delPosition was set by the confirm handler when the request was sent.
				data.remove(delPosition);
				Toast.makeText(getActivity(), "删除记录成功", Toast.LENGTH_LONG).show();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The dialog's cancel button has the adapter as its listener.
			case R.id.cancel:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
		
		/**
		 * The dialog is also stored in the fragment's mShowDialog; isBottom is handed to
		 * setShowPosition.
		 */
		public ShowDialog initDialog(int layoutID, boolean isBottom) {
			mShowDialog = new ShowDialog(getActivity());
			mShowDialog.setLayoutID(layoutID);
			mShowDialog.setShowPosition(isBottom);
			mShowDialog.show();
			return mShowDialog;

		}

		private final class ViewHolder {
			TextView key;
			TextView value;
			TextView symptomsName;
			TextView symptomsContent;
			ImageView delBtn;
			ImageView arrow;
			LinearLayout option;
		}
	}
	
	
	/**
	 * Toggles delete mode for the list and redraws the rows so getView applies it.
	 */
	public void showOrHideDelBtn(boolean isShowDel) {
		isShow = isShowDel;
		adapter.notifyDataSetChanged();
	}
	
	
	
}
