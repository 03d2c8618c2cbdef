/*
 * Builds an alert dialog around a caller-supplied view and title, with a confirm and a cancel
 * button, and forwards each button press to a two-method listener. The dialog routes its own
 * clicks here, and show opens it only when it is not already visible.
 */
package com.landavia.mobile.user.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlipayDialog implements DialogInterface.OnClickListener{

    private AlertDialog mDialog;
    private OnClickListener mListener;

    public AlipayDialog(Context mContext,OnClickListener listener,View mView,String title) {
        this.mDialog = new AlertDialog.Builder(mContext)
                .setPositiveButton("确定",this)
                .setNegativeButton("取消",this)
                .setTitle(title)
                .setView(mView).create();
        this.mListener = listener;
    }

    public interface OnClickListener{

        void onClickSure();

        void onClickCancel();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is called without a null check, so one must be passed to the constructor;
        // button codes other than positive and negative are ignored.
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                mListener.onClickSure();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                mListener.onClickCancel();
                break;
        }
    }

    public void show(){
        if(!mDialog.isShowing()) {
            mDialog.show();
        }
    }

}
