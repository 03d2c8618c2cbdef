/*
 * Builds a health record from a text description and up to three cropped photos, then uploads it.
 * The add-image button opens a SelectDialog that offers the gallery or the camera. Either source
 * goes through the system crop activity, whose returned bitmap is saved to a file and shown in the
 * first hidden image slot. Long-pressing a slot opens the dialog in delete mode, which hides that
 * slot and clears its path. Save checks the description and that at least one path is set, then
 * calls LandaviaApi.pushHrecord; onComplete reports success and finishes with RESULT_OK.
 */
package com.landavia.mobile.user.healthrecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AddRecordActivity extends SwipeBackActivity implements
		View.OnClickListener, View.OnLongClickListener, ImageLoaderListener,
		NetworkListener, onBackListener {
	ToolBar bar;
	Button save;
	private ImageView image1, image2, image3;
	private TextView content;
	private SelectDialog dialog;
	/**
	 * Each new SelectDialog's constructor writes this field, and its selection handler reads it.
	 */
	private boolean isCamera = true;// 下方菜单区分是 删除 还是 选择照片形式
	/**
	 * Only the first long press sets this to true, and no shown code sets it back to false.
	 */
	private boolean isDelImg = false;
	/**
	 * Holds the slot (1 to 3) of the last long-pressed image, read only when the deletion is
	 * confirmed.
	 */
	private int delImageId = 1;
	/**
	 * Counts the images added: each crop result with data raises it, each confirmed delete lowers
	 * it, and the add button refuses at 3.
	 */
	private int selectImageId = 0;
	/**
	 * Holds the file the camera was told to write to, set before launch, because the camera branch
	 * of onActivityResult crops this URI and never reads the result intent.
	 */
	private Uri mUri = null;
	private final int SELECT_LOCAL_IMAGE = 0;
	private final int SELECT_LOCAL_CAMERA = 1;
	/**
	 * An empty string marks an empty slot, and save requires at least one non-empty path.
	 */
	private String imagePath1 = "", imagePath2 = "", imagePath3 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_record_activity);
		bar = (ToolBar) findViewById(R.id.head);
		bar.setBackListener(this);
		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);
		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);

		content = (TextView) findViewById(R.id.content);

		// The description row and the add button use onClick, while each image slot uses a long
		// press to offer deletion.
		findViewById(R.id.add_image).setOnClickListener(this);
		findViewById(R.id.ll_des).setOnClickListener(this);
		findViewById(R.id.image1).setOnLongClickListener(this);
		findViewById(R.id.image2).setOnLongClickListener(this);
		findViewById(R.id.image3).setOnLongClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onDao(int id, JSONObject data) {

	}

	@Override
	public void onComplete(int id) {
		Toast.makeText(this.getApplicationContext(), "您的健康记录保存成功",
				Toast.LENGTH_LONG).show();
		// Setting RESULT_OK before finish tells the starting activity that the record was saved.
		setResult(RESULT_OK);
		finish();

	}

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {

	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onError(int id, int code, String msg) {
		// The activity stays open after an error, so the user can press save again.
		Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SELECT_LOCAL_IMAGE:// 从图库选择
			// A cancelled gallery pick returns null data, and in that case nothing is cropped.
			if (null != data) {
				mUri = data.getData();
				clippingImage(mUri);
			}
			break;
		case SELECT_LOCAL_CAMERA:// 从拍照选择
			// The photo is already at mUri, chosen when the camera was launched, so the crop is
			// fed that URI.
			clippingImage(mUri);
			break;
		// Request code 2 is the crop started by clippingImage, and its bitmap arrives in the
		// "data" extra.
		case 2:// 裁剪图片
			if (data != null) {
				selectImageId++;
				setImage(data);
			}
			break;
		// Request code 9 is the description editor started from the ll_des row; an empty "content"
		// keeps the current text.
		case 9: {
			if (data != null) {
				String tempStr = data.getStringExtra("content");
				if (!tempStr.equals("")) {
					content.setText(tempStr);
				}
			}
		}
			break;
		}
	}

	/**
	 * Saves the cropped bitmap, then checks slots 1, 2 and 3 in order and fills the first hidden
	 * one. For example, if slot 1 was deleted while slots 2 and 3 are shown, the new image goes
	 * into slot 1. If decoding fails, the path is reset and the slot stays hidden; if all three
	 * slots are visible, nothing is shown.
	 */
	private void setImage(Intent data) {
		String url = FileUtils.saveBitmapToLocal(data);
		if (image1.getVisibility() == View.GONE) {
			imagePath1 = url;
			Bitmap b = BitmapFactory.decodeFile(imagePath1);
			if (null != b) {
				image1.setImageBitmap(b);
				image1.setVisibility(View.VISIBLE);
			} else {
				imagePath1 = "";
			}
		} else if (image2.getVisibility() == View.GONE) {
			imagePath2 = url;
			Bitmap b = BitmapFactory.decodeFile(imagePath2);
			if (null != b) {
				image2.setImageBitmap(b);
				image2.setVisibility(View.VISIBLE);
			} else {
				imagePath2 = "";
			}
		} else if (image3.getVisibility() == View.GONE) {
			imagePath3 = url;
			Bitmap b = BitmapFactory.decodeFile(imagePath3);
			if (null != b) {
				image3.setImageBitmap(b);
				image3.setVisibility(View.VISIBLE);
			} else {
				imagePath3 = "";
			}
		}
	}

	private void clippingImage(Uri uri) {
		// Requests a 1:1 crop scaled to 200x200 and returned in-line (return-data), with request
		// code 2 so onActivityResult can find it.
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

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_des: {
			intent = new Intent(this, WriteDes.class);
			intent.putExtra("title", "添加描述");
			startActivityForResult(intent, 9);
		}
			break;
		case R.id.add_image:
			// Three images is the maximum, because setImage has only three slots to fill.
			if (selectImageId == 3) {
				Toast.makeText(getApplicationContext(), "最多只能添加3张照片!",
						Toast.LENGTH_SHORT).show();
			} else {
				dialog = new SelectDialog(this, true);
				dialog.showDialog();
			}
			break;
		case R.id.save:
			String desText = content.getText().toString();
			// This prompt string counts as empty, just like "".
			if (desText.equals("") || desText.equals("请输入描述内容")) {
				Toast.makeText(getApplicationContext(), "请填写内容",
						Toast.LENGTH_SHORT).show();
			} else if (imagePath1.equals("") && imagePath2.equals("")
					&& imagePath3.equals("")) {
				Toast.makeText(getApplicationContext(), "请至少选择一张图片",
						Toast.LENGTH_SHORT).show();
			} else {
				// The paths are passed in slot order, with empty strings kept in their positions.
				String[] path = new String[] { imagePath1, imagePath2,
						imagePath3 };
				HealthRecordDet det = new HealthRecordDet();
				det.setType("0");
				det.setTitle("健康记录");
				det.setContent(desText);
				// Request id 0 with this as listener, so the result arrives in onComplete or
				// onError.
				LandaviaApi.pushHrecord(det, path, 0, this);
			}
			break;
		}

	}

	@Override
	public boolean onLongClick(View v) {
		// Sets delete mode before the dialog is built, because the SelectDialog constructor adds
		// the delete item only when isDelImg is true.
		isDelImg = true;
		dialog = new SelectDialog(this, false);
		dialog.showDialog();

		switch (v.getId()) {
		case R.id.image1:
			delImageId = 1;
			break;
		case R.id.image2:
			delImageId = 2;
			break;
		case R.id.image3:
			delImageId = 3;
			break;
		}

		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * Only hides the view; the caller clears the matching path. The hidden slot is what setImage
	 * fills next.
	 */
	private void delImage(ImageView v, int position) {
		v.setVisibility(View.GONE);
	}

	private String getSavePath() {
		// Camera photos go to this folder, while cropped images are saved under
		// FileUtils.getSavePath.
		return Environment.getExternalStorageDirectory()
				.toString() + "/sununionuser/";
	}

	@SuppressLint("SimpleDateFormat")
	private String createFileName() {
		// The name is the current time to the second as 14 digits plus ".jpg".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(new Date()) + ".jpg";
	}

	/**
	 * Adapter and listener for a ChoiceListView. In camera mode it lists two items (gallery,
	 * camera); in delete mode it lists a single delete item.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private List<String> selectData = new ArrayList<String>();
		private ChoiceListView choiceListView;

		public SelectDialog(Context context, boolean isCam) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			// Writes the outer isCamera field, so the later selection and showDialog follow the
			// mode this dialog was built in.
			isCamera = isCam;
			if (isCam) {
				selectData.add("手机相册");
				selectData.add("相机拍摄");
			} else {
				if (isDelImg) {
					selectData.add("删除照片");
				}
			}
		}

		@Override
		public void onChangeSelection(int selection) {
			choiceListView.dismissDialog();
			if (isCamera) {
				switch (selection) {
				case 0:// 本地相册
				{
					Intent localImage = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					AddRecordActivity.this.startActivityForResult(
							Intent.createChooser(localImage, "选择图片"),
							SELECT_LOCAL_IMAGE);
				}
					break;
				case 1:// 拍照
				{
					Intent localCamera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					String dstFolder = getSavePath();
					File destDir = new File(dstFolder);
					// Creates the folder first so that the camera app has somewhere to write the
					// file.
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					// Stored in the outer mUri so onActivityResult can crop this file once the
					// camera returns.
					mUri = Uri.fromFile(new File(dstFolder, createFileName()));
					localCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					localCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					startActivityForResult(localCamera, SELECT_LOCAL_CAMERA);
				}
					break;
				}
			} else {// 删除判断逻辑
				if (isDelImg) {
					// Lowers the count before clearing the slot picked by the last long press,
					// which frees room for the add button.
					selectImageId--;
					switch (delImageId) {
					case 1:
						delImage(image1, 0);
						imagePath1 = "";
						break;
					case 2:
						delImage(image2, 1);
						imagePath2 = "";
						break;
					case 3:
						delImage(image3, 2);
						imagePath3 = "";
						break;
					}
				}
			}
		}

		public void showDialog() {
			if (isCamera) {
				choiceListView.showDialog("选择图片来源", 0, this, this);
			} else {
				if (isDelImg) {
					choiceListView.showDialog("你确定要删除此照片？", 0, this, this);
				} else {
					choiceListView.showDialog("选择文章类型", 0, this, this);
				}
			}
		}

		@Override
		public int getCount() {
			// Returns 2 in camera mode and 1 in delete mode.
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}

	}

}
