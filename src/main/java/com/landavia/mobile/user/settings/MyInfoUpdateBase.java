/*
 * Base screen for editing the signed-in user's profile. onCreate puts my_info_update_base into the
 * window, and the overridden setContentView then inflates a subclass layout into that layout's
 * update_layout frame. It requests the profile (request id 1), copies its fields into the public
 * strings, and calls refreshUI, which is empty here. The toolbar function button checks the name,
 * converts birthday and gender, and sends the update (request id 2); success shows a toast and
 * finishes the screen.
 */
package com.landavia.mobile.user.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HrUserInfoModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

public class MyInfoUpdateBase extends SwipeBackActivity implements NetworkListener,onBackListener, onFunctionListener{
    private HrUserInfoModel mHrUserInfoModel = null;
    public String name;
    public String gender;
    public String birthday;
    public String height;
    public String weight;
    public String waistline;
    public String referee;
    protected ToolBar mHead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the window, because this class's setContentView is overridden to add into
        // update_layout, which does not exist until this base layout is in place.
        getWindow().setContentView(R.layout.my_info_update_base);
        initView();
        getData();
    }

    private void getData() {
        // User.getId() is passed twice, and 1 is the request id matched in onDao and onComplete.
        LandaviaApi.hrUserInfo(User.getId(), User.getId(), 1,this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Needs onCreate to have set the base layout first, so subclasses must call it after
        // super.onCreate.
        LayoutInflater inflater  = (LayoutInflater)this.getSystemService(this.LAYOUT_INFLATER_SERVICE);//取得layoutInflater
        FrameLayout updateLayout = (FrameLayout)this.findViewById(R.id.update_layout);//取得要加布局的frameLayout
        ViewGroup layout = (ViewGroup)inflater.inflate(layoutResID, null);//加载要添加的布局
        updateLayout.addView(layout);//把此layout加到界面上.
    }

    private void initView(){
        mHead = (ToolBar)findViewById(R.id.head);
        mHead.setBackListener(this);
        mHead.setFunctionListener(this);
    }

    @Override
    public void onToolbarFunctionClick() {
        String birthdayParam = "";
        String genderParam=""; //性别(1,男   2，女)
        // A null, empty or whitespace-only name stops here with a toast.
        if(name == null || name.trim().equals("")){
            showMsg("姓名不能为空");
            return;
        }
        // A birthday containing "-" is treated as date text and converted with DateToTimeStamp;
        // any other value is sent unchanged.
        if(birthday.contains("-")){
            birthdayParam = "" + UtilsMethod.DateToTimeStamp(birthday);
        }else{
            birthdayParam = birthday;
        }
        // "男" maps to "1" and "女" to "2". Any other value leaves the gender parameter empty.
        if(gender.equals("男")){
            genderParam = "1";
        }else if(gender.equals("女")){
            genderParam = "2";
        }
        // referee is never filled by onComplete here, so its value comes only from a subclass. 2
        // is the request id for this update.
        LandaviaApi.updateHrUserInfo(User.getId(), "", name, genderParam, birthdayParam, height, weight, waistline, "", referee, 2, this);
    }

    @Override
    public void onToolbarBackClick() {
        UserApplication.getInstance().finishActivity(this);
    }

    @Override
    public void onDao(int id, JSONObject data) {
        switch(id) {
            case 1:
                mHrUserInfoModel = JsonToModel.getHrUserInfo(data);
                break;

        }
    }

    @Override
    public void onComplete(int id) {
        if(id == 1) {
            // Reads the model parsed in onDao for request 1, so onDao must run before this for
            // that id.
            name = mHrUserInfoModel.getRealName();
            gender = mHrUserInfoModel.getGender();
            birthday = mHrUserInfoModel.getBirthday();
            height = mHrUserInfoModel.getHeight();
            weight = mHrUserInfoModel.getWeight();
            waistline = mHrUserInfoModel.getWaistline();
            refreshUI();
        }
        if (id == 2) {
            showMsg("修改成功");
            UserApplication.getInstance().finishActivity(this);
        }
    }

    public void refreshUI() {

    }

    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(int id, int code, String msg) {
        // Shows the message of whichever request failed.
        showMsg(msg);
    }
}
