/*
 * Inflates tool_bar into itself, then sets the title, the function image and the function button's
 * visibility from the ToolBar XML attributes; after that, callers change them through the setters.
 * Both buttons report to this view's onClick, so the listener fields decide at click time where
 * each click goes.
 */
package com.landavia.mobile.user.SpecialView;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;

/**
 * Header of every screen: back button (R.id.left), title, function button (R.id.function).
 * A click with no listener set goes to the host activity's onClick(View), when it has one.
 */
public class ToolBar extends RelativeLayout implements View.OnClickListener {

	private TextView title;
	private Button function;
	private onBackListener backListener;
	private onFunctionListener functionListener;

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.bar_bg);
		LayoutInflater.from(context).inflate(R.layout.tool_bar, this);
		title = (TextView) findViewById(R.id.toolbar_title);
		function = (Button) findViewById(R.id.function);
		findViewById(R.id.left).setOnClickListener(this);
		function.setOnClickListener(this);
		// Every attribute is read before the TypedArray is recycled below; none may be read after
		// recycle.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBar);
		title.setText(a.getString(R.styleable.ToolBar_title));
		int image = a.getResourceId(R.styleable.ToolBar_functionImage, 0);
		if (image != 0) {
			setFunctionImage(image);
		}
		// functionDisplayable defaults to whether a functionImage was given, so a bar with no
		// image keeps the button GONE unless the attribute says otherwise.
		setFunctionDisplayable(a.getBoolean(R.styleable.ToolBar_functionDisplayable, image != 0));
		a.recycle();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTextSize(float size) {
		title.setTextSize(size);
	}

	public void setBackListener(onBackListener listener) {
		backListener = listener;
	}

	public void setFunctionListener(onFunctionListener listener) {
		functionListener = listener;
		// Setting a listener also shows the button; a later setFunctionDisplayable(false) hides it
		// again.
		setFunctionDisplayable(true);
	}

	public void setFunctionImage(int resId) {
		function.setBackgroundResource(resId);
		// The label follows the drawable: upload and btn_optionicon each get their own label, and
		// any other resource gets the confirm label.
		function.setText(resId == R.drawable.upload ? "上传" : resId == R.drawable.btn_optionicon ? "编辑" : "确定");
	}

	public void setFunctionDisplayable(boolean display) {
		function.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// A back or function click whose listener is unset also falls through to the else branch.
		if (v.getId() == R.id.left && backListener != null) {
			backListener.onToolbarBackClick();
		} else if (v.getId() == R.id.function && functionListener != null) {
			functionListener.onToolbarFunctionClick();
		} else {
			Context c = getContext();
			// Unwraps base contexts until one implements View.OnClickListener, because the view's
			// context can be a wrapper around the activity. The loop stops at the first context
			// that is not a ContextWrapper.
			while (c instanceof ContextWrapper && !(c instanceof View.OnClickListener)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (c instanceof View.OnClickListener) {
				((View.OnClickListener) c).onClick(v);
			}
		}
	}
}
