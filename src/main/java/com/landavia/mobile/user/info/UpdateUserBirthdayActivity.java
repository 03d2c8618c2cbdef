/*
 * Lets the user pick a birth date, held in the inherited birthday string as year-month-day.
 * refreshUI splits that string into three integer fields, or falls back to today, and those fields
 * seed the date picker that opens when the date text is tapped. A picked date is stored back,
 * shown, and RESULT_OK is set.
 */
package com.landavia.mobile.user.info;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.settings.MyInfoUpdateBase;

import java.util.Calendar;

/**用户生日设定界面<br>
 *<b>继承</b>MyInfoUpdateBase<br>
 *<b>使用展示布局</b><br>update_user_birthday<br>
 *<b>实现接口</b><br>DatePickerDialog.OnDateSetListener,View.OnClickListener
 *
 */
public class UpdateUserBirthdayActivity extends MyInfoUpdateBase implements DatePickerDialog.OnDateSetListener,View.OnClickListener {
	private TextView displayBirthday; 
	/**
	 * Set only by refreshUI, which must run before the dialog is first shown.
	 */
	private int birthyear=0; 
	private int birthmonth=0;
	private int day=0;
	 
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.update_user_birthday);
		mHead.setTitle("出生日期");
		displayBirthday = (TextView)findViewById(R.id.birthday); 
	    displayBirthday.setOnClickListener(this);
	}
	
	/**
	 * 设置<br>
	 * 显示日期<br>
	 */
    private void setDisplayBirthday() {
        displayBirthday.setText(birthday); 
    }
    
    /**
     * 创建对话框<br>
     * id==1时创建日期选择对话框<br>
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog=null;
        switch (id) { 
            case 1: 
                // DatePicker months count from 0 while birthmonth counts from 1, hence the -1.
                dialog = new DatePickerDialog(this,this,birthyear,birthmonth-1,day);
                break; 
            default: 
                break;
        }
        return dialog;
    }

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Adds 1 back to the 0-based month and does not zero-pad: picking 5 March 2000 gives month
		// 2 and stores "2000-3-5".
		birthday=year+"-"+(month+ 1)+"-"+dayOfMonth;
		setDisplayBirthday();
		this.setResult(RESULT_OK);
	}

	 /**
	  * 视图单击事件<br>
	  * 对象displayBirthday<br>
	  * 切换到日期更新显示（type==1）<br>
	  *
	  * @param v  视图对象
	  */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.birthday){
			showDialog(1);
		}
	} 
	/**
	 * 刷新显示的出生日期<br>
	 */
	@Override
	public void refreshUI() {
		displayBirthday.setText(birthday);
		if(this.birthday!=null&&this.birthday.contains("-")){
			// Expects three dash-separated integers. For example, "1990-7-15" gives 1990, 7 and
			// 15, and the picker then opens at month index 6.
			this.birthyear=Integer.parseInt(birthday.split("-")[0]);
			this.birthmonth=Integer.parseInt(birthday.split("-")[1]);
		    this.day=Integer.parseInt(birthday.split("-")[2]);
		}else{
			// With no dash, today's date is shown and stored in the same unpadded form.
			birthyear=Calendar.getInstance().get(Calendar.YEAR);
			birthmonth=Calendar.getInstance().get(Calendar.MONTH)+1;
		    day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH); 
		    birthday=birthyear+"-"+birthmonth+"-"+day;
		}
		this.setDisplayBirthday();
	}

}
