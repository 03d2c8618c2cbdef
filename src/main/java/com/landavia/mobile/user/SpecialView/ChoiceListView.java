/*
 * Shows a full-width dialog at the bottom of the screen that lists strings from a ChoiceAdapter,
 * and serves as the ListView's own BaseAdapter so it can mark the current choice. showDialog
 * stores the title, the preselected position, the listener and the data source, then opens the
 * dialog. getCount and getItem forward to that source, and getView puts a check mark only on the
 * selected row. Tapping a row moves the selection, redraws the list and reports the position while
 * the dialog stays open; only the cancel button closes it.
 */
package com.landavia.mobile.user.SpecialView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.mobile.user.R;

/**
 *
 * @Description: 列表选择器（适用于测量项目、睡眠、行为）
 *
 */
public class ChoiceListView extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    private Dialog dialog;
    private LayoutInflater inflater;
    private TextView titleView;
    private ListView choiceList;
    private ChoiceAdapter adapter;
    /**
     * Row that shows the check mark; the default -1 matches no row, so nothing is marked.
     */
    private int selection = -1;
    
    private onChoiceSelectListener listener;
    
    /**
     * When false, getView hides the check mark on every row, including the selected one.
     */
    private boolean displayOKImageEnable = true;
    
    /**
     * Builds the dialog once and reuses it for every showDialog call; the window attributes are
     * applied after setContentView so the dialog spans the screen width.
     */
    public ChoiceListView(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new Dialog(context, R.style.ChoiceDialogStyles);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setContentView(R.layout.common_dialog_choice);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(p);
        titleView = (TextView)dialog.findViewById(R.id.title);
        choiceList = (ListView)dialog.findViewById(R.id.choice_list);
        choiceList.setAdapter(this);
        choiceList.setOnItemClickListener(this);
        dialog.findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        if (dialog != null) {
            dialog.setOnShowListener(listener);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }
    
    public void setDisplayOKImageEnable(boolean displayOKImageEnable) {
        this.displayOKImageEnable = displayOKImageEnable;
    }

    /**
     * Ignored while the dialog is already showing, so an open list keeps its data source and
     * listener; for example showDialog(t, 2, l, a) marks the third row.
     */
    public void showDialog(String title, int selection, onChoiceSelectListener listener, ChoiceAdapter adapter) {
        if (dialog != null && !dialog.isShowing()) {
            titleView.setText(title);
            this.selection = selection;
            this.listener = listener;
            this.adapter = adapter;
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    @Override
    public int getCount() {
        // Zero rows until showDialog has supplied a data source.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        // With no source, or an empty one, a fixed notice string is returned; otherwise position
        // is passed through unchecked.
        return (adapter == null || adapter.getCount() == 0) ? "It is no data,Please check params" : adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not used; every row reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HoldView hold = null;
        // View-holder reuse: the two TextViews are looked up only for newly inflated rows and are
        // read back from the tag on recycled ones.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.common_dialog_choice_item, parent, false);
            hold = new HoldView();
            hold.choiceItemView = (TextView)convertView.findViewById(R.id.choice_item);
            hold.selectChoiceView = (TextView)convertView.findViewById(R.id.select_choice);
            convertView.setTag(hold);
        }else{
            hold = (HoldView)convertView.getTag();
        }
        hold.choiceItemView.setText((String)getItem(position));
        // Visibility is set in both branches because a recycled row may still carry the mark from
        // an earlier position.
        if (selection == position && displayOKImageEnable) {
            hold.selectChoiceView.setVisibility(View.VISIBLE);
        } else {
            hold.selectChoiceView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selection = position;
        // Redraw first so the mark moves to the tapped row before the listener runs.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onChangeSelection(position);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button registers this click listener.
        switch (v.getId()) {
        case R.id.cancel:
            dismissDialog();
            break;
        }
    }

    /**
     *
     * @Description: 视图持有者
     *
     */
    private class HoldView {
        TextView choiceItemView;
        TextView selectChoiceView;
    }

}
