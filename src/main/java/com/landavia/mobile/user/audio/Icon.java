/*
 * Takes the user from choosing an image source to receiving a cropped 300 by 300 bitmap together
 * with the path of a saved JPEG copy. openLocalImage offers gallery or camera when external
 * storage is mounted, and onClick starts the matching activity. Every launch goes through the
 * listener, so nothing starts before setListener has been called. The host must forward each
 * activity result to result, which sends gallery and camera images to the crop activity and hands
 * the crop output to updateBitmap. mUri carries the camera target from onClick to result, so the
 * same instance must handle both.
 */
package com.landavia.mobile.user.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.landavia.lib.android.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * @Description: 加载头像类
 *
 */
public class Icon implements DialogInterface.OnClickListener {
    private Context mContext;
    private Uri mUri = null;
    private FileOutputStream output = null;
    private String filePath = "/sdcard/landavia/tmp.jpg";
    private onLoadLocalImageListener mListener;

    public Icon(Context mContext) {
        this.mContext = mContext;
        try {
            // Opened here on a fixed path; if that fails output stays null. The gallery fallback
            // in result() writes to it, closes it, and opens a new one when it is null.
            output = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped index in the item array built by openLocalImage: 0 is the gallery, 1
        // is the camera.
        switch (which) {
        case 0:
            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "选择图片"),
                    65280);
            break;
        case 1:
            Intent locallCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = getSaveDir();
            // The capture is written here, and result crops this URI for the camera request
            // without reading the returned intent.
            mUri = Uri.fromFile(new File(dir, createFileName()));
            locallCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            locallCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// 设置图片清晰度
            startActivityForResult(locallCamera, 65281);
            break;
        }
    }
    
    private String createFileName() {
        // Names have one-second resolution, so two saves in the same second get the same name and
        // the later one overwrites the earlier.
        return new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append(".jpg").toString();
    }

    private File getSaveDir() {
        return StorageUtils.getIndividualCacheDirectory(mContext);
    }

    public void openLocalImage() {
        // Both sources need external storage, so without it only a toast is shown.
        if (hasSDCard()) {
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("选择图片来源")
                    .setItems(new CharSequence[] { "手机相册", "相机拍摄" }, this).create();
            dialog.show();
        } else {
            Toast.makeText(mContext, "没有SD卡", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The path is returned even when writing fails, since the exception is only printed.
     */
    private String saveBitmapToLocal(Bitmap bitmap) {
        String fileName = createFileName();
        File file = new File(getSaveDir(), fileName);
        try {
            FileOutputStream out;
            file.createNewFile();
            out = new FileOutputStream(file);
            out.flush();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath(); // 返回文件路径
    }

    /**
     * 图片裁剪
     *
     * @Title: clippingImage
     * @param uri
     */
    private void clippingImage(Uri uri) {
        // Asks for a square crop scaled to 300 by 300, with the bitmap returned inline in the
        // "data" extra that getImageToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4); // 裁剪框比例
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 300); // 输出图片大小
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true); // 直接返回裁剪后的Bitmap对象
        startActivityForResult(intent, 65282);
    }

    private Parameter getImageToView(Intent data) {
        Parameter parameter = null;
        // With no extras there is no bitmap, so null is returned and result skips the update.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            String filePath = saveBitmapToLocal(photo);
            parameter = new Parameter(photo, filePath);
        }
        return parameter;
    }


    /**
     * 图片处理回调
     *
     * @Title: result
     * @param requestCode
     * @param data
     */
    public void result(int requestCode, Intent data) {
        switch (requestCode) {
        case 65280:
            if (data != null) {
                // The picker may return a content URI or, failing that, a bitmap in the extras;
                // the bitmap is first written to filePath so the crop step always receives a URI.
                mUri = data.getData();
                if (mUri != null) {
                    clippingImage(mUri);
                } else {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        mUri = Uri.parse(filePath);
                        try {
                            if (output == null) output = new FileOutputStream(filePath);
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, output);
                            output.flush();
                            output.close();
                            output = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        clippingImage(mUri);
                    }
                }
            }
            break;
        case 65281:
            // Relies on mUri still holding the target that onClick set.
            clippingImage(mUri);
            break;
        case 65282:
            if (data != null) {
                Parameter parameter = getImageToView(data);
                if (parameter != null) {
                    noticeUpdateImage(parameter);
                }
            }
            break;
        }
    }
    
    /**
     * Pairs the cropped bitmap with its saved file path so both reach updateBitmap together.
     */
    private class Parameter {
        private String filePath;
        private Bitmap bitmap;
        
        public Parameter(Bitmap bitmap, String filePath) {
            this.bitmap = bitmap;
            this.filePath = filePath;
        }
    }
    
    private void startActivityForResult(Intent localCamera, int local_camera) {
        // Without a listener, launch requests are dropped silently.
        if (mListener != null) {
            mListener.startActivityForResult(localCamera, local_camera);
        }
    }
    
    private void noticeUpdateImage(Parameter parameter) {
        if (mListener != null) {
            mListener.updateBitmap(parameter.bitmap, parameter.filePath);
        }
    }
    
    public void setListener(onLoadLocalImageListener listener) {
        this.mListener = listener;
    }
    
    /**
     *
     * @Description: 头像监听器
     *
     */
    public interface onLoadLocalImageListener{
        public void startActivityForResult(Intent localCamera, int local_camera);

        public void updateBitmap(Bitmap bitmap, String filePath);
    }

}
