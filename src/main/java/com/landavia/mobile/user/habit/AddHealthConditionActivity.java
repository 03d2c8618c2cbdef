/*
 * Collects a title, a description and one cropped photo for a health record, then uploads them.
 * The title and description are typed in WriteDes and come back under "content". The photo comes
 * from the album or the camera, passes through the system crop, and is saved to a local file whose
 * path is kept in imagePath1. Saving requires all three values. It shows dialog 15 and calls
 * pushHrecord; both network callbacks remove the dialog, and success returns RESULT_OK to the
 * caller and closes the screen.
 */
package com.landavia.mobile.user.habit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.healthrecord.FileUtils;
import com.landavia.mobile.user.healthrecord.WriteDes;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * Entry screen opened from HealthConditionActivity. Its title arrives in the "title" extra; the
 * entry is saved as a health record of the type matching the "ClassID" habit class.
 */
public class AddHealthConditionActivity extends SwipeBackActivity implements
android.view.View.OnClickListener, onBackListener, onFunctionListener, NetworkListener {

	/**
	 * Request codes for album pick, camera capture and crop; they differ from 5 and 6, which
	 * onClick uses for WriteDes.
	 */
	private final int SELECT_LOCAL_IMAGE = 118, SELECT_LOCAL_CAMERA = 119, CLIPPING_IMAGE = 120;
	/** Record type per habit class: 1 生活习惯 → 3, 2 饮食结构 → 2, 3 运动情况 → 4. */
	private final String[] Record_Type_Array = { "", "3", "2", "4" };
	private String title;
	/**
	 * Gathers type, title and content as the user enters them, and is sent as a whole on save.
	 */
	private HealthRecordDet healthRec = new HealthRecordDet();
	/**
	 * Empty means no usable photo yet, and the save check rejects it.
	 */
	private String imagePath1 = "";
	/**
	 * File the camera writes into; it is set before the camera starts and read back when the
	 * camera returns.
	 */
	private Uri mUri;
	private TextView tv_title, tv_content;
	private ImageView image1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_health_condition);
		initView();
	}

	private void initView() {
		ToolBar toolBar = (ToolBar) findViewById(R.id.head);
		toolBar.setBackListener(this);
		toolBar.setFunctionListener(this);

		title = getIntent().getStringExtra("title");
		toolBar.setTitle(title);
		// With no extra, ClassID defaults to 1, which gives type "3".
		healthRec.setType(Record_Type_Array[getIntent().getIntExtra("ClassID", 1)]);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		image1 = (ImageView) findViewById(R.id.hphoto);

		findViewById(R.id.tl_title).setOnClickListener(this);
		findViewById(R.id.tl_describe).setOnClickListener(this);
		findViewById(R.id.tl_photo).setOnClickListener(this);

	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		Class<?> cls = null;
		int requestCode = 0;
		switch (v.getId()) {

		// The title and description rows open WriteDes, and the request code tells their answers
		// apart.
		case R.id.tl_title:
			cls = WriteDes.class;
			intent.putExtra("title", "填写标题");
			requestCode = 5;
			break;

		case R.id.tl_describe:
			cls = WriteDes.class;
			intent.putExtra("title", "添加描述");
			requestCode = 6;
			break;
		case R.id.tl_photo:
			// The photo row only opens the source chooser; cls stays null, so the code below
			// returns early.
			new SelectDialog().showDialog();
			break;
		default:
			break;
		}
		if (cls == null) {
			return;
		}
		intent.setClass(AddHealthConditionActivity.this, cls);
		startActivityForResult(intent, requestCode);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so earlier values stay and a possibly null data is never
		// read.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 5:
			healthRec.setTitle(data.getStringExtra("content"));
			tv_title.setText(healthRec.getTitle());
			break;
		case 6:
			healthRec.setContent(data.getStringExtra("content"));
			tv_content.setText(healthRec.getContent());
			break;
		case SELECT_LOCAL_IMAGE:
			// The album returns the picked image's URI in the result intent.
			clippingImage(data.getData());
			break;
		case SELECT_LOCAL_CAMERA:
			// The camera writes to mUri, so that URI, rather than the result intent, is cropped.
			clippingImage(mUri);
			break;
		case CLIPPING_IMAGE:
			// An undecodable file clears the path, so save keeps asking for a photo.
			imagePath1 = FileUtils.saveBitmapToLocal(data);
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath1);
			if (bitmap != null) {
				image1.setImageBitmap(bitmap);
			} else {
				imagePath1 = "";
			}
			break;
		}
	}

	/** The system crop at 200x200, returning the bitmap in the "data" extra. */
	private void clippingImage(Uri uri) {
		Intent clipping = new Intent("com.android.camera.action.CROP");
		clipping.setDataAndType(uri, "image/*");
		clipping.putExtra("crop", "true");
		clipping.putExtra("aspectX", 1);
		clipping.putExtra("aspectY", 1);
		clipping.putExtra("outputX", 200);
		clipping.putExtra("outputY", 200);
		clipping.putExtra("scale", true);
		clipping.putExtra("return-data", true);
		startActivityForResult(clipping, CLIPPING_IMAGE);
	}

	@Override
	public void onToolbarFunctionClick() {
		// Checks run in order title, description, photo; only the first missing one is reported.
		if (TextUtils.isEmpty(healthRec.getTitle())) {
			showToast("请输入标题!");
		} else if (TextUtils.isEmpty(healthRec.getContent())) {
			showToast("请输入描述!");
		} else if (TextUtils.isEmpty(imagePath1)) {
			showToast("请上传图片!");
		} else {
			showDialog(15);
			// A single photo path is sent; the request id 0 is not checked by onComplete or
			// onError.
			LandaviaApi.pushHrecord(healthRec, new String[] { imagePath1 }, 0, this);
		}
	}

	@Override
	public void onError(int id, int errorCode, String errorMsg) {
		removeDialog(15);
		showToast(errorMsg);
	}

	@Override
	public void onDao(int id, JSONObject data) {
	}

	@Override
	public void onComplete(int id) {
		removeDialog(15);
		showToast("健康记录提交成功!");
		// Lets the caller know a record was saved before the screen closes.
		setResult(RESULT_OK);
		UserApplication.getInstance().finishActivity(this);
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/** Photo source: 0 album, 1 camera (writing to a file under /sununionuser/). */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private final String[] items = { "手机相册", "相机拍摄" };
		private ChoiceListView choiceListView = new ChoiceListView(AddHealthConditionActivity.this);

		public void showDialog() {
			choiceListView.setDisplayOKImageEnable(false);
			// Opens the chooser with option 0 (album) highlighted and this object as both adapter
			// and listener.
			choiceListView.showDialog("选择图片来源", 0, this, this);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public String getItem(int position) {
			return items[position];
		}

		@Override
		public void onChangeSelection(int selection) {
			choiceListView.dismissDialog();
			// Selection 0 opens the album picker; any other selection opens the camera.
			if (selection == 0) {
				Intent localImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(localImage, "选择图片"), SELECT_LOCAL_IMAGE);
			} else {
				File dir = new File(Environment.getExternalStorageDirectory(), "sununionuser");
				// Creates the folder if needed; each capture gets a new file named after the
				// current time in milliseconds, such as <millis>.jpg.
				dir.mkdirs();
				mUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpg"));
				Intent localCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				localCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
				startActivityForResult(localCamera, SELECT_LOCAL_CAMERA);
			}
		}
	}

}
