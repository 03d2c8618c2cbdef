/*
 * Lets the user compose one health record and upload it with a single photo. The mClassID extra
 * from the launching intent picks the record type and which form section is shown: 0 and 1 show
 * the medicine fields, 2 to 4 the title and description fields. Taps open either text-entry or
 * option screens, whose results come back through onActivityResult, or in-place choice dialogs.
 * Either path writes into the shared healthRec and calls setValue to refresh the labels. Photos
 * are picked or taken, cropped, then saved to imagePath1, and submit checks the fields of the
 * current section before uploading.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.medicine.SelectMedicineCountOptionActivity;
import com.landavia.mobile.user.medicine.SelectMedicineMeasureOptionActivity;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.widget.Icon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 添加保健记录
 */
public class AddHealthRecordActivity extends SwipeBackActivity implements View.OnClickListener, NetworkListener,
		onBackListener, onFunctionListener, Icon.onActivityForResult {
	ToolBar bar;
	private SelectDialog dialog;
	private SelectChoice selectChoice;
	/**
	 * isCamera is overwritten by each SelectDialog constructor and read back in that dialog's
	 * callbacks; isDelImg switches the dialog to delete-confirmation mode.
	 */
	private boolean isCamera = true, isDelImg = false;
	/**
	 * Only value 1 is handled by the delete branch, which hides image1 and clears imagePath1.
	 */
	private int delImageId = 1;// 1为第一张图片
	HealthRecordDet healthRec;
	private Uri mUri = null;
	/**
	 * Request codes for the gallery and the camera; they must differ from 1 to 6, used for field
	 * entry, and from 120, used for the crop result.
	 */
	private final int SELECT_LOCAL_IMAGE = 118, SELECT_LOCAL_CAMERA = 119;
	private String imagePath1 = "";
	private TextView tv_origin, tv_category, tv_name, tv_time, tv_dose, tv_mumber, tv_title, tv_content, tv_type;
	private ImageView image1;
	private LinearLayout ll_medicine,ll_health;
	private int mClassID;
	/**
	 * Indexed by mClassID for the toolbar title, so mClassID must lie in 0 to 4; index 0 is the
	 * generic entry used when no class was passed.
	 */
	private final String[] Habit_Title_Array = { "健康记录", "电子药箱", "饮食结构", "生活习惯", "运动情况" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_health_record);
		mClassID = getIntent().getIntExtra("mClassID", 0);
		healthRec = new HealthRecordDet();
		// Class 0 has no type of its own, so the record starts as type "1", the same as the
		// medicine box, until the type dialog changes it.
		if(mClassID==0){
			healthRec.setType("1");
		}else{
			healthRec.setType(mClassID+"");
		}
		initView();
	}

	private void initView() {
		bar = (ToolBar) findViewById(R.id.head);
		bar.setTitle("添加" + Habit_Title_Array[mClassID] + "记录");
		bar.setBackListener(this);
		bar.setFunctionListener(this);
		ll_medicine = (LinearLayout) findViewById(R.id.ll_medicine);
		ll_health = (LinearLayout) findViewById(R.id.ll_health);
		image1 = (ImageView) findViewById(R.id.hphoto);
		image1.setOnClickListener(this);
		findViewById(R.id.tl_origin).setOnClickListener(this);
		findViewById(R.id.tl_category).setOnClickListener(this);
		findViewById(R.id.tl_name).setOnClickListener(this);
		findViewById(R.id.tl_time).setOnClickListener(this);
		findViewById(R.id.tl_dose).setOnClickListener(this);
		findViewById(R.id.tl_mumber).setOnClickListener(this);
		findViewById(R.id.tl_title).setOnClickListener(this);
		findViewById(R.id.tl_describe).setOnClickListener(this);
		findViewById(R.id.tl_photo).setOnClickListener(this);
		tv_origin = (TextView) findViewById(R.id.tv_origin);
		tv_category = (TextView) findViewById(R.id.tv_category);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_dose = (TextView) findViewById(R.id.tv_dose);
		tv_mumber = (TextView) findViewById(R.id.tv_mumber);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_type.setText("电子药箱");
		findViewById(R.id.tl_type).setOnClickListener(this);
		// The type row is offered only when the screen was launched without a class; with a fixed
		// class the record type cannot be changed here.
		if(mClassID==0){
			findViewById(R.id.tl_type).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.tl_type).setVisibility(View.GONE);
		}
		
		if(mClassID==0||mClassID==1){
			ll_medicine.setVisibility(View.VISIBLE);
			ll_health.setVisibility(View.GONE);
		}else{
			ll_medicine.setVisibility(View.GONE);
			ll_health.setVisibility(View.VISIBLE);
		}

	}

	private void setValue() {
		// InOut holds the index picked in the origin dialog, where 0 is domestic and 1 imported,
		// so "1" shows imported and any other value shows domestic.
		if (!TextUtils.isEmpty(healthRec.getInOut())) {
			if (healthRec.getInOut().equals("1")) {
				tv_origin.setText("进口药品");
			} else {
				tv_origin.setText("国产药品");
			}
		}
		// DrugType likewise holds the category index, 0 injection and 1 oral, so "1" shows oral.
		if (!TextUtils.isEmpty(healthRec.getDrugType())) {
			if (healthRec.getDrugType().equals("1")) {
				tv_category.setText("口服");
			} else {
				tv_category.setText("针剂");
			}
		}

		tv_name.setText(healthRec.getDrugName());
		tv_time.setText(healthRec.getUse_time());
		tv_dose.setText(healthRec.getDosage());
		tv_mumber.setText(healthRec.getDrug_use_num());
		tv_title.setText(healthRec.getTitle());
		tv_content.setText(healthRec.getContent());
	}

	@Override
	public void onToolbarFunctionClick() {
		submit();
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		// The intent defaults to the free-text screen WriteDes, and the dose and count rows swap
		// in their own screens. Each request code matches a case in onActivityResult that reads
		// the "content" extra.
		Intent intent = new Intent();
		intent.setClass(this, WriteDes.class);
		switch (v.getId()) {
		case R.id.tl_title:
			intent.putExtra("title", "填写标题");
			startActivityForResult(intent, 5);
			break;
		case R.id.tl_describe:
			intent.putExtra("title", "添加描述");
			startActivityForResult(intent, 6);
			break;
		case R.id.tl_photo:
			dialog = new SelectDialog(this, true);
			dialog.showDialog();
			break;
		case R.id.tl_type:
			selectChoice = new SelectChoice(0);
			selectChoice.showDialog();
			break;

		case R.id.tl_origin:
			selectChoice = new SelectChoice(1);
			selectChoice.showDialog();
			break;
		case R.id.tl_category:
			selectChoice = new SelectChoice(2);
			selectChoice.showDialog();
			break;
		case R.id.tl_name:
			intent.putExtra("title", "填写药品名称");
			startActivityForResult(intent, 1);
			break;
		case R.id.tl_time:
			selectChoice = new SelectChoice(3);
			selectChoice.showDialog();
			break;

		case R.id.tl_dose:
			intent.setClass(this, SelectMedicineMeasureOptionActivity.class);
			startActivityForResult(intent, 3);
			break;
		case R.id.tl_mumber:
			intent.setClass(this, SelectMedicineCountOptionActivity.class);
			startActivityForResult(intent, 4);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		// Each field case stores the returned "content" only when a data intent came back, then
		// refreshes every label through setValue.
		switch (requestCode) {
		case 1:
			if (arg2 != null) {
				healthRec.setDrugName(arg2.getStringExtra("content"));
				setValue();
			}
			break;
		case 2:
			if (arg2 != null) {
				healthRec.setUse_time(arg2.getStringExtra("content"));
				setValue();
			}
			break;
		case 3:
			if (arg2 != null) {
				healthRec.setDosage(arg2.getStringExtra("content"));
				setValue();
			}
			break;
		case 4:
			if (arg2 != null) {
				healthRec.setDrug_use_num(arg2.getStringExtra("content"));
				setValue();
			}
			break;
		case 5:
			if (arg2 != null) {
				healthRec.setTitle(arg2.getStringExtra("content"));
				setValue();
			}
			break;
		case 6:
			if (arg2 != null) {
				healthRec.setContent(arg2.getStringExtra("content"));
				setValue();
			}
			break;
		case SELECT_LOCAL_IMAGE:// 相册
			if (arg2 != null) {
				mUri = arg2.getData();
				clippingImage(mUri);
			}
			break;
		case SELECT_LOCAL_CAMERA:// 相机
			// There is no data check here because the camera wrote to the file whose Uri was
			// stored in mUri before launch, so that Uri is cropped.
			clippingImage(mUri);
			break;
		// 120 is the crop screen started by clippingImage.
		case 120:
			if (arg2 != null) {
				setImage(arg2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The saved file is decoded as a check; if it cannot be read the path is cleared, so submit
	 * keeps asking for a picture.
	 */
	private void setImage(Intent arg2) {
		imagePath1 = FileUtils.saveBitmapToLocal(arg2);
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath1);
		if (bitmap != null) {
			image1.setImageBitmap(bitmap);
		} else {
			imagePath1 = "";
		}
	}

	private void clippingImage(final Uri uri) {
		// Requests a square 200 by 200 crop with return-data set, and the result is handled under
		// request code 120.
		Intent clipping = new Intent("com.android.camera.action.CROP");
		clipping.setDataAndType(uri, "image/*");
		clipping.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例 显示裁剪的范围
		clipping.putExtra("aspectX", 1);
		clipping.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		clipping.putExtra("outputX", 200);
		clipping.putExtra("outputY", 200);
		clipping.putExtra("scale", true);
		clipping.putExtra("return-data", true);
		startActivityForResult(clipping, 120);
	}

	/**
	 * 删除图片
	 * 
	 * @param v
	 */
	private void delImage(ImageView v, int position) {
		v.setVisibility(View.GONE);
	}

	/**
	 * 图片本地缓存路径
	 */
	private String getSavePath() {
		// Camera photos go under this folder on external storage; the camera branch creates it
		// when it is missing.
		return Environment.getExternalStorageDirectory().toString() + "/sununionuser/";
	}

	/**
	 * 设置照片缓存名称
	 */
	@SuppressLint("SimpleDateFormat")
	private String createFileName() {

		// Names have one-second resolution, 14 digits plus ".jpg", so two shots taken in the same
		// second map to the same file.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		return format.format(date) + ".jpg";
	}

	/**
	 * 提交
	 */
	private void submit() {
		// Checks stop at the first empty field and show its message. Classes 0 and 1 need all six
		// medicine fields, the others a title and a description; mClassID may have been changed by
		// the type dialog.
		if (mClassID == 0 || mClassID == 1) {
			if (TextUtils.isEmpty(healthRec.getInOut())) {
				showToast("请选择产地!");
				return;
			}
			if (TextUtils.isEmpty(healthRec.getDrugType())) {
				showToast("请选择药品类别!");
				return;
			}
			if (TextUtils.isEmpty(healthRec.getDrugName())) {
				showToast("请输入药品名称!");
				return;
			}
			if (TextUtils.isEmpty(healthRec.getUse_time())) {
				showToast("请选择用药时间!");
				return;
			}
			if (TextUtils.isEmpty(healthRec.getDosage())) {
				showToast("请选择用药药量!");
				return;
			}
			if (TextUtils.isEmpty(healthRec.getDrug_use_num())) {
				showToast("请选择用药次数!");
				return;
			}
		} else {
			if (TextUtils.isEmpty(healthRec.getTitle())) {
				showToast("请输入标题!");
				return;
			}

			if (TextUtils.isEmpty(healthRec.getContent())) {
				showToast("请输入描述!");
				return;
			}
		}

		// A photo is mandatory. Dialog 15 stays up until onError or onComplete removes it, and
		// request id 0 is the id those callbacks receive.
		if (!TextUtils.isEmpty(imagePath1)) {
			showDialog(15);
			LandaviaApi.pushHrecord(healthRec, new String[]{imagePath1}, 0, this);
		} else {
			showToast("请上传图片!");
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
		// RESULT_OK tells the caller a record was added before this screen closes.
		setResult(RESULT_OK);
		finish();
	}
	
	private void showToast(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Serves as both the adapter and the listener for its ChoiceListView; the option list is built
	 * once in the constructor from the isCam flag and isDelImg.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		private List<String> selectData = new ArrayList<String>();
		private ChoiceListView choiceListView;

		/**
		 * 照相选择对话框
		 */
		public SelectDialog(Context context, boolean isCam) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			// This writes the outer field, so the callbacks follow the mode of the most recently
			// built dialog.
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
				// Selection indexes follow the list order: 0 opens the gallery, 1 the camera.
				switch (selection) {
				case 0:
					Intent localImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(Intent.createChooser(localImage, "选择图片"), SELECT_LOCAL_IMAGE);
					break;
				case 1:
					Intent localCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String savePath = getSavePath();
					File saveFile = new File(savePath);
					if (!saveFile.exists()) {
						saveFile.mkdirs();
					}
					// mUri must be set before the camera starts, because the camera result carries
					// no data and onActivityResult crops this Uri.
					mUri = Uri.fromFile(new File(savePath, createFileName()));
					// 下面这句指定调用相机拍照后的照片存储的路径
					localCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					localCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					startActivityForResult(localCamera, SELECT_LOCAL_CAMERA);
					break;
				}
			} else {
				if (isDelImg) {
					switch (delImageId) {
					case 1:
						delImage(image1, 0);
						imagePath1 = "";
						break;
					}
				}
			}
		}

		/**
		 * Titles follow the same flags as the constructor; with neither flag set the list is
		 * empty.
		 */
		public void showDialog() {

			if (isCamera) {// 选择图片来源
				choiceListView.showDialog("选择图片来源", 0, this, this);
			} else {
				if (isDelImg) {// 删除照片确认
					choiceListView.showDialog("你确定要删除此照片？", 0, this, this);
				} else {
					choiceListView.showDialog("选择文章类型", 0, this, this);
				}
			}
		}

		@Override
		public int getCount() {
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}
	}

	private class SelectChoice implements ChoiceAdapter, onChoiceSelectListener {
		/**
		 * Type 4 gets no options in the constructor, so a dialog of that type lists nothing.
		 */
		int type = 1;// 0 记录类型 1 是否进口 2 针剂口服 3 用药时间 4 用药数量

		/**
		 * 选择对话框
		 */
		public SelectChoice(int type) {
			this.type = type;
			switch (type) {
			case 0:
				optionList.add("电子药箱");
				optionList.add("饮食结构");
				optionList.add("生活习惯");
				optionList.add("运动情况");
				break;
			case 1:
				optionList.add("国产");
				optionList.add("进口");
				break;
			case 2:
				optionList.add("针剂");
				optionList.add("口服");
				break;
			case 3:
				optionList.add("餐前");
				optionList.add("餐后");
				break;
			default:
				break;
			}

			choiceListView = new ChoiceListView(AddHealthRecordActivity.this);
		}

		/**
		 * Field initializers run before the constructor body even though this declaration comes
		 * later, so the list already exists when the constructor fills it.
		 */
		private List<String> optionList = new ArrayList<String>();
		private ChoiceListView choiceListView;

		@Override
		public int getCount() {
			return optionList.size();
		}

		@Override
		public String getItem(int position) {
			return optionList.get(position);
		}

		@Override
		public void onChangeSelection(int selection) {
			choiceListView.dismissDialog();
			switch (type) {
			case 0:
				// Type choices map to classes by position plus one. For example, choosing 生活习惯 at
				// index 2 sets type "3" and mClassID 3, which shows the title and description
				// section and makes submit check those fields.
				tv_type.setText(optionList.get(selection));
				if (tv_type.getText().toString().equals("电子药箱")) {
					ll_medicine.setVisibility(View.VISIBLE);
					ll_health.setVisibility(View.GONE);
				} else {
					ll_medicine.setVisibility(View.GONE);
					ll_health.setVisibility(View.VISIBLE);
				}
				healthRec.setType((selection + 1) + "");
				mClassID = selection+1;
				break;
			case 1:
				// The stored value is the list index, which setValue turns back into a label.
				healthRec.setInOut(selection + "");
				break;
			case 2:
				healthRec.setDrugType(selection + "");
				break;
			case 3:
				// Time stores the label itself, 餐前 or 餐后, rather than an index.
				healthRec.setUse_time(getItem(selection));
				break;
			case 4:
				healthRec.setDrug_use_num(getItem(selection));
				break;
			default:
				break;
			}
			setValue();
		}

		public void showDialog() {
			// Whatever the choice type, the preselected index comes from the current tv_type text,
			// as getTypeInt() minus one.
			choiceListView.showDialog("类型选择", getTypeInt() - 1, this, this);
		}

		/**
		 * Maps the current type label to 1 to 4 in the order of the type list, and any other text
		 * gives 1. For 饮食结构 it returns 2, so the dialog opens with index 1 selected.
		 */
		public Integer getTypeInt() {
			return tv_type.getText().toString().equals("电子药箱") ? 1 : tv_type.getText().toString().equals("饮食结构") ? 2 : tv_type.getText().toString()
					.equals("生活习惯") ? 3 : tv_type.getText().toString().equals("运动情况") ? 4 : 1;
		}
	}
}
