/*
 * An alert dialog whose content is a layout resource given by id, shown at the bottom of the
 * screen with the dialogStyles window animation by default.
 */
package com.landavia.mobile.user.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import com.landavia.mobile.user.R;

public class ShowDialog extends AlertDialog {

    private int layoutID = 0;
    private boolean isBottom = true;

    public ShowDialog(Context context) {
        super(context, 0);
    }

    public void setShowPosition(boolean isBottom) {
        this.isBottom = isBottom;
    }

    public void setLayoutID(int layoutID) {
        this.layoutID = layoutID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutID and isBottom are read only here, when the dialog is first created, so both must
        // be set before the first show.
        setContentView(layoutID);
        if (isBottom) {
            Window win = getWindow();
            win.setGravity(Gravity.BOTTOM);
            win.setWindowAnimations(R.style.dialogStyles);
        }
    }
}
