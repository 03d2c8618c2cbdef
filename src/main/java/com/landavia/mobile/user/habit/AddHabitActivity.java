/*
 * Shows the options of one question from a habit subclass and sends the chosen answer to the
 * server. The subclass and the question index arrive in the "SubClass" and "Position" extras. The
 * inner adapter lists that question's options, draws a check mark on the selected row and
 * remembers that row. Picking an option that takes text opens AddHabitInputActivity, and the text
 * it returns replaces that option's name in the model. The toolbar function button builds a
 * one-item JSON body and calls addHabitsData. On completion, the chosen option's name goes back to
 * the caller as "SelectValue" and the screen closes.
 */
package com.landavia.mobile.user.habit;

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
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HabitItemModel;
import com.landavia.mobile.user.models.HabitItemSelectionModel;
import com.landavia.mobile.user.models.HabitSubClassModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AddHabitActivity extends SwipeBackActivity implements
		NetworkListener, onBackListener, onFunctionListener {
	/**
	 * Request id given to addHabitsData and matched in onComplete.
	 */
	private final int NETWORK_ADD_HABIT = 1;
	/**
	 * Request code for AddHabitInputActivity, matched in onActivityResult.
	 */
	private final int Activity_Habit_Input = 15;

	private ListView mChoiceAnswer;
	private HabitAdapter mAdapter;
	private HabitSubClassModel mSubClassModel;
	/**
	 * Index of the question inside mSubClassModel; it stays 0 when the "Position" extra is absent.
	 */
	private int mCurrcent = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_habit_activity);
		ToolBar mToolBar = (ToolBar) findViewById(R.id.setting_info_head);
		mToolBar.setBackListener(this);
		mToolBar.setFunctionListener(this);
		mSubClassModel = (HabitSubClassModel) getIntent().getSerializableExtra(
				"SubClass"); //$NON-NLS-1$
		mCurrcent = getIntent().getIntExtra("Position", 0); //$NON-NLS-1$
		mChoiceAnswer = (ListView) findViewById(R.id.choice_answer);
		mAdapter = new HabitAdapter(this);
		// The || short-circuits, so isArrayOver, which dereferences mSubClassModel, runs only when
		// the model is non-null. Bad input only shows a toast, and the list stays blank because
		// getCount returns 0 under the same test.
		if (isModelEmpty() || isArrayOver(mCurrcent)) {
			Toast.makeText(this, "查看传参,数据有为空", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
		}
		mChoiceAnswer.setAdapter(mAdapter);
		mChoiceAnswer.setOnItemClickListener(mAdapter);
	}

	/**
	 * 判断问题数组是否越界
	 * 
	 * @param CurrQuestionID
	 * @return
	 */
	private boolean isArrayOver(int CurrQuestionID) {
		// Valid question indices run from 0 to size - 1; with 3 questions, index 3 returns true.
		if (CurrQuestionID >= mSubClassModel.size()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断数据是否为空
	 * 
	 * @return
	 */
	private boolean isModelEmpty() {
		if (mSubClassModel == null || mSubClassModel.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 监听问题答案选择
	 */
	private class HabitAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private LayoutInflater mInflater;
		/**
		 * Starts at 0, so the first option is checked and is sent if the user never taps a row.
		 */
		private int selectPosition = 0;
		/**
		 * Selection type that marks an option needing typed text; isEditAnswer compares against
		 * it.
		 */
		private int TYPE_EDIT = 2;

		public HabitAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getSelection() {
			return selectPosition;
		}

		@Override
		public int getCount() {
			if (isModelEmpty() || isArrayOver(mCurrcent)) {
				return 0;
			}
			// One row per option of the current question.
			return mSubClassModel.getModel(mCurrcent).size();
		}

		@Override
		public Object getItem(int position) {
			return mSubClassModel.getModel(mCurrcent).getModel(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold hold = null;
			// A new row is inflated only when there is no recycled view; a recycled view already
			// carries its holder in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.add_habit_list_item,
						parent, false);
				hold = new ViewHold();
				hold.choiceView = (TextView) convertView
						.findViewById(R.id.choice_item);
				hold.selectionView = (TextView) convertView
						.findViewById(R.id.select_item);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold) convertView.getTag();
			}
			// Under the same guard as getCount, the row is returned without binding any model.
			if (isModelEmpty() || isArrayOver(mCurrcent)) {
				return convertView;
			}
			HabitItemSelectionModel model = (HabitItemSelectionModel) getItem(position);
			// An option whose name contains the marker is shown with it replaced, e.g. "其他@tk"
			// becomes "其他[输入]". After onActivityResult stores the typed text, the marker is gone
			// and the text shows as it is.
			if (model.getSelectionName().contains("@tk")) {//判断是否有选择需要输入 //$NON-NLS-1$
				hold.choiceView.setText(model.getSelectionName().replace("@tk", "[输入]")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				hold.choiceView.setText(model.getSelectionName());
			}
			// Recycled rows must be reset to "", or a stale check mark would stay on a row that is
			// no longer selected.
			if (selectPosition == position) {
				hold.selectionView.setText("√"); //$NON-NLS-1$
			} else {
				hold.selectionView.setText(""); //$NON-NLS-1$
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectPosition = position;
			// Redraws the rows so the check mark moves to the tapped row.
			notifyDataSetChanged();
			// Whether text input is needed is decided by selection type, not by the "@tk" marker
			// in the name.
			if (isEditAnswer(position)) {
				Intent intent = new Intent(AddHabitActivity.this,
						AddHabitInputActivity.class);
				// Request code Activity_Habit_Input routes the typed text back to onActivityResult
				// of this activity.
				UserApplication.getInstance().startActivityForResult(
						AddHabitActivity.this, intent, Activity_Habit_Input);
			}
		}

		/**
		 * 判断答案是否需要文字输入
		 * 
		 * @param position
		 * @return
		 */
		public boolean isEditAnswer(int position) {
			HabitItemSelectionModel model = (HabitItemSelectionModel) getItem(position);
			return model.getSelectionType() == TYPE_EDIT;
		}

		private class ViewHold {
			TextView choiceView;
			TextView selectionView;
		}
	}

	@Override
	public void onDao(int id, JSONObject data) {

	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case NETWORK_ADD_HABIT:
			// Reads the option at the remembered row; for a text option its name has by now been
			// replaced by the typed text.
			HabitItemSelectionModel model = (HabitItemSelectionModel) mAdapter
					.getItem(mAdapter.getSelection());
			Intent data = new Intent();
			data.putExtra("SelectValue", model.getSelectionName()); //$NON-NLS-1$
			setResult(RESULT_OK, data);
			UserApplication.getInstance().finishActivity(this);
			break;

		default:
			break;
		}
	}

	@Override
	public void onError(int id, int error_code, String msg) {
		// Only a toast is shown; the screen stays open so the user can send again.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {
		finishQuestion();
	}

	/**
	 * 完成问题回答
	 */
	private void finishQuestion() {
		if (isModelEmpty()) {
			return;
		}
		answerQuestion();
	}

	/**
	 * 回答问题
	 */
	private void answerQuestion() {
		HabitItemModel habitItemModel = mSubClassModel.getModel(mCurrcent);
		int position = mAdapter.getSelection();
		String inputValue = "";
		// For a text-input option, onActivityResult has already replaced its name with what the
		// user typed, so that text is sent as inputValue. A name still holding "@tk" means the input
		// screen was left without text, and nothing is sent. For other options inputValue stays "".
		if (mAdapter.isEditAnswer(position)) {
			// Reads the same option object that onActivityResult changed, through the model rather
			// than the adapter.
			inputValue = habitItemModel.getModel(position).getSelectionName();
			if (inputValue.contains("@tk")) { //$NON-NLS-1$
				Toast.makeText(this, "没有输入信息,请输入", Toast.LENGTH_LONG).show(); //$NON-NLS-1$
				return;
			}
		}
		// E.g. item "12", option value "2" and no text give
		// {"items":[{"itemID":"12","selectionValue":"2","inputValue":""}]}.
		String JsonString = objectToJson(habitItemModel.getItemID(),
				habitItemModel.getModel(position).getSelectionValue(),
				inputValue);
		LandaviaApi.addHabitsData(
				User.getCurrentUser().getSubUserID(),
				JsonString, NETWORK_ADD_HABIT, this);
	}

	private String objectToJson(String ItemID, String selectionValue,
			String inputValue) {
		String resultJson = ""; //$NON-NLS-1$
		try {
			String itemJson = new JSONStringer()
					.object()
					.key("itemID").value(ItemID).key("selectionValue") //$NON-NLS-1$ //$NON-NLS-2$
					.value(selectionValue).key("inputValue").value(inputValue) //$NON-NLS-1$
					.endObject().toString();
			// The single object is wrapped in an "items" array by string concatenation; if
			// JSONStringer throws, the method returns "".
			resultJson = "{\"items\":[" + itemJson + "]}"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJson;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Activity_Habit_Input:
			// A cancelled input screen leaves the "@tk" name in place, so answerQuestion keeps
			// refusing to send.
			if (resultCode == RESULT_OK && data != null) {
				HabitItemSelectionModel selectionModel = (HabitItemSelectionModel) mAdapter
						.getItem(mAdapter.getSelection());
				// Overwrites the option's name in the model object this screen holds, which is
				// what the list and the later send then use.
				selectionModel
						.setSelectionName(data.getStringExtra("SelectValue")); //$NON-NLS-1$
				mAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}
}
