/*
 * Shows one saved health record. onCreate requests it by the "hid" intent extra and shows dialog
 * 15; onDao parses the reply into det. onComplete then closes the dialog, shows the text and loads
 * each picture with its list index as the request id. onImageLoadComplete puts ids 0 to 2 into the
 * three image views. Tapping a loaded image opens BigImageShowActivity with a bitmap copy of it
 * and its URL.
 */
package com.landavia.mobile.user.healthrecord;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.health.BigImageShowActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.RecordDet;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * 健康记录Det
 * 
 */
public class RecordDetActivity extends SwipeBackActivity implements
		View.OnClickListener, ImageLoaderListener, NetworkListener, onBackListener {
	ToolBar bar;
	TextView content;
	ImageView image1, image2, image3;
	/**
	 * Stays null until onDao parses the reply; onComplete skips filling the views while it is
	 * null.
	 */
	RecordDet det;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_det_activity);
		bar = (ToolBar) findViewById(R.id.head);
		bar.setBackListener(this);

		image1 = (ImageView) findViewById(R.id.image1);
		image1.setOnClickListener(this);
		image2 = (ImageView) findViewById(R.id.image2);
		image2.setOnClickListener(this);
		image3 = (ImageView) findViewById(R.id.image3);
		image3.setOnClickListener(this);

		content = (TextView) findViewById(R.id.content);

		// 5970 is the request id passed back to the callbacks, and dialog 15 stays up until
		// onComplete or onError removes it.
		LandaviaApi
				.getHrecordDet(getIntent().getStringExtra("hid"), 5970, this);
		showDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		det = JsonToModel.getHRecordDet(data);
	}

	@Override
	public void onComplete(int id) {
		removeDialog(15);

		if(null!=det)
		{
			content.setText(det.getContent());
			List<String> pics = det.getPics();
			// Each picture's index is its load id, so picture i lands in slot i+1; ids of 3 or
			// more hit the default case and are not shown.
			for(int i=0;i<pics.size();i++)
				NetworkHttp.getBitmapFromNetwork(i, pics.get(i), this);
		}
	}

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		switch (id) {
		case 0:
			image1.setImageBitmap(imageBitmap);
			break;
		case 1:
			image2.setImageBitmap(imageBitmap);
			break;
		case 2:
			image3.setImageBitmap(imageBitmap);
			break;
		default:
			break;
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onError(int id, int code, String msg) {
		removeDialog(15);
		Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// An empty slot (the record has fewer pictures, or they have not loaded yet) opens nothing.
		if (((ImageView) v).getDrawable() == null)
			return;
		Intent intent = new Intent(this.getApplicationContext(),
				BigImageShowActivity.class);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.image1:
			bundle.putParcelable("bitmap", drawableToBitmap(image1.getDrawable()));
			// Slot index matches list index because onComplete loaded pics.get(i) with id i.
			intent.putExtra("url", det.getPics().get(0));
			break;
		case R.id.image2:
			bundle.putParcelable("bitmap", drawableToBitmap(image2.getDrawable()));
			intent.putExtra("url", det.getPics().get(1));
			break;
		case R.id.image3:
			bundle.putParcelable("bitmap", drawableToBitmap(image3.getDrawable()));
			intent.putExtra("url", det.getPics().get(2));
			break;
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Draws the drawable at its intrinsic size into a new bitmap. ARGB_8888 keeps transparency
	 * when the drawable is not opaque; otherwise RGB_565 uses 2 bytes per pixel, so a 200x200
	 * image takes 80,000 bytes instead of 160,000.
	 */
	static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(
				width,
				height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
