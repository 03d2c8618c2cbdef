/*
 * Fills a list with the items of one habit subclass, showing each item's name and the user's
 * current answer. Tapping a row starts AddHabitActivity, using the row position both as the
 * "Position" extra and as the request code. onActivityResult then writes the returned
 * "SelectValue" into that item and redraws the list. SelectChoice is a second, dialog-based path:
 * it lists one item's options in a ChoiceListView, sends the chosen one with addHabitsData, shows
 * it at once, and restores the previous answer if the request fails.
 */
package com.landavia.mobile.user.habit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.models.HabitItemModel;
import com.landavia.mobile.user.models.HabitSubClassModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One pager page. Lists the items of a habit subclass with the user's current answer; tapping an
 * item opens AddHabitActivity, which sends the new answer.
 */
public class HabitOptionFragment extends Fragment {
	private OptionAdapter adapter;
	private SelectChoice selectChoice;
	private HabitSubClassModel subClassModel;

	public static Fragment newInstance() {
		return new HabitOptionFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate so that onViewCreated, which runs later, can give it data.
		adapter = new OptionAdapter(getActivity());
		selectChoice = new SelectChoice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_habit_list_view, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final ListView optionListView = (ListView) view
				.findViewById(R.id.medicine_option_list);
		Bundle arguments = getArguments();
		if (arguments != null) {
			subClassModel = (HabitSubClassModel) arguments
					.getSerializable("HabitSubClassModel");
			// Without arguments no data source is set, and the list shows nothing because getCount
			// returns 0 for null data.
			adapter.setDataSource(subClassModel.getList());
		}
		optionListView.setAdapter(adapter);
		super.onViewCreated(view, savedInstanceState);
	}

	/** AddHabitActivity returns the answer of the row whose position is the request code. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			// The request code is the tapped row's position; tapping row 2 sends request code 2,
			// so item 2 gets the returned answer.
			subClassModel.getModel(requestCode).setUserSelectedValue(data.getStringExtra("SelectValue"));
			adapter.notifyDataSetChanged();
		}
	}

	private final class OptionAdapter extends BaseAdapter implements
			View.OnClickListener {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<HabitItemModel> data;

		public OptionAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setDataSource(List<HabitItemModel> list) {
			data = list;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.habit_child_item, null);
				holder.key = (TextView) convertView.findViewById(R.id.key);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.option = (LinearLayout) convertView
						.findViewById(R.id.option);
				// The listener is attached once per inflated row; the position it reads comes from
				// the tag set on every bind.
				holder.option.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HabitItemModel model = data.get(position);
			// Set on every bind, so a recycled row reports its current position rather than the
			// one it was created for.
			holder.option.setTag(position);
			holder.key.setText(model.getItemName());
			holder.value.setText(model.getUserSelectedValue());
			return convertView;
		}

		private final class ViewHolder {
			TextView key;
			TextView value;
			LinearLayout option;
		}

		@Override
		public void onClick(View v) {
			// Reads back the row position stored by getView.
			int id = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.option:
				// AddHabitActivity answers the question, with AddHabitInputActivity for options
				// that take text.
				startActivityForResult(new Intent(getActivity(), AddHabitActivity.class)
						.putExtra("SubClass", subClassModel).putExtra("Position", id), id);
				break;

			default:
				break;
			}
		}
	}

	private class SelectChoice implements NetworkListener, ChoiceAdapter,
			onChoiceSelectListener {
		private ChoiceListView choiceListView;
		private HabitItemModel model;
		/** The answer shown before the last choice, put back when saving that choice fails. */
		private String lastValue;
		private final int NETWORK_ADD_HABIT = 1;

		public SelectChoice() {
			choiceListView = new ChoiceListView(getActivity());
		}

		public void setModel(HabitItemModel model) {
			this.model = model;
		}

		@Override
		public int getCount() {
			// No model, or a model with no options, gives an empty dialog.
			if (model == null || model.size() == 0) {
				return 0;
			}
			return model.size();
		}

		@Override
		public String getItem(int position) {
			return model.getModel(position).getSelectionName();
		}

		@Override
		public void onChangeSelection(int selection) {
			// The request is sent first; lastValue then keeps the shown answer, so onError can put
			// it back after the new choice is displayed.
			answerQuestion(selection);
			lastValue = model.getUserSelectedValue();
			model.setUserSelectedValue(model.getModel(selection)
					.getSelectionName());
			choiceListView.dismissDialog();
			adapter.notifyDataSetChanged();
		}

		public void showDialog() {
			// Opens with the option matching the current answer highlighted, or -1 when none
			// matches.
			choiceListView.showDialog(model.getItemName(), computeSelection(),
					this, this);
		}

		/**
		 * Compares option names with the stored answer; if the answer is "每天" and option 1 is
		 * named "每天", it returns 1.
		 */
		private int computeSelection() {
			for (int i = 0; i < model.size(); i++) {
				if (model.getModel(i).getSelectionName()
						.equals(model.getUserSelectedValue())) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void onDao(int id, JSONObject msg) {

		}

		@Override
		public void onComplete(int id) {
		}

		@Override
		public void onError(int id, int error_code, String msg) {
			model.setUserSelectedValue(lastValue);
			adapter.notifyDataSetChanged();
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}

		/**
		 * 回答问题
		 */
		private void answerQuestion(int selection) {
			// This path sends no typed text, so inputValue is always "".
			String JsonString = objectToJson(model.getItemID(), model
					.getModel(selection).getSelectionValue(), ""); //$NON-NLS-1$
			LandaviaApi.addHabitsData(User.getCurrentUser().getSubUserID(),
					JsonString, NETWORK_ADD_HABIT, this);
		}

		private String objectToJson(String ItemID, String selectionValue,
				String inputValue) {
			String resultJson = ""; //$NON-NLS-1$
			try {
				String itemJson = new JSONStringer()
						.object()
						.key("itemID").value(ItemID).key("selectionValue") //$NON-NLS-1$ //$NON-NLS-2$
						.value(selectionValue).key("inputValue")
						.value(inputValue) //$NON-NLS-1$
						.endObject().toString();
				// Wraps the single object in an "items" array; if JSONStringer throws, "" is
				// returned.
				resultJson = "{\"items\":[" + itemJson + "]}"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return resultJson;
		}
	}
}
