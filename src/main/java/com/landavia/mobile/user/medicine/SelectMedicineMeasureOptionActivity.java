/*
 * Lets the user pick a dose unit from a server-fetched list and type an amount, then returns the
 * amount followed by the unit under "content" with RESULT_OK. OptionAdapter shows dialog 15 and
 * requests the units for the "SubClassID" extra from its constructor. onDao stores the parsed
 * list, and onComplete redraws the list and removes that dialog. Row taps move selectPosition. The
 * toolbar function button checks the typed text and only then joins it to the selected unit and
 * finishes.
 */
package com.landavia.mobile.user.medicine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SelectMedicineMeasureOptionActivity extends SwipeBackActivity implements
		AdapterView.OnItemClickListener, onBackListener, onFunctionListener {

	private ListView mChoiceAnswer;
	private EditText mEditAnswer;
	private OptionAdapter mAdapter;

	/**
	 * Evaluated when the activity object is created, before onCreate, so a current user must
	 * already exist.
	 */
	private String subUserID = User.getCurrentUser().getSubUserID();
	private String subClassID;

	/**
	 * Starts at 0, so the first unit is marked and used if the user never taps a row.
	 */
	private int selectPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_medicine_option_activity);

		ToolBar toolbar = (ToolBar) findViewById(R.id.setting_info_head);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);

		// Read before the adapter is built, since its constructor uses this ID in the request.
		subClassID = getIntent().getStringExtra("SubClassID");

		mChoiceAnswer = (ListView) findViewById(R.id.choice_answer);
		mEditAnswer = (EditText) findViewById(R.id.edit_answer);
		// Made visible because this screen reads the typed amount from this field.
		mEditAnswer.setVisibility(View.VISIBLE);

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
		// With no units loaded the count is 0, so the button does nothing and no typed amount is
		// checked.
		if (selectPosition < mAdapter.getCount()) {
			String content = mEditAnswer.getText().toString().trim();
			// Empty or whitespace-only input shows the prompt asking for an amount and keeps the
			// screen open.
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(SelectMedicineMeasureOptionActivity.this, "请输入份量", Toast.LENGTH_SHORT)
						.show();
			} else if (!isNumeric(content)) {
				Toast.makeText(SelectMedicineMeasureOptionActivity.this, "请输入阿拉伯数字",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				// The amount comes first, then the unit: typing "2" with a "mg" row selected
				// returns "2mg".
				intent.putExtra("content", content + (String) mAdapter.getItem(selectPosition));
				setResult(Activity.RESULT_OK, intent);
				UserApplication.getInstance().finishActivity(this);
			}
		}
	}

	/**
	 * "[0-9]*" also matches the empty string, so the emptiness check in the caller must run first;
	 * matches() needs the whole string to be digits, so "12" passes and "12a" fails.
	 */
	private boolean isNumeric(String context) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(context);
		return isNum.matches();
	}

	private class OptionAdapter extends BaseAdapter implements NetworkListener {

		private LayoutInflater mInflater;

		private List<String> drugVolumeList;

		public OptionAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Shown before the request is sent; onComplete removes it by the same id, so the two
			// ids must stay equal.
			SelectMedicineMeasureOptionActivity.this.showDialog(15);
			LandaviaApi.drugUnit(subUserID, subClassID, 0, this);
		}

		@Override
		public int getCount() {
			// The list stays null until onDao assigns it, and null counts as empty.
			return drugVolumeList != null ? drugVolumeList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return drugVolumeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row brings its cached ViewHold in the tag, so the row's views are looked
			// up only once.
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
			// Replaces the whole list; the rows appear only after notifyDataSetChanged in
			// onComplete.
			drugVolumeList = JsonToModel.drugUnit(result);
		}

		@Override
		public void onComplete(int id) {
			notifyDataSetChanged();
			SelectMedicineMeasureOptionActivity.this.removeDialog(15);
		}

		private class ViewHold {
			TextView choice, selection;
		}

	}

}
