package com.landavia.mobile.user.SpecialView;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog with a caller-chosen theme; adds no behaviour of its own.
 */
public class WaitingDialog extends Dialog {

	public WaitingDialog(Context context, int theme) {
		super(context, theme);
	}

}
