/*
 * Lets the user compose a reply of text plus up to two pictures and then shows dialog 15. Tapping
 * a picture slot opens a gallery-or-camera chooser, the chosen image goes through a square crop
 * activity, and the cropped bitmap is saved as a JPEG under external storage and shown in the
 * slot. Long-pressing a filled slot opens a confirm dialog whose buttons are handled by the same
 * onClick as the screen's views. The image paths and the select1/select1del flags carry state
 * between these callbacks. Network callbacks remove dialog 15 and close the screen, and onStop
 * cancels all NetworkHttp requests.
 */
package com.landavia.mobile.user.health;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 回复医生
 */
public class ReplayDoctorActivity extends SwipeBackActivity implements
		View.OnClickListener, View.OnLongClickListener, NetworkListener {
	// 图片
	private ImageView image_pic1;
	private ImageView image_pic2;
	// 内容
	private EditText content;
	private SelectDialog dialog;
	// 相册选择或相机拍摄的图片uri
	private Uri mUri = null;
	/**
	 * Request codes for the gallery and camera results; the crop result uses the literal 2 in
	 * clippingImage and onActivityResult.
	 */
	private final int SELECT_LOCAL_IMAGE = 0x00;
	private final int SELECT_LOCAL_CAMERA = 0x01;
	// 图片存储路径
	private String imagePath1 = "";
	/**
	 * An empty string marks an empty slot; deletion and sendDate test for it, so slot paths must
	 * never be set to null.
	 */
	private String imagePath2 = "";
	// 是否为第一幅图像
	private boolean select1 = true;
	// true表示删除第一幅图；false表示删除第二幅图
	private boolean select1del = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_doctor_reply);
		findView();
		init();
	}

	/**
	 * 寻找所有的控件
	 */
	private void findView() {
		findViewById(R.id.reply_back).setOnClickListener(this);
		image_pic1 = (ImageView) findViewById(R.id.image_pic1);
		image_pic1.setOnClickListener(this);
		image_pic2 = (ImageView) findViewById(R.id.image_pic2);
		image_pic2.setOnClickListener(this);
		findViewById(R.id.reply_send).setOnClickListener(this);
		content = (EditText) findViewById(R.id.content);
		findViewById(R.id.del_advice).setOnClickListener(this);
		image_pic1.setOnLongClickListener(this);
		image_pic2.setOnLongClickListener(this);
	}

	/**
	 * 初始化
	 */
	private void init() {
		dialog = new SelectDialog(this);
	}

	/**
	 * Also receives the confirm and cancel clicks from the dialog built in creatDialog, because
	 * that dialog registers this activity as their listener.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_back:
			UserApplication.getInstance().finishActivity(this);
			break;
		case R.id.del_advice:
			content.setText("");
			break;
		case R.id.image_pic1:
			select1 = true;
			dialog.showDialog();
			break;
		// select1 is left as is, so the picture fills slot 2 only after setImage has filled slot 1
		// and cleared select1.
		case R.id.image_pic2:
			dialog.showDialog();
			break;
		case R.id.reply_send:
			sendDate();
			break;
		case R.id.cancel:
			dialogDel.dismiss();
			break;
		case R.id.confirm:
			// Deleting slot 1 when both slots are full moves the second path into the first, e.g.
			// paths A and B become B and empty, so slot 1 is never empty while slot 2 is filled.
			if (select1del) {
				if (!imagePath2.equals("")) {
					imagePath1 = imagePath2;
					imagePath2 = "";
					image_pic1
							.setImageBitmap(BitmapFactory.decodeFile(imagePath1));
					image_pic2.setImageResource(R.drawable.bg_reply_pic);
				} else {
					image_pic2.setVisibility(View.GONE);
					imagePath1 = "";
					image_pic1.setImageResource(R.drawable.bg_reply_pic);
				}
				select1del = false;
			} else {
				// Only slot 2 is cleared; it stays visible so another picture can be added there.
				imagePath2 = "";
				image_pic2.setImageResource(R.drawable.bg_reply_pic);
			}
			dialogDel.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * 发送图文信息
	 */
	private void sendDate() {
		String con = content.getText().toString();
		// isEmpty trims, so text made only of spaces counts as no content.
		if (isEmpty(con) && isEmpty(imagePath1) && isEmpty(imagePath2)) {
			Toast.makeText(getApplicationContext(), "请至少添加一张图片或者填写回复内容",
					Toast.LENGTH_LONG).show();
		} else {
			// Dialog 15 stays up until onComplete removes it by the same id.
			showDialog(15);
		}
	}

	/**
	 * Supplies two entries to the chooser list; position 0 means gallery and 1 means camera,
	 * matching the switch in onChangeSelection.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private List<String> selectData = new ArrayList<String>();
		private ChoiceListView choiceListView;

		public SelectDialog(Context context) {
			selectData.add("手机相册");
			selectData.add("相机拍摄");
			// 创建listview
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
		}

		public void onChangeSelection(int selection) {
			choiceListView.dismissDialog();
			switch (selection) {
			case 0:
				Intent localImage = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(
						Intent.createChooser(localImage, "选择图片"),
						SELECT_LOCAL_IMAGE);
				break;
			case 1:
				Intent localCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				String savePath = getSavePath();
				File saveFile = new File(savePath);
				if (!saveFile.exists()) {
					saveFile.mkdirs();
				}
				// The camera writes its photo to this file, and onActivityResult later crops mUri,
				// so the field must be set before the capture starts.
				mUri = Uri.fromFile(new File(savePath, createFileName()));
				localCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
				localCamera.putExtra("android.intent.extra.videoQuality", 1);
				startActivityForResult(localCamera, SELECT_LOCAL_CAMERA);
				break;
			}
		}

		public void showDialog() {
			choiceListView.showDialog("选择图片来源", 0, this, this);
		}

		public int getCount() {
			return selectData.size();
		}

		public String getItem(int position) {
			return selectData.get(position);
		}
	}

	private String getSavePath() {
		// Ends with a slash so that saveBitmapToLocal can join it to a file name by plain
		// concatenation.
		return (Environment.getExternalStorageDirectory().toString()) + "/media/";
	}

	@SuppressLint("SimpleDateFormat")
	private String createFileName() {
		// Gives a 14-digit timestamp at one-second resolution plus ".jpg", used as the file name
		// for both camera photos and cropped images.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String d = sdf.format(new Date());
		return d + ".jpg";
	}

	/**
	 * resultCode is not checked; the gallery branch needs the picked Uri from data, while the
	 * camera branch reuses mUri set before launch.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_LOCAL_IMAGE:
			if (data != null) {
				mUri = data.getData();
				clippingImage(mUri);
			}
			break;
		case SELECT_LOCAL_CAMERA:
			clippingImage(mUri);
			break;
		// Result of the crop started by clippingImage, whose bitmap setImage saves and displays.
		case 2:
			if (data != null) {
				setImage(data);
			}
			break;
		}
	}

	/**
	 * 设置图像
	 * 
	 * @param data
	 */
	private void setImage(Intent data) {
		// A path is returned even when no bitmap was saved, so a failed decode below resets the
		// slot path to empty.
		String path = saveBitmapToLocal(data);
		if (select1) {
			imagePath1 = path;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath1);
			if (bitmap != null) {
				image_pic1.setImageBitmap(bitmap);
				image_pic2.setVisibility(View.VISIBLE);
				image_pic1.setFocusable(false);
				image_pic1.setSelected(false);
				// Switches the next pick to slot 2 only after slot 1 shows a real image.
				select1 = false;
			} else {
				imagePath1 = "";
			}
		} else {
			imagePath2 = path;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath2);
			if (bitmap != null) {
				image_pic2.setImageBitmap(bitmap);
				image_pic2.setFocusable(false);
				image_pic2.setSelected(false);
			} else {
				imagePath2 = "";
			}
		}
	}

	public static boolean isEmpty(String str) {
		return (str == null || str.trim().length() == 0);
	}

	public void onError(int id, int code, String msg) {
	}

	public void onDao(int id, JSONObject data) {
	}

	/**
	 * Dialog 15 is removed before the activity finishes.
	 */
	public void onComplete(int id) {
		removeDialog(15);
		UserApplication.getInstance().finishActivity(this);
	}

	Dialog dialogDel = null;

	/**
	 * Built anew on each long press; setCancelable(false) means it closes only through the confirm
	 * or cancel buttons.
	 */
	private Dialog creatDialog() {
		Dialog dialog = new Dialog(this, R.style.QuitDialogStyles);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.true_or_false_dialog);
		TextView tvCall = (TextView) dialog.findViewById(R.id.confirm);
		tvCall.setOnClickListener(this);
		TextView tvCancel = (TextView) dialog.findViewById(R.id.cancel);
		tvCancel.setOnClickListener(this);
		tvCall.setText("删除");
		TextView tv_context = (TextView) dialog
				.findViewById(R.id.dialog_context);
		tv_context.setText("您是否想要删除该照片?");
		return dialog;
	}

	/**
	 * 长按删除功能
	 */
	@Override
	public boolean onLongClick(View v) {
		// Returns true only when a deletion dialog was opened; for an empty slot it returns false,
		// so the tap continues as a normal click.
		switch (v.getId()) {
		case R.id.image_pic1:
			if (!imagePath1.equals("")) {
				select1del = true;
				dialogDel = creatDialog();
				dialogDel.show();
				// Consumed, so the tap's click does not open the picker as well
				return true;
			}
			break;
		case R.id.image_pic2:
			if (!imagePath2.equals("")) {
				select1del = false;
				dialogDel = creatDialog();
				dialogDel.show();
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels every pending NetworkHttp request whenever the screen stops.
		NetworkHttp.cancelAll();
	}

	/**
	 * 裁剪图片大小
	 * 
	 * @param uri
	 */
	private void clippingImage(Uri uri) {
		// Asks for a 1:1 crop scaled to 200 by 200 pixels; return-data makes the crop activity
		// send the bitmap back in the "data" extra that saveBitmapToLocal reads.
		Intent clipping = new Intent("com.android.camera.action.CROP");
		clipping.setDataAndType(uri, "image/*");
		clipping.putExtra("crop", "true");
		clipping.putExtra("aspectX", 1);
		clipping.putExtra("aspectY", 1);
		clipping.putExtra("outputX", 200);
		clipping.putExtra("outputY", 200);
		clipping.putExtra("scale", true);
		clipping.putExtra("return-data", true);
		startActivityForResult(clipping, 2);
	}

	private String saveBitmapToLocal(Intent data) {
		Bundle extras = data.getExtras();
		Bitmap bitmap = null;
		if (extras != null) {
			// Without extras the bitmap stays null and an empty file is written, which
			// BitmapFactory cannot decode, so setImage then clears the slot.
			bitmap = extras.getParcelable("data");
		}
		String strImgPath = getSavePath();
		String fileName = createFileName();
		File out = new File(strImgPath);
		if (!out.exists()) {
			out.mkdirs();
		}
		out = new File(strImgPath, fileName);
		try {
			out.createNewFile();
			FileOutputStream fos = new FileOutputStream(out);
			fos.flush();
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strImgPath + fileName;
	}
}
