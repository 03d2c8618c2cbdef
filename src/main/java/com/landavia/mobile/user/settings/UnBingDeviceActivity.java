/*
 * Shows a bound device's name, number and picture, and lets the user unbind it, show its number as
 * a QR code and share it. Requests go through LandaviaApi with this activity as the listener. For
 * each request id, onDao parses the JSON response and onComplete moves on to the next step. Dialog
 * ids go through showDialog and onCreateDialog, and every dialog button routes back to onClick.
 * Unbinding sends operateDevice, then refreshes the user info, then closes the screen.
 */
package com.landavia.mobile.user.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.info.Share;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.ProductModel;
import com.landavia.mobile.user.models.ShareMsgModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UnBingDeviceActivity extends SwipeBackActivity implements
		View.OnClickListener, ImageLoaderListener, NetworkListener,onBackListener,onFunctionListener{

	/**
	 * There are two separate id spaces whose values overlap. Request ids (1, 2, 3, 7) go to
	 * LandaviaApi and come back in onDao, onComplete and onError. Dialog ids (1, 2, 3) go to
	 * showDialog and onCreateDialog. QR_WIDTH and QR_HEIGHT set the size of the generated code in
	 * pixels.
	 */
	private final int NETWORK_BINDING = 3, NETWORK_PRODUCT = 2,NETWORK_USERINFO = 1,QR_WIDTH = 500,QR_HEIGHT = 500, UnBingDevice = 1,VRCore = 2,FHshare = 3,NETWORK_UPDATE_IMAGE = 7;
	private TextView mTextViewProductName, mTextViewProductNo;
	private ImageView mProductImage;
	private String mImageURL = "";
	private List<ProductModel> mProductList = null;
	/**
	 * Read from the launching intent's extras in onCreate. deviceNumber keys the share request and
	 * the unbind request, and it becomes the QR text through the number label.
	 */
	private String deviceNumber,deviceName,deviceImageUrl;
	private String deviceString = "landaviaCoreII";
	/**
	 * Set in onDao for request 5411 and handed to share; onComplete for 5411 reads its image URL.
	 */
	private ShareMsgModel shareModel;
	private Share share;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unbing_device_layout);
		ToolBar toolbar = (ToolBar) findViewById(R.id.toolbar);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);
		
		mTextViewProductName = (TextView) findViewById(R.id.product_name);

		mTextViewProductNo = (TextView) findViewById(R.id.product_sb);

		mProductImage = (ImageView) findViewById(R.id.product_image);
		
		this.findViewById(R.id.product_er).setOnClickListener(this);
		// Must be built before initData and before any callback, since onNewIntent, onDao,
		// onClick's default branch and the FHshare dialog all call into share.
		share = new Share(this);
		share.init(savedInstanceState);
		deviceNumber = getIntent().getStringExtra("deviceNumber");
		deviceName = getIntent().getStringExtra("deviceName");
		deviceImageUrl = getIntent().getStringExtra("deviceImageUrl");
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Shows dialog 15 and requests share data for the device under id 5411. Dialog 15 is removed
	 * once the share image download finishes, or in onError.
	 */
	private void initData() {
		
		mTextViewProductNo.setText(deviceNumber);
		showDialog(15);
		LandaviaApi.getQCode(deviceNumber,5411,this);
		setProductImage(mProductList);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
         
	
		 share.onNewIntent(intent);

	}


	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.function:
			break;
		// Sends operation "2" under NETWORK_BINDING, and onComplete then chains a user-info
		// refresh before closing. With no break, execution continues into the cancel case, which
		// removes the confirmation dialog.
		case R.id.confirm:
		 
					setResult(RESULT_OK);
					showDialog(15);
					LandaviaApi.operateDevice(User.getId(), "2", deviceNumber,NETWORK_BINDING, this);
			
		case R.id.cancel:
			removeDialog(UnBingDevice);
			break;
		
		case R.id.product_er:
			// initClick must run first, because showDialog builds the VRCore dialog through
			// onCreateDialog, and that assigns the codeImg used below.
			initClick();
            String code = mTextViewProductNo.getText().toString().trim();
            Bitmap bitmap = null;
            // An empty number skips encoding, so bitmap stays null and nothing is saved or shown.
            if(code != null && !"".equals(code)){
                try {
					bitmap = CreateTwoDCode(code);
				} catch (WriterException e) {
					e.printStackTrace();
				}
            }
            if (bitmap != null) {
            	// The code is written to external storage every time this dialog is opened, before
            	// it is displayed.
            	saveBitmapToLocal(bitmap);
            	codeImg.setImageBitmap(bitmap);
            }
			break;
		case R.id.vrcode_cancel:
			removeDialog(VRCore);
	        break;
		case R.id.preserve:
			// Swaps the QR dialog for the share dialog. removeDialog discards VRCore, so the next
			// open rebuilds it and reassigns codeImg.
			removeDialog(VRCore);
			showDialog(FHshare);
			break;
		case R.id.cancel_fx:
			removeDialog(FHshare);
			break;
		
		default:
			// Any other id, such as a button inside the share dialog, is handled by share, and
			// then the share dialog is dismissed.
			share.onClick(v);	
			removeDialog(FHshare);

			break;
		}
	}

	@Override
	public void onComplete(int id) {
		// onDao has already stored the data for each id, so this method only advances the flow.
		// Binding leads to a user-info fetch, and completing the user-info fetch closes the
		// screen.
		if (NETWORK_BINDING == id) {
			
			LandaviaApi.getUserInfo(User.getId(), NETWORK_USERINFO, this);
		} else if (NETWORK_PRODUCT == id) {
			removeDialog(15);
		} else if(NETWORK_USERINFO == id){
			removeDialog(15);
			UserApplication.getInstance().finishActivity(this);

		} else if(5411 == id){
			// Downloads the share image under task 5411 with no target view. The listener then
			// removes dialog 15 and gives the file path to share.
			setBiemapNew(5411, shareModel.getImg(), null);
		}
	}

	private void setProductImage(List<ProductModel> productList) {
		// The name and picture come from the intent extras; the picture is downloaded under task
		// 5413 into mProductImage.
		setBiemapNew(5413,deviceImageUrl,mProductImage);
		mTextViewProductName.setText(deviceName);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		if (NETWORK_USERINFO == id) {
			User.setInfo(JsonToModel.getUserInfo(data));
		} else if(NETWORK_PRODUCT == id){
			mProductList = JsonToModel.getProductInfoList(data);
		} else if(5411 == id){
			shareModel = JsonToModel.getShareQModel(data);
			share.setShareModel(shareModel);
		}
	}

	
	
	/**
	 * Holds the most recent device picture decoded from a downloaded file.
	 */
	private Bitmap deviceImg;
	// Task 5411 loads the share image, task 5413 loads the device picture into imgview
	private void setBiemapNew(int index_code,String imageUrl,final ImageView imgview){
		// The download result arrives as a local file path, which the listener routes by task id.
		NetworkHttp.getFileFromNetwork(this, index_code, 1, imageUrl,true,new FileLoaderListener() {
			
			@Override
			public void onFileLoadComplete(int taskId, String storagePath) {
				switch (taskId) {
				case 5411:
					removeDialog(15);
					share.setImgFromPath(storagePath);
					break;
				case 5413:
					deviceImg = BitmapFactory.decodeFile(storagePath);
					imgview.setImageBitmap(deviceImg);
					break;
				default:
					break;
				}
			}
		});
	}
	


	@Override
	@SuppressLint("NewApi")
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		// A null bitmap falls back to the default product drawable.
		if (imageBitmap == null) {
			mProductImage.setImageResource(R.drawable.icon_prodefause);
		} else {
			mProductImage.setImageBitmap(imageBitmap);
		}
	}



	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);		
	}
	

	@Override
	public void onToolbarFunctionClick() {
		showDialog(UnBingDevice);
	
	}
	
	private ImageView codeImg;

	private void initClick(){
		showDialog(VRCore);	
	}
	
	
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this the first time an id is shown, or again after removeDialog;
		// otherwise the dialog is reused. Ids not handled here go to the superclass.
		Dialog d = null;
		switch (id) {
		case UnBingDevice:
			d = new Dialog(this,R.style.QuitDialogStyles);
			d.setContentView(R.layout.true_or_false_dialog);
			((TextView) d.findViewById(R.id.dialog_context))
			.setText(R.string.is_binding);
			d.findViewById(R.id.confirm).setOnClickListener(this);
			d.findViewById(R.id.cancel).setOnClickListener(this);
			break;
		case VRCore:
			d = new Dialog(this, R.style.dialog_no_title);
			d.setContentView(R.layout.true_or_false_scan);
			// Anchors the QR dialog to the bottom edge, and the lines below stretch it to the full
			// screen width.
			d.getWindow().setGravity(Gravity.BOTTOM);
			Window dialogWindow = d.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dialogWindow.setAttributes(lp);
			codeImg = (ImageView) d.findViewById(R.id.dialog_show);
			d.findViewById(R.id.preserve).setOnClickListener(this);
			d.findViewById(R.id.vrcode_cancel).setOnClickListener(this);
		    break;
		case FHshare:
			d = share.createDialog(this);
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}
	


    // Encodes the text as a black QR code bitmap
    public Bitmap CreateTwoDCode(String str) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels start at 0, which is fully transparent, and only set modules are painted opaque
        // black. For example, with width 500 the module at x=3, y=2 lands at index 2*500+3 = 1003.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }

            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;

    }
    
    // Saves the bitmap as a timestamped PNG and returns its path
    private String saveBitmapToLocal(Bitmap bitmap) {
        // The directory path ends with a slash, so adding the file name below gives a full path.
        // Missing directories are created first.
        String strImgPath = getSavePath();
        String fileName = createFileName();
        File out = new File(strImgPath);

        if (!out.exists()) {
            out.mkdirs();
        }

        out = new File(strImgPath, fileName);
        try {
            // If a file with the same name already exists from the same second, createNewFile
            // leaves it in place and the stream overwrites it.
            out.createNewFile();
            FileOutputStream outStream = new FileOutputStream(out);
            outStream.flush();
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (IOException e) {
            // On an I/O failure the error is only printed, and the path is still returned.
            e.printStackTrace();
        }
        strImgPath = strImgPath + fileName;
        return strImgPath;
    }

    private String getSavePath() {
        String strDir = Environment.getExternalStorageDirectory().toString()
                + "/media/";
        return strDir;
    }

    private String createFileName() {
        // File names have one-second resolution: 14 digits followed by ".png".
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String strTime = dateFormat.format(new Date());
        return strTime + ".png";
    }

	@Override
	public void onError(int id, int code, String msg) {
	    // Any failed request clears dialog 15 and shows the returned message in a toast.
	    removeDialog(15);
	    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
}
