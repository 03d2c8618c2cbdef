/*
 * Lets the user pick one medication count from a list fetched for the sub-class ID in the
 * "SubClassID" extra, and returns the chosen string under "content" with RESULT_OK. The inner
 * OptionAdapter sends the request from its constructor and is its own NetworkListener: onDao
 * stores the parsed strings and onComplete redraws the list. A row tap only moves selectPosition
 * and redraws, so the check mark follows it. The toolbar function button sends the selected string
 * back and closes the screen; the back button closes it without setting a result.
 */
package com.landavia.mobile.user.medicine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.List;

import org.json.JSONObject;

public class SelectMedicineCountOptionActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener,
		onBackListener, onFunctionListener {

	private ListView mChoiceAnswer;
	private OptionAdapter mAdapter;

	/**
	 * Evaluated when the activity object is created, before onCreate runs, so a current user must
	 * already exist by then.
	 */
	private String subUserID = User.getCurrentUser().getSubUserID();
	private String subClassID;

	/**
	 * Starts at 0, so once options load the first row carries the check mark and is returned if
	 * the user confirms without tapping.
	 */
	private int selectPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_medicine_option_activity);

		ToolBar toolbar = (ToolBar) findViewById(R.id.setting_info_head);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);

		// Must be read before the adapter is built below, because the adapter's constructor sends
		// the request with this ID.
		subClassID = getIntent().getStringExtra("SubClassID");

		mChoiceAnswer = (ListView) findViewById(R.id.choice_answer);

		mAdapter = new OptionAdapter(this);
		mChoiceAnswer.setAdapter(mAdapter);
		mChoiceAnswer.setOnItemClickListener(this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectPosition = position;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onToolbarFunctionClick() {
		// Until data arrives the count is 0, so 0 < 0 fails and the button does nothing rather
		// than read a list that is still null.
		if (selectPosition < mAdapter.getCount()) {
			Intent intent = new Intent();
			intent.putExtra("content", (String) mAdapter.getItem(selectPosition));
			setResult(Activity.RESULT_OK, intent);
			UserApplication.getInstance().finishActivity(this);
		}
	}

	private class OptionAdapter extends BaseAdapter implements NetworkListener {

		private LayoutInflater mInflater;

		private List<String> drugCountList;

		public OptionAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this adapter as the listener routes the reply to onDao and onComplete below.
			LandaviaApi.medicationCount(subUserID, subClassID, 0, this);
		}

		@Override
		public int getCount() {
			// The list stays null until onDao assigns it, and null counts as empty.
			return drugCountList != null ? drugCountList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Reached only for positions below getCount, so the list is non-null here.
			return drugCountList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row brings its cached ViewHold in the tag, so findViewById runs only when
			// a row is first inflated.
			ViewHold holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.add_habit_list_item, parent, false);
				holder = new ViewHold();

				holder.choice = (TextView) convertView.findViewById(R.id.choice_item);
				holder.selection = (TextView) convertView.findViewById(R.id.select_item);

				convertView.setTag(holder);
			} else {
				holder = (ViewHold) convertView.getTag();
			}

			holder.choice.setText((String) getItem(position));
			if (selectPosition == position) {
				holder.selection.setText("√");
			} else {
				holder.selection.setText("");
			}
			return convertView;
		}

		@Override
		public void onError(int id, int code, String msg) {
		}

		@Override
		public void onDao(int id, JSONObject result) {
			// Replaces the whole list; the ListView shows the new rows only after
			// notifyDataSetChanged in onComplete.
			drugCountList = JsonToModel.medicationCount(result);
		}

		@Override
		public void onComplete(int id) {
			notifyDataSetChanged();
		}

		private class ViewHold {
			TextView choice, selection;
		}

	}

}
