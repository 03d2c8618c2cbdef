/*
 * Lets the user choose a drug sub-class from a list fetched by drug type and the inOut value, and
 * returns its ID, its name and a combined display string. onCreate reads the "DrugType" and
 * "FragmentPosition" extras before building the OptionAdapter. The adapter's constructor shows
 * dialog 15 and sends the request with them. onDao stores DrugClassModel items, and onComplete
 * redraws the list and removes the dialog. Taps move the check mark, and the toolbar function
 * button returns the selected model with RESULT_OK.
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
import com.landavia.mobile.user.models.DrugClassModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.List;

import org.json.JSONObject;

public class SelectMedicineNameOptionActivity extends SwipeBackActivity implements
		AdapterView.OnItemClickListener, onBackListener, onFunctionListener {

	private ListView mChoiceAnswer;
	private OptionAdapter mAdapter;

	/**
	 * Evaluated when the activity object is created, before onCreate, so a current user must
	 * already exist.
	 */
	private String subUserID = User.getCurrentUser().getSubUserID();
	private String drugType;

	/**
	 * The 0 here is overwritten in onCreate before the adapter ever uses it.
	 */
	private int inOut = 0;
	private int selectPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_medicine_option_activity);

		ToolBar toolbar = (ToolBar) findViewById(R.id.setting_info_head);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);

		// Falls back to 1 when the caller sends no "FragmentPosition" extra.
		inOut = getIntent().getIntExtra("FragmentPosition", 1);
		// Both extras are read before the adapter is built on the lines below, because its
		// constructor puts them into the request.
		drugType = getIntent().getStringExtra("DrugType");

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
		// With nothing loaded the count is 0, so no model is read and the screen stays open.
		if (selectPosition < mAdapter.getCount()) {
			Intent intent = new Intent();
			DrugClassModel model = (DrugClassModel) mAdapter.getItem(selectPosition);
			intent.putExtra("SelectID", model.getSubClassID());
			// Name and info are joined by a literal "<br>": name "A" with info "B" gives "A<br>B".
			// SelectValue below carries the name alone.
			intent.putExtra("SelectData",
					model.getSubClassName() + "<br>" + model.getSubClassInfo());
			intent.putExtra("SelectValue", model.getSubClassName());
			setResult(Activity.RESULT_OK, intent);
			UserApplication.getInstance().finishActivity(this);
		}
	}

	private class OptionAdapter extends BaseAdapter implements NetworkListener {

		private LayoutInflater mInflater;

		private List<DrugClassModel> drugClassList;

		public OptionAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Removed in onComplete by the same id, so the two ids must match.
			SelectMedicineNameOptionActivity.this.showDialog(15);
			LandaviaApi.drugClassList(subUserID, drugType, inOut, 0, this);
		}

		@Override
		public int getCount() {
			// The list stays null until onDao assigns it, and null counts as empty.
			return drugClassList != null ? drugClassList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return drugClassList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row brings its cached ViewHold in the tag, so findViewById runs only on
			// first inflation.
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

			DrugClassModel model = (DrugClassModel) getItem(position);
			// Rows show only the sub-class name; the info text travels only in the returned
			// SelectData.
			holder.choice.setText(model.getSubClassName());
			if (selectPosition == position) {
				holder.selection.setText("√");
			} else {
				// Cleared so that a recycled row does not keep a mark from its earlier position.
				holder.selection.setText("");
			}
			return convertView;
		}

		@Override
		public void onError(int id, int code, String msg) {
		}

		@Override
		public void onDao(int id, JSONObject result) {
			// Replaces the list; it is shown once notifyDataSetChanged runs in onComplete.
			drugClassList = JsonToModel.drugClassList(result);
		}

		@Override
		public void onComplete(int id) {
			notifyDataSetChanged();
			SelectMedicineNameOptionActivity.this.removeDialog(15);
		}

		private class ViewHold {
			TextView choice, selection;
		}
	}
}
