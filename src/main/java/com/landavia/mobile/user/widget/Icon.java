/*
 * Shows a user's avatar and, in edit mode, lets the user replace it by picking from the gallery or
 * taking a photo, then cropping and uploading the result. Clicking the photo opens a two-choice
 * list, and the chosen intent goes out through the host's onActivityForResult. The host must pass
 * each returned request code and intent back into result, which chains gallery or camera output
 * into a square crop. The cropped bitmap is shown, saved as a JPEG on external storage and
 * uploaded. A completed upload starts a fresh download of the avatar, which replaces the shown
 * image. mUri carries the picked or captured file between these steps.
 */
package com.landavia.mobile.user.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.webview.VipUserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class Icon implements OnClickListener, ImageLoaderListener, NetworkListener, Observer {

    /**
     * Implemented by the host so this helper can start activities for a result; the results must
     * then be handed back through result.
     */
    public interface onActivityForResult {

        void startActivityForResult(Intent intent, int code);
    }

    /**
     * Codes 6 and 7 tag the download and upload calls; 0 to 2 are activity request codes handled
     * in result.
     */
    private final int NETWORK_DOENLOAD_IMAGE = 6;
    private final int NETWORK_UPDATE_IMAGE = 7;
    private final int SELECT_LOCAL_IMAGE = 0;
    private final int SELECT_LOCAL_CAMERA = 1;
    private final int CLIPPING_IMAGE = 2;
    /**
     * Holds the gallery URI or the camera output file between starting an activity and handling
     * its result; the camera branch of result crops this URI and ignores the returned intent.
     */
    private Uri mUri = null;

    private Context mContext;
    private SubUserModel mCurrentUser;
    private ImageView mPhoto;
    private onActivityForResult mListener;
    private SelectDialog selectDialog;

    public Icon(Context context, View mView, boolean isEdit) {
        this.mContext = context;
        this.mPhoto = (ImageView) mView.findViewById(R.id.user_photo);
        // In edit mode a click opens the source list; otherwise it opens the VIP user page, and
        // the cast there requires the context to be an Activity.
        if (isEdit) {
            mPhoto.setOnClickListener(this);
        } else {
            mPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, VipUserActivity.class);
                    UserApplication.getInstance().startActivity((Activity) mContext, intent);
            	}
            });
        }
        // Starts with the logged-in user; setCurrentUser can swap in another sub-user, whose ID
        // and avatar URL are then used for upload and download.
        this.mCurrentUser = User.getCurrentUser();
        this.selectDialog = new SelectDialog(context);
    }

    private String createFileName() {
        // Names files by the current time to the second, so two saves in the same second get the
        // same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date()) + ".jpg";
    }

    private String getSavePath() {
        return Environment.getExternalStorageDirectory().toString() + "/media/";
    }

    private void createDialog(Context context) {
        // Opens the picker only when external storage is mounted, since both the camera file and
        // the saved crop go there.
        if (hasSDCard()) {
            selectDialog.showDialog();
        } else {
            Toast.makeText(context, R.string.nosdcard, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示dialog 时 触发事件
     *
     * @param mListener
     */
    public void setOnShowListener(DialogInterface.OnShowListener mListener) {
        if (selectDialog != null)
            selectDialog.setOnShowListener(mListener);
    }

    /**
     * dismiss Dialog时 触发事件
     *
     * @param mListener
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener mListener) {
        if (selectDialog != null)
            selectDialog.setOnDismissListener(mListener);
    }

    private boolean hasSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private String saveBitmapToLocal(Bitmap bitmap) {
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
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            // An IOException is only printed, and the path is still returned.
            e.printStackTrace();
        }
        return strImgPath + fileName;
    }

    private void clippingImage(Uri uri) {
        // Asks the crop activity for a 1:1 square scaled to 200 by 200 pixels, returned inline in
        // the "data" extra.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CLIPPING_IMAGE);
    }

    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The cropped bitmap is shown at once, then written to disk and uploaded from that
            // path; completion arrives as onComplete with code 7.
            Bitmap photo = extras.getParcelable("data");
            setPhoto(photo);
            String path = saveBitmapToLocal(photo);
            LandaviaApi.updateAvatar(User.getId(), mCurrentUser.getSubUserID(), User.getToken(), path, NETWORK_UPDATE_IMAGE, this);
        }
    }

    private void setPhoto(Bitmap photo) {
        mPhoto.setImageBitmap(BitmapUtils.toRoundCorner(photo, 1000));
    }

    /**
     * code is the request code the host received: gallery results feed their URI into the crop,
     * camera results crop the file at mUri, and crop results are shown and uploaded. A null intent
     * for gallery or crop does nothing.
     */
    public void result(int code, Intent data) {
        switch (code) {
            case SELECT_LOCAL_IMAGE:
                if (data != null) {
                    mUri = data.getData();
                    clippingImage(mUri);
                }
                break;
            case SELECT_LOCAL_CAMERA:
                // mUri was set when the camera intent was built, so the same instance must handle
                // the result.
                clippingImage(mUri);
                break;
            case CLIPPING_IMAGE:
                if (data != null) {
                    getImageToView(data);
                }
                break;
        }
    }

    @Override
    public void onError(int code, int id, String message) {

    }

    @Override
    public void onDao(int code, JSONObject jsonObject) {

    }

    @Override
    public void onComplete(int code) {
        // Acts only on a finished upload, by downloading the avatar again from the current user's
        // avatar URL.
        switch (code) {
            case NETWORK_UPDATE_IMAGE:
                getPhotoFromNetwork();
                break;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // On any notification from an observed object, shows the default avatar, waits one second
        // on the calling thread, then reloads from the network.
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_default_user);
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap photo = bd.getBitmap();
        setPhoto(photo);
        SystemClock.sleep(1000);
        getPhotoFromNetwork();
    }

    private void getPhotoFromNetwork() {
        // Without a current user no download starts, and the shown image stays as it is.
        if (mCurrentUser != null) {
            NetworkHttp.getBitmapFromNetwork(NETWORK_DOENLOAD_IMAGE, mCurrentUser.getSubUserAvatar(), this);
        }
    }

    @Override
    public void onImageLoadComplete(int id, Bitmap photo, String url) {
        setPhoto(photo);
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
        }
        System.gc();
    }

    @Override
    public void onClick(View v) {
        // Both the photo view and a view with id hphoto open the same list when this is their
        // click listener.
        switch (v.getId()) {
            case R.id.hphoto:
                createDialog(mContext);
                break;
            case R.id.user_photo:
                createDialog(mContext);
                break;
        }
    }

    /**
     * Serves the two source choices as list items and turns a selection into an intent: position 0
     * is the gallery, 1 the camera.
     */
    private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {

        private ChoiceListView choiceListView;
        private List<String> selectData = new ArrayList<String>();

        public SelectDialog(Context mContext) {
            selectData.add("手机相册");
            selectData.add("相机拍摄");
            this.choiceListView = new ChoiceListView(mContext);
            this.choiceListView.setDisplayOKImageEnable(false);
        }

        public void setOnShowListener(DialogInterface.OnShowListener mListener) {
            if (choiceListView != null) {
                choiceListView.setOnShowListener(mListener);
            }
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener mListener) {
            if (choiceListView != null) {
                choiceListView.setOnDismissListener(mListener);
            }
        }

        @Override
        public void onChangeSelection(int select) {
            // The list is closed first, whichever option was chosen.
            choiceListView.dismissDialog();
            Intent intent;
            switch (select) {
                case 0:
                    intent = new Intent(Intent.ACTION_PICK, Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_LOCAL_IMAGE);
                    break;

                case 1:
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String savePath = getSavePath();
                    File out = new File(savePath);
                    if (!out.exists()) {
                        out.mkdirs();
                    }
                    // The camera writes to a new timestamped file under the media folder, and its
                    // URI is kept in mUri for the crop step.
                    mUri = Uri.fromFile(new File(savePath, createFileName()));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, SELECT_LOCAL_CAMERA);
                    break;

                default:
                    break;
            }
        }

        public void showDialog() {
            // This object is both the list's data source and its selection listener.
            choiceListView.showDialog("选择图片来源", 0, this, this);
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

    /**
     * If the host has not set a listener, the intent is dropped and nothing starts, so setListener
     * must be called before the list is used.
     */
    private void startActivityForResult(Intent intent, int code) {
        if (mListener != null) {
            mListener.startActivityForResult(intent, code);
        }
    }

    public void setCurrentUser(SubUserModel currentUser) {
        this.mCurrentUser = currentUser;
    }

    public void setListener(onActivityForResult mListener) {
        this.mListener = mListener;
    }
}
