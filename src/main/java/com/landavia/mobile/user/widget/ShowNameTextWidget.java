/*
 * A compound view that inflates a title label and an editable field from one layout and reads the
 * title text, hint and title size from XML attributes in its constructor. After that, every public
 * method works only on the inner EditText. Callers can set its input type, its text and its length
 * limit, and read back its current text. The title is fixed once construction ends.
 */
package com.landavia.mobile.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;

public class ShowNameTextWidget extends LinearLayout{
	private TextView mShowTitle;
	private EditText mShowName;
	private String text_title;
	private String hint_text;
	private int size;
	public ShowNameTextWidget(Context context,AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children, so the findViewById
		// lookups below must come after this call.
		layoutinflater.inflate(R.layout.show_name_text, this);
		mShowTitle = (TextView)findViewById(R.id.dialog_context);
		mShowName = (EditText)findViewById(R.id.show_name);
		TypedArray  typedArray = context.obtainStyledAttributes(attrs, R.styleable.show_name_widget);
		// styleable indices: 0 = title text, 1 = hint text, 2 = title size
		text_title = typedArray.getString(R.styleable.show_name_widget_title);
		hint_text = typedArray.getString(R.styleable.show_name_widget_titleHint);
		// A missing size falls back to 12 sp; a given one is already in pixels. The dimension is
		// truncated to a whole number.
		size = (int) typedArray.getDimension(R.styleable.show_name_widget_titleSize, 12);
		mShowTitle.setText(text_title);
		mShowTitle.setTextSize(typedArray.hasValue(R.styleable.show_name_widget_titleSize) ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP, size);
		mShowName.setHint(hint_text);
		// The array is released only after the last attribute read; it must not be touched
		// afterwards.
		typedArray.recycle();
	}
	
	public void setInputType(int type){
		mShowName.setInputType(type);
	}
	public String getText(){
		// This returns a plain String snapshot, and an empty field gives an empty string.
		return mShowName.getText().toString();
	}
	public void setText(CharSequence text){
		mShowName.setText(text);
	}
	
	public void setMaxLength(int length){
		InputFilter[] fitler = {new InputFilter.LengthFilter(length)};
		// This replaces any filters already set on the field, so a second call keeps only the
		// newest length limit.
		mShowName.setFilters(fitler);
	}

}
