/*
 * Builds a form from the item list of one class fetched from the server, and submits the filled
 * values as a new record or as an update of a record passed in. onCreate reads the class and the
 * optional record from the intent and sends request 1. onDao parses each response, and onComplete
 * for id 1 adds one row per item: a text field edited in AlertHistoryOfSymptomActivity (type 1), a
 * date button backed by a DatePickerDialog (type 2), or a choice button that opens a SelectChoice
 * list (type 3). The toolbar function button walks the rows in order to build the items JSON. It
 * sends request 3 when a record was given and request 2 otherwise, and completion of either
 * returns a result Intent and finishes the activity. Fields such as alertEdit, alertBtn, button
 * and selectionList hold the row clicked last, for the callbacks that fill it in.
 */
package com.landavia.mobile.user.disease;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.AddHistoryOfSymptonmItemModel;
import com.landavia.mobile.user.models.AddHistoryOfSymptonmModel;
import com.landavia.mobile.user.models.ClassListModel;
import com.landavia.mobile.user.models.ClassListModel.ClassModel;
import com.landavia.mobile.user.models.ClassListModel.SelectionModel;
import com.landavia.mobile.user.models.DiseaseModel;
import com.landavia.mobile.user.models.RecordModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.widget.ShowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHistoryOfSymptomsActivity extends SwipeBackActivity implements OnClickListener, NetworkListener,
		onBackListener, onFunctionListener {
	/**
	 * Container that onComplete fills with one row per item.
	 */
	private LinearLayout vlinearLayout;
	private Calendar c = null;
	/**
	 * Today's year, month and day, read in onCreate and used as the starting date of the date
	 * picker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Date button clicked last; the date-set listener writes the picked date into whichever button
	 * this holds at that moment.
	 */
	private Button button = null;
	private String mClassID;
	private ClassListModel classList = null;
	private ToolBar mhead = null;
	/**
	 * Request body being built: classID is set in onCreate, items are filled by
	 * onToolbarFunctionClick and cleared when validation or a request fails.
	 */
	private AddHistoryOfSymptonmModel model = null;
	private List<EditText> list = new ArrayList<EditText>();
	/**
	 * Every row's value view in item order, text fields and buttons alike, so index i here matches
	 * item i of classList and the position given to getNowSelect(int).
	 */
	private List<View> listButton = new ArrayList<View>();
	private String mCurrentUserID = User.getId();
	/**
	 * Record parsed from the add response (id 2) and handed back to the caller under "class".
	 */
	private DiseaseModel addDiseaseModel;
	List<SelectionModel> selectionList;
	private ShowDialog mShowDialog;
	/**
	 * User the record is saved for; onCreate replaces it with the "subUserID" extra, and both the
	 * add and update requests send it.
	 */
	private String subUserID = User.getId();
	/**
	 * Display text of each row, collected by submit in row order and returned as "item0", "item1",
	 * ... after an update.
	 */
	private List<String> buttonValue = new ArrayList<String>();
	/**
	 * Choice button opened last; SelectChoice writes the chosen name into it.
	 */
	private Button alertBtn;
	/**
	 * Text field opened last; onActivityResult writes the edited text into it.
	 */
	private EditText alertEdit;
	/**
	 * Record being edited, from the "recordID" extra; when set, rows are prefilled from its items
	 * and submit sends an update instead of an add.
	 */
	private RecordModel recordModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_history_of_symptoms);
		vlinearLayout = (LinearLayout) findViewById(R.id.vlinearLayout);
		mhead = (ToolBar) findViewById(R.id.head);
		// The "classID" extra carries the class ID and name; the name becomes the toolbar title.
		DiseaseModel model = (DiseaseModel) getIntent().getSerializableExtra(
				"classID");
		subUserID = getIntent().getStringExtra("subUserID");
		recordModel = (RecordModel) getIntent().getSerializableExtra(
				"recordID");

		mhead = (ToolBar) findViewById(R.id.head);
		mhead.setBackListener(this);
		mhead.setFunctionListener(this);
		if (model != null) {
			mClassID = model.getClassID();
			mhead.setTitle(model.getClassName());
		}
		// Dialog 15 is the loading dialog. onComplete removes it once the rows are built, onError
		// when the request fails.
		showDialog(15);
		LandaviaApi.getItemsList(mClassID, 1, this);
		c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		this.model = new AddHistoryOfSymptonmModel();
		this.model.setClassID(mClassID);
	}

	@Override
	public void onDao(int id, JSONObject result) {
		if (1 == id) {
			classList = JsonToModel.getItemsList(result);
		}
		if (2 == id) {
			addDiseaseModel = JsonToModel.getAddRecordModel(result);
		}

	}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(15);
		model.getItems().clear();
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Request 1 builds the form, request 3 (update) and request 2 (add) return results and close
	 * the screen.
	 */
	@Override
	public void onComplete(int id) {
		if (1 == id) {
			// Item i of the class list is also item i of recordModel when prefilling, so the
			// record's items must come in the same order as the class items.
			for (int i = 0; i < classList.getClassList().size(); i++) {
				ClassModel classModel = classList.getClassList().get(i);
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setPadding(10, 10, 10, 10);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 40, 0, 0);
				linearLayout.setLayoutParams(lp);
				linearLayout.setBackgroundColor(getResources().getColor(
						R.color.head_color));
				TextView textview = new TextView(this);
				textview.setText(classModel.getItemName());
				textview.setTextColor(Color.BLACK);
				textview.setPadding(10, 0, 0, 0);
				textview.setTextSize(18);
				linearLayout.addView(textview);
				// The item type picks the value view: 1 text, 2 date, 3 choice; any other type
				// gets only its label and no entry in listButton.
				switch (classModel.getItemType()) {
				case 1:
					EditText edit = new EditText(this);
					LayoutParams layoutparams = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					edit.setGravity(Gravity.RIGHT);
					edit.setLayoutParams(layoutparams);
					edit.setPadding(10, 10, 30, 10);
					// The view id is how onClick tells the row kind apart; not focusable, so a tap
					// opens the editor screen instead of the keyboard.
					edit.setId(0x222222);
					edit.setTag(R.id.tag_classid, classModel.getItemID());
					edit.setBackgroundDrawable(null);
					edit.setFocusable(false);
					edit.setOnClickListener(this);
					linearLayout.addView(edit);
					edit.setTextSize(18);
					edit.setTextColor(Color.LTGRAY);
					listButton.add(edit);
					list.add(edit);
					if (recordModel != null) {
						edit.setText(recordModel.getItems().get(i)
								.getItemValue());
					}
					break;
				case 2:
					Button timeBut = new Button(this);
					timeBut.setText("选择日期");
					timeBut.setTextColor(getResources().getColor(
							R.color.black_color));
					timeBut.setId(0x333333);
					timeBut.setWidth(200);
					timeBut.setPadding(10, 10, 10, 10);
					timeBut.setOnClickListener(this);
					timeBut.setBackgroundDrawable(null);
					// The plain tag and the tag_classid slot are separate, so setting the item ID
					// next does not replace the stored list.
					timeBut.setTag(classModel.getSelectionList());
					timeBut.setTag(R.id.tag_classid, classModel.getItemID());
					LayoutParams lp3 = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					timeBut.setLayoutParams(lp3);
					timeBut.setGravity(Gravity.RIGHT);
					timeBut.setTextSize(18);
					timeBut.setCompoundDrawablePadding(22);
					timeBut.setTextColor(Color.LTGRAY);
					timeBut.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(
									R.drawable.icon_setting_arrow), null);
					linearLayout.addView(timeBut);
					listButton.add(timeBut);
					if (recordModel != null) {
						timeBut.setText(recordModel.getItems().get(i)
								.getItemValue());
						// Submit reads a date button's value from tag_itemvalue, so a prefilled
						// date is copied there as well; without it "" + null would send the text
						// "null".
						timeBut.setTag(R.id.tag_itemvalue, timeBut.getText().toString());
					}
					break;
				case 3:
					Button selectBut = new Button(this);
					selectBut.setText("点击选择");
					selectBut.setId(0x11111);
					selectBut.setWidth(200);
					selectBut.setTextColor(getResources().getColor(
							R.color.black_color));
					selectBut.setOnClickListener(this);
					selectBut.setPadding(10, 10, 10, 10);
					selectBut.setBackgroundDrawable(null);
					selectBut.setTag(R.id.tag_classid, classModel.getItemID());
					// The option list lives in the plain tag; onClick and submit read it back from
					// there.
					selectBut.setTag(classModel.getSelectionList());
					LayoutParams lp2 = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					selectBut.setLayoutParams(lp2);
					selectBut.setCompoundDrawablePadding(22);
					selectBut.setGravity(Gravity.RIGHT);
					selectBut.setTextSize(18);
					selectBut.setTextColor(Color.LTGRAY);
					Drawable arrow = getResources().getDrawable(
							R.drawable.icon_setting_arrow);
					selectBut.setCompoundDrawablesWithIntrinsicBounds(null,
							null, arrow, null);
					linearLayout.addView(selectBut);
					listButton.add(selectBut);
					if (recordModel != null) {
						// The record's stored text is shown as is; submit maps it back to an
						// option value through getNowSelect(i).
						selectBut.setText(recordModel.getItems().get(i)
								.getItemValue());
					}
					break;
				}
				vlinearLayout.addView(linearLayout);
				removeDialog(15);
			}

		} else if (3 == id) {
			// 更新数据
			Intent intent = new Intent();
			// One extra per collected item, in row order, holding the text that row showed.
			for (int i = 0; i < model.getItems().size(); i++) {
				intent.putExtra("item" + i, buttonValue.get(i));
			}
			setResult(RESULT_OK, intent);
			UserApplication.getInstance().finishActivity(this);
		} else if (2 == id) {
			Intent intent = new Intent();
			// Marks the result as an add and passes the new record parsed in onDao.
			intent.putExtra("isAdd", "1");
			intent.putExtra("class", addDiseaseModel);
			setResult(RESULT_OK, intent);
			UserApplication.getInstance().finishActivity(this);
		}
	}

	/**
	 * Any OK result is taken as the text editor's reply, written into the field that launched it;
	 * the request code is not checked.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The editor returns its text in the bundle under "key".
			Bundle bundle = data.getExtras();
			alertEdit.setText(bundle.getString("key"));
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view ids given to the rows in onComplete, plus the toolbar's left
		// button.
		switch (v.getId()) {
		case 0x11111:
			alertBtn = (Button) v;
			// The selection list is also kept in a field, so the dialog and getNowSelect() work
			// with the list of the choice row opened last.
			selectionList = (List<SelectionModel>) v.getTag();
			if (!selectionList.isEmpty()) {
				// Turns the item ID tag into a String, the same form submit sends.
				v.setTag(R.id.tag_classid, "" + v.getTag(R.id.tag_classid));
				SelectChoice choice = new SelectChoice(
						getSymptomStringList());
				choice.showDialog();
			}
			break;
		case 0x222222:
			// Kept so onActivityResult knows which field receives the edited text.
			alertEdit = (EditText) v;
			Intent intent = new Intent(this,
					AlertHistoryOfSymptomActivity.class);
			intent.putExtra("key", alertEdit.getText().toString());
			UserApplication.getInstance().startActivityForResult(this, intent,
					1989);
			break;
		case 0x333333:
			button = (Button) v;
			// Android keeps managed dialogs by id, so every date button shares one picker whose
			// listener writes into the field button, updated just before.
			showDialog(0x333333);
			break;
		case R.id.left:
			UserApplication.getInstance().finishActivity(this);
			break;
		default:
			// Any other click cancels mShowDialog when one is set.
			try {
				if (mShowDialog != null) {
					mShowDialog.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Id 15 goes to the superclass; every other id builds a date picker starting at today's date.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 15) {
			return super.onCreateDialog(15);
		} else {
			return new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							if (button != null) {
								// Month is zero-based, so 1 is added and single digits get a
								// leading zero: monthOfYear 2 and dayOfMonth 5 give the year
								// followed by "-03-05".
								button.setText(year
										+ "-"
										+ (monthOfYear + 1 < 10 ? "0"
												+ (monthOfYear + 1)
												: (monthOfYear + 1))
										+ "-"
										+ (dayOfMonth < 10 ? "0" + dayOfMonth
												: dayOfMonth));
								// The formatted date is also stored as the value that submit sends
								// for this row.
								button.setTag(R.id.tag_itemvalue,
										button.getText().toString());
								button.setTag(R.id.tag_classid, ""
										+ button.getTag(R.id.tag_classid));
							}
						}
					}, mYear, mMonth, mDay);
		}
	}

	/**
	 * Checks that every row is filled, collects item ID and value pairs, then sends them; any
	 * empty row shows a message, clears the collected items and sends nothing.
	 */
	@Override
	public void onToolbarFunctionClick() {
		// 请求后台
		buttonValue.clear();
		for (int i = 0; i < listButton.size(); i++) {
			if (listButton.get(i) instanceof Button) {
				Button btn = (Button) listButton.get(i);
				// A button still showing its initial placeholder text from onComplete counts as
				// unfilled.
				if (btn.getText().toString().equals("点击选择")
						|| btn.getText().toString().equals("选择日期")) {
					Toast.makeText(this, "请将资料填写完整!", Toast.LENGTH_LONG).show();
					if (model.getItems().size() != 0) {
						model.getItems().clear();
					}
					return;
				}
				AddHistoryOfSymptonmItemModel item = new AddHistoryOfSymptonmItemModel();
				item.setItemID("" + btn.getTag(R.id.tag_classid));
				// Choice rows send the selectionValue of the option in their own list whose name
				// matches the button text. getNowSelect(i) falls back to option 0 when none matches.
				if (btn.getId() == 0x11111) {
					item.setItemValue(((List<SelectionModel>) btn.getTag()).get(getNowSelect(i))
							.getSelectionValue());
				} else {
					// Date buttons send the text stored in tag_itemvalue by the date listener or
					// the prefill.
					item.setItemValue("" + btn.getTag(R.id.tag_itemvalue));
				}
				buttonValue.add(btn.getText().toString());
				if (!model.getItems().contains(item))
					model.getItems().add(item);
			} else if (listButton.get(i) instanceof EditText) {
				EditText btn = (EditText) listButton.get(i);
				if (btn.getText().toString().equals("")) {
					Toast.makeText(this, "请将资料填写完整!", Toast.LENGTH_LONG).show();
					if (model.getItems().size() != 0) {
						model.getItems().clear();
					}
					return;
				}
				AddHistoryOfSymptonmItemModel item = new AddHistoryOfSymptonmItemModel();
				item.setItemID("" + btn.getTag(R.id.tag_classid));
				// The sent value is trimmed and stripped of newlines, while buttonValue keeps the
				// text exactly as shown.
				item.setItemValue(btn.getText().toString().trim().toString()
						.replace("\n", ""));
				buttonValue.add(btn.getText().toString());
				if (!model.getItems().contains(item))
					model.getItems().add(item);
			}
		}
		// Serializes the items as objects with "itemID" and "itemValue" under "items", next to
		// "classID".
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < this.model.getItems().size(); i++) {
				AddHistoryOfSymptonmItemModel item = this.model.getItems().get(
						i);
				JSONObject map = new JSONObject();
				map.put("itemID", item.getItemID());
				map.put("itemValue", item.getItemValue());
				jsonArray.put(map);
			}
			if (User.getCurrentUser() != null) {
				mCurrentUserID = User.getCurrentUser().getSubUserID();
			}
			JSONObject json = new JSONObject();
			json.put("classID", mClassID);
			json.put("items", jsonArray);
			// Request ids 3 and 2 select the matching branch in onComplete.
			if (recordModel != null) {
				LandaviaApi.updateHistoryInfo(subUserID,
						recordModel.getRecordID(), json.toString(), 3, this);
			} else {
				LandaviaApi.getAddHrInfo(subUserID, json.toString(), 2, this);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);

	}

	/**
	 * Option names in list order, so an index chosen in the dialog is also the index into
	 * selectionList.
	 */
	private List<String> getSymptomStringList() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < selectionList.size(); i++) {
			String selectionName = selectionList.get(i).getSelectionName();
			list.add(selectionName);
		}
		return list;
	}

	/**
	 * Index of the option whose name equals alertBtn's text, or 0 when none does; a button still
	 * showing its placeholder thus preselects the first option.
	 */
	private int getNowSelect() {
		int nowValues = 0;
		for (int i = 0; i < selectionList.size(); i++) {
			String selectionName = selectionList.get(i).getSelectionName();
			if (alertBtn.getText().toString().equals(selectionName)) {
				nowValues = i;
				break;
			}
		}
		return nowValues;
	}

	/**
	 * Reads the row's own option list instead of selectionList, so submit can resolve every choice
	 * row, not only the one opened last.
	 */
	private int getNowSelect(int position) {
		int nowValues = 0;
		for (int i = 0; i < ((List<SelectionModel>) listButton.get(position).getTag()).size(); i++) {
			String selectionName = ((List<SelectionModel>) listButton.get(
					position).getTag()).get(i).getSelectionName();
			if (((Button) listButton.get(position)).getText().toString()
					.equals(selectionName)) {
				nowValues = i;
				break;
			}
		}
		return nowValues;
	}

	/**
	 * Feeds the option names to a ChoiceListView and takes the pick: the chosen name goes into
	 * alertBtn, and submit later maps it back to an option value.
	 */
	private class SelectChoice implements ChoiceAdapter, onChoiceSelectListener {
		private List<String> selectionNames = new ArrayList<String>();
		private ChoiceListView choiceListView = new ChoiceListView(
				AddHistoryOfSymptomsActivity.this);

		public SelectChoice(List<String> selectionNames) {
			this.selectionNames = selectionNames;
		}

		@Override
		public int getCount() {
			return selectionNames.size();
		}

		@Override
		public String getItem(int position) {
			return selectionNames.get(position);
		}

		@Override
		public void onChangeSelection(int selection) {
			alertBtn.setText(selectionNames.get(selection));
			choiceListView.dismissDialog();
		}

		public void showDialog() {
			// Preselects the option matching the button's current text.
			int symptomInt = getNowSelect();
			choiceListView.showDialog("症状修改", symptomInt, this, this);
		}
	}
}
