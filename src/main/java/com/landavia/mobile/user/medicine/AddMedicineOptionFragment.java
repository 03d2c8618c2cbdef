/*
 * Shows one add-medication form as a seven-row list and submits it. Tapping a row stores its index
 * in selectPosition. The row then opens a choice dialog filled by a LandaviaApi request, starts a
 * picker activity whose answer returns through onActivityResult, or only shows a toast. Later rows
 * depend on earlier ones: the name picker needs drugType, and the time, dose and count rows need
 * subClassID. Changing an earlier choice empties every later row. The toolbar action calls
 * sendResultToNetwork, and a successful reply closes the activity with RESULT_OK.
 */
package com.landavia.mobile.user.medicine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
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

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.DrugTypeModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.widget.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddMedicineOptionFragment extends Fragment implements onBackListener, onFunctionListener {

    /**
     * Sent with every request this form makes: category, time and count lists and the final
     * submit.
     */
    private String subUserID;
    /**
     * Medicine id from the name picker's SelectID extra. While it is null or empty, the time, dose
     * and count rows and the submit are refused. A new category choice resets it to an empty
     * string.
     */
    private String subClassID;
    /**
     * Category code from the category dialog. The name row refuses to open until it is set.
     */
    private String drugType;
    /**
     * Index of the row tapped last. Dialog choices and picker results are written into this row,
     * so it must still point at the right row when the reply arrives.
     */
    private int selectPosition;
    private OptionAdapter adapter;
    private ChoiceListView choiceListView;
    /**
     * 1 on the first tab and 0 on the second. It is passed to pickers, used as their request code
     * and sent as the first argument of the submit call.
     */
    private int fragmentPosition;

    private SelectMedicineTypeChoice medicineTypeChoice;
    private SelectMedicineTimeChoice medicineTimeChoice;
    private SelectMedicineCountChoice medicineCountChoice;

    public AddMedicineOptionFragment() {
        super();
        // Reads the current user when the pager creates the form, so a signed-in user must already
        // exist then.
        this.subUserID = User.getCurrentUser().getSubUserID();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_medicine_list_view, container, false);
        // Needs the bundle set by the activity's adapter in getItem. Without it, getArguments() is
        // null and this line throws.
        fragmentPosition = getArguments().getInt("FragmentPosition");

        ToolBar toolbar = (ToolBar) view.findViewById(R.id.head);
        toolbar.setBackListener(this);
        // The form's own toolbar also triggers submit and back, alongside the activity toolbar
        // that routes through the pager adapter.
        toolbar.setFunctionListener(this);

        adapter = new OptionAdapter(getActivity());
        choiceListView = new ChoiceListView(getActivity());
        // The helpers are rebuilt on each view creation. Their dialogs write into adapter rows, so
        // they must exist before any row is tapped.
        medicineTypeChoice = new SelectMedicineTypeChoice();
        medicineTimeChoice = new SelectMedicineTimeChoice();
        medicineCountChoice = new SelectMedicineCountChoice();

        ListView optionListView = (ListView) view.findViewById(R.id.medicine_option_list);
        optionListView.setAdapter(adapter);
        return view;
    }

    /**
     * Resets every row after selectPosition to an empty value and empty info. Example: choosing a
     * category (row 1) empties rows 2 to 6, and choosing a medicine (row 2) empties rows 3 to 6.
     * Time, dose and count therefore never belong to an earlier medicine.
     */
    private void clearSelect() {
        for (int i = selectPosition + 1; i < adapter.getCount(); i++) {
            SelectionOption option = (SelectionOption) adapter.getItem(i);
            option.setValue("");
            option.setInfo(Html.fromHtml(""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored and the result goes into the row at selectPosition (the dose
        // picker returns "content"). Results other than RESULT_OK go to super, and OK results never do.
        if (resultCode == Activity.RESULT_OK) {
            SelectionOption model = (SelectionOption) adapter.getItem(selectPosition);
            if (model != null) {
                if (data != null) {
                    model.setValue(data.getStringExtra(selectPosition == 4 ? "content" : "SelectValue"));
                    // Only the name row carries an id and a description. Storing SelectID unlocks
                    // rows 3 to 5, and clearSelect then drops values picked for the previous
                    // medicine.
                    if (selectPosition == 2) {
                        subClassID = data.getStringExtra("SelectID");
                        model.setInfo(Html.fromHtml(data.getStringExtra("SelectData")));
                        clearSelect();
                    }
                }
            }
            // Runs for every OK result, even when data is null.
            adapter.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onToolbarFunctionClick() {
        // Null until onCreateView has run.
        if (adapter != null)
            adapter.sendResultToNetwork();
    }

    @Override
    public void onToolbarBackClick() {
        UserApplication.getInstance().finishActivity(getActivity());
    }

    /**
     * Owns the seven row models, draws them, handles row taps and listens for the submit reply.
     */
    private class OptionAdapter extends BaseAdapter implements View.OnClickListener, NetworkListener,
            Icon.onActivityForResult {

        private Context mContext;
        private LayoutInflater mInflater;
        ViewHolder holder = null;
        private List<SelectionOption> data = new ArrayList<SelectionOption>();

        public OptionAdapter(Context context) {
            // Row order is fixed. selectOption, onActivityResult, clearSelect and
            // sendResultToNetwork all rely on these indices (2 name, 3 time, 4 dose, 5 count), so
            // adding or moving a row means updating each of them.
            data.add(new SelectionOption("药品产地", "", Html.fromHtml("")));
            data.add(new SelectionOption("药品类别", "", Html.fromHtml("")));
            data.add(new SelectionOption("药品名称", "", Html.fromHtml("")));
            data.add(new SelectionOption("用药时间", "", Html.fromHtml("")));
            data.add(new SelectionOption("药量", "", Html.fromHtml("")));
            data.add(new SelectionOption("用药次数 ", "", Html.fromHtml("")));
            data.add(new SelectionOption("拍照", "", Html.fromHtml("")));
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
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
            // A row is inflated once and its views cached in a ViewHolder on the tag. The click
            // listener is attached only at inflation, but the position tag is rewritten on every
            // bind, so a recycled view reports its new row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.add_medicine_item, null);
                holder.key = (TextView) convertView.findViewById(R.id.key);
                holder.value = (TextView) convertView.findViewById(R.id.value);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.iv_value = (ImageView) convertView.findViewById(R.id.iv_value);
                holder.option = (LinearLayout) convertView.findViewById(R.id.option);
                holder.option.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SelectionOption model = data.get(position);
            // The photo row is found by its label text, so renaming that label changes how the row
            // is drawn.
            if (model.getKey().equals("拍照")) {
                holder.iv_value.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.GONE);
            } else {
                holder.iv_value.setVisibility(View.GONE);
                holder.value.setVisibility(View.VISIBLE);
            }
            holder.option.setTag(position);
            holder.key.setText(model.getKey());
            holder.value.setText(model.getValue());
            holder.info.setText(model.getInfo());
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The Integer stored on the option view by getView.
            Integer position = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.option:
                    // Stored before selectOption so the dialog callbacks and onActivityResult know
                    // which row to fill.
                    selectPosition = position;
                    selectOption(position);
                    break;
            }
        }

        private void selectOption(Integer position) {
            SelectionOption selectionOption = data.get(position);
            // Each guarded branch shows a toast naming the earlier row to fill first. Rows 0 and 6
            // only show a toast.
            switch (position) {
                case 0:
                    Toast.makeText(getActivity(), "选择药品产地", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Starts a network request. The dialog opens later, from the helper's
                    // onComplete.
                    medicineTypeChoice.init(selectionOption.getKey(), selectionOption.getValue());
                    break;
                case 2:
                    if (TextUtils.isEmpty(drugType)) {
                        Toast.makeText(getActivity(), "请先选择药类别", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent = new Intent(getActivity(), SelectMedicineNameOptionActivity.class);
                    intent.putExtra("DrugType", drugType);
                    startOptionActivity(intent);
                    break;
                case 3:
                    if (TextUtils.isEmpty(subClassID)) {
                        Toast.makeText(getActivity(), "请先选择药品", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    medicineTimeChoice.init(subClassID, selectionOption.getKey(), selectionOption.getValue());
                    break;
                case 4:
                    if (TextUtils.isEmpty(subClassID)) {
                        Toast.makeText(getActivity(), "请先选择药品", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    intent = new Intent(getActivity(), SelectMedicineMeasureOptionActivity.class);
                    intent.putExtra("SubClassID", subClassID);
                    startOptionActivity(intent);
                    break;
                case 5:
                    if (TextUtils.isEmpty(subClassID)) {
                        Toast.makeText(getActivity(), "请先选择药品", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    medicineCountChoice.init(subClassID, selectionOption.getKey(), selectionOption.getValue());
                    break;
                case 6:
                    Toast.makeText(getActivity(), "拍照", Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        /**
         * Needs a medicine and non-empty time (row 3), dose (row 4) and count (row 5). The
         * category row is not checked here. The origin comes from fragmentPosition, not from row
         * 0.
         */
        public void sendResultToNetwork() {
            String time = data.get(3).getValue();
            String measure = data.get(4).getValue();
            String count = data.get(5).getValue();
            if (TextUtils.isEmpty(subClassID) || TextUtils.isEmpty(time) || TextUtils.isEmpty(measure)
                    || TextUtils.isEmpty(count)) {
                Toast.makeText(getActivity(), "请填写药品", Toast.LENGTH_SHORT).show();
                return;
            }

            LandaviaApi.addMedicationInfo(fragmentPosition, subUserID, subClassID, time, measure, count, 0, this);
        }

        /**
         * 启动药品页面
         */
        private void startOptionActivity(Intent intent) {
            if (intent != null) {
                intent.putExtra("FragmentPosition", fragmentPosition);
                // The request code is fragmentPosition, which onActivityResult ignores; the target
                // row comes from selectPosition.
                AddMedicineOptionFragment.this.startActivityForResult(intent, fragmentPosition);
            } else {
                Toast.makeText(getActivity(), "开发人员注意,传参错误", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(int id, int code, String msg) {
        }

        @Override
        public void onDao(int id, JSONObject data) {
        }

        @Override
        public void onComplete(int id) {
            Toast.makeText(getActivity(), "增加成功", Toast.LENGTH_SHORT).show();

            // Sets RESULT_OK before finishing, so a caller that started this activity for a result
            // receives it.
            getActivity().setResult(Activity.RESULT_OK);
            UserApplication.getInstance().finishActivity(getActivity());
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {

        }

        private final class ViewHolder {
            LinearLayout option;
            TextView key;
            TextView value;
            TextView info;
            ImageView iv_value;
        }

    }

    /**
     * 处理用药类别的选择
     */
    private class SelectMedicineTypeChoice implements NetworkListener, ChoiceAdapter, onChoiceSelectListener {

        // 对话框标题
        private String title;
        // 药品类别
        private List<DrugTypeModel> drugTypeList;
        // 当前选中的值
        private String selectChoice;

        public SelectMedicineTypeChoice() {
        }

        /**
         * Saves the dialog title and the row's current value for preselection, then asks for the
         * category list with this object as listener.
         */
        private void init(String title, String selectChoice) {
            this.title = title;
            this.selectChoice = selectChoice;
            LandaviaApi.drugType(subUserID, 0, this);
        }

        @Override
        public int getCount() {
            // Null before the first reply, so the dialog then sees zero items.
            return drugTypeList != null ? drugTypeList.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return drugTypeList.get(position).getDrugTypeName();
        }

        @Override
        public void onChangeSelection(int selection) {
            // Stores the category code in drugType and its name in the tapped row. It then empties
            // subClassID and every later row, since a medicine from the old category no longer
            // fits.
            DrugTypeModel model = drugTypeList.get(selection);
            drugType = model.getDrugType();
            SelectionOption option = (SelectionOption) adapter.getItem(selectPosition);
            option.setValue(model.getDrugTypeName());

            // 清空药品信息
            subClassID = "";
            clearSelect();

            choiceListView.dismissDialog();
            adapter.notifyDataSetChanged();
        }

        /**
         * 列表的选中值
         */
        private int computeSelection(String selectChoice) {
            // Matches by display name. Returns -1 when the row is still empty or the name is not
            // in the new list. Example: if the row holds the name at index 2, the result is 2.
            for (int i = 0; i < drugTypeList.size(); i++) {
                if (drugTypeList.get(i).getDrugTypeName().equals(selectChoice)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onError(int id, int code, String msg) {
        }

        @Override
        public void onDao(int id, JSONObject data) {
            // The old list is emptied first. If parsing yields null, that emptied list stays in
            // place and the dialog shows no items.
            if (drugTypeList != null) {
                drugTypeList.clear();
            }
            if (JsonToModel.drugType(data) != null) {
                drugTypeList = JsonToModel.drugType(data);
            }
        }

        @Override
        public void onComplete(int id) {
            // Opens the dialog with this object as both item source and selection listener.
            // computeSelection needs drugTypeList already filled by onDao.
            choiceListView.showDialog(title, computeSelection(selectChoice), this, this);
        }
    }

    /**
     * 处理用药时间的选择
     */
    private class SelectMedicineTimeChoice implements NetworkListener, ChoiceAdapter, onChoiceSelectListener {

        // 对话框标题
        private String title;
        // 药品时间
        private List<String> drugTimeList;
        // 当前选中的值
        private String selectChoice;

        public SelectMedicineTimeChoice() {
        }

        /**
         * The subClassID parameter shadows the field. selectOption passes the field's value, so
         * the times listed belong to the medicine currently picked.
         */
        private void init(String subClassID, String title, String selectChoice) {
            this.title = title;
            this.selectChoice = selectChoice;
            LandaviaApi.medicationTime(subUserID, subClassID, 0, this);
        }

        @Override
        public int getCount() {
            return drugTimeList != null ? drugTimeList.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return drugTimeList.get(position);
        }

        @Override
        public void onChangeSelection(int selection) {
            SelectionOption option = (SelectionOption) adapter.getItem(selectPosition);
            // Only the tapped row changes. Unlike a category choice, later rows are kept.
            option.setValue(drugTimeList.get(selection));
            choiceListView.dismissDialog();
            adapter.notifyDataSetChanged();
        }

        /**
         * 列表的选中值
         */
        private int computeSelection(String selectChoice) {
            for (int i = 0; i < drugTimeList.size(); i++) {
                if (drugTimeList.get(i).equals(selectChoice)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onError(int id, int code, String msg) {
        }

        @Override
        public void onDao(int id, JSONObject data) {
            if (drugTimeList != null) {
                drugTimeList.clear();
            }
            // Unlike the category helper, the parsed result replaces the list even when null.
            // getCount then reports zero.
            drugTimeList = JsonToModel.medicationTime(data);
        }

        @Override
        public void onComplete(int id) {
            // Preselects the row's current value, or -1 when it is not among the loaded times.
            choiceListView.showDialog(title, computeSelection(selectChoice), this, this);
        }
    }

    /**
     * 处理用药次数的选择
     */
    private class SelectMedicineCountChoice implements NetworkListener, ChoiceAdapter, onChoiceSelectListener {

        // 对话框标题
        private String title;
        // 药品数量
        private List<String> drugCountList;
        // 当前选中的值
        private String selectChoice;

        public SelectMedicineCountChoice() {
        }

        /*
         * subClassID: 药品ID
         */
        private void init(String subClassID, String title, String selectChoice) {
            this.title = title;
            this.selectChoice = selectChoice;
            // The count list is requested per medicine and per sub-user, so a new medicine needs a
            // new request before the dialog shows.
            LandaviaApi.medicationCount(subUserID, subClassID, 0, this);
        }

        @Override
        public int getCount() {
            return drugCountList != null ? drugCountList.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return drugCountList.get(position);
        }

        @Override
        public void onChangeSelection(int selection) {
            SelectionOption option = (SelectionOption) adapter.getItem(selectPosition);
            // Writes the chosen text into the row that was tapped. The submit later reads it back
            // from row 5.
            option.setValue(drugCountList.get(selection));
            choiceListView.dismissDialog();
            adapter.notifyDataSetChanged();
        }

        /**
         * 列表的选中值
         */
        private int computeSelection(String selectChoice) {
            // Exact string match against the row value. An empty value gives -1.
            for (int i = 0; i < drugCountList.size(); i++) {
                if (drugCountList.get(i).equals(selectChoice)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onError(int id, int code, String msg) {
        }

        @Override
        public void onDao(int id, JSONObject data) {
            if (drugCountList != null) {
                drugCountList.clear();
            }
            // Replaces the list with the parser result, which may be null.
            drugCountList = JsonToModel.medicationCount(data);
        }

        @Override
        public void onComplete(int id) {
            // Same dialog flow as the other helpers: it opens only after the reply has filled
            // drugCountList.
            choiceListView.showDialog(title, computeSelection(selectChoice), this, this);
        }
    }

    /**
     * One form row. key is the fixed label, value is the chosen text shown beside it, and info is
     * the Spanned text shown beneath it, filled only for the medicine-name row.
     */
    private class SelectionOption {
        private String key;
        private String value;
        private Spanned info;

        public SelectionOption(String key, String value, Spanned info) {
            super();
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

        public Spanned getInfo() {
            return info;
        }

        public void setInfo(Spanned info) {
            this.info = info;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
