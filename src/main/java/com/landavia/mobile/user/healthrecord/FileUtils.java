package com.landavia.mobile.user.healthrecord;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
	/**
	 * Takes the cropped bitmap from the "data" extra and writes it as a JPEG at quality 100, with
	 * a timestamp name, under getSavePath(). Without that bitmap the file stays empty. An
	 * IOException is only printed, and the path is returned anyway. The caller treats an
	 * undecodable file as an empty slot.
	 */
	public static String saveBitmapToLocal(Intent data) {

		Bundle extras = data.getExtras();
		Bitmap bm = null;
		if (extras != null) {
			bm = extras.getParcelable("data");
		}
		String strImgPath = getSavePath();
		String strPicName = createFileName();

		File destDir = new File(strImgPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File f = new File(strImgPath, strPicName);
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			fOut.flush();
			if (bm != null)
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// getSavePath ends in "/", so plain concatenation gives the full file path.
		return strImgPath + strPicName;
	}

	public static String getSavePath() {
		return Environment.getExternalStorageDirectory()
				.toString() + "/famedoctor/";
	}

	@SuppressLint("SimpleDateFormat")
	private static String createFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date()) + ".jpg";
	}
}
