/*
 * A compound view that inflates a fixed layout showing a health reading as a type label, a value
 * and a unit, plus a selection image. reset picks the label and unit for a type index and blanks
 * the value to "--", and setValue fills in the value. setOnClick highlights this button when the
 * given id is its own and dims it otherwise.
 */
package com.landavia.mobile.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;

public class HealthTopButton extends LinearLayout {

    private ImageView mSelectionView;

    private TextView mType, mValue, mUnit;

    /**
     * The two arrays are parallel and indexed by the type passed to reset, which must be 0 to 3;
     * indices 0 and 1 share mmHg, and 3 gives mmol/L.
     */
    private final String[] mTypeArray = {"收缩压", "舒张压", "心率值", "血糖值"};
    private final String[] mUnitArray = {"mmHg", "mmHg", "次/分钟", "mmol/L"};

    public HealthTopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.health_top_button, this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.health_top_button);
        initView(context);
        typedArray.recycle();
    }

    private void initView(Context context) {
        this.mType = (TextView) findViewById(R.id.health_type);
        this.mValue = (TextView) findViewById(R.id.health_top_value);
        // The value text uses a font loaded from the app's assets each time a button is built.
        this.mValue.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Black.otf"));
        this.mUnit = (TextView) findViewById(R.id.health_top_unit);
        this.mSelectionView = (ImageView) findViewById(R.id.imageview);
    }

    public void setValue(String value) {
        this.mValue.setText(value);
    }

    public void reset(int type) {
        this.mType.setText(mTypeArray[type]);
        this.mValue.setText("--");
        this.mUnit.setText(mUnitArray[type]);
    }

    /**
     * Calling this with one id on every button in a group leaves only the matching button showing
     * its image and full colours. The others hide the image and switch all three texts to the
     * transparent colour.
     */
    public void setOnClick(int id) {
        if (this.getId() == id) {
            this.mSelectionView.setVisibility(VISIBLE);
            mType.setTextColor(getResources().getColor(R.color.health_type_color));
            mValue.setTextColor(getResources().getColor(R.color.back_color));
            mUnit.setTextColor(getResources().getColor(R.color.health_top_unit_color));
        } else {
            this.mSelectionView.setVisibility(INVISIBLE);
            mType.setTextColor(getResources().getColor(R.color.health_type_transparent_color));
            mValue.setTextColor(getResources().getColor(R.color.health_type_transparent_color));
            mUnit.setTextColor(getResources().getColor(R.color.health_type_transparent_color));
        }
    }
}
