/*
 * Shows an image full screen with no title bar. It first shows the bitmap passed in the intent,
 * then fetches the image named by the "url" extra and puts it in place once it loads. A tap on the
 * image closes the activity.
 */
package com.landavia.mobile.user.health;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.mobile.user.R;

public class BigImageShowActivity extends Activity {
	private ImageView bigImgView;
	private Bitmap bitmap;
	private String bigUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//隐藏页面的上方状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//隐藏页面的上方标题栏
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window settings are made before setContentView, because requestWindowFeature only
		// works before content is added.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_image_show);
		bigImgView=(ImageView)findViewById(R.id.big_img_view);
		Intent intent=getIntent();
		if(intent!=null){
		// The passed bitmap serves as a placeholder until the download finishes; if it is absent,
		// the view stays empty until then.
		bitmap=intent.getParcelableExtra("bitmap");
		bigUrl = getIntent().getStringExtra("url");
			bigImgView.setImageBitmap(bitmap);
		}
		NetworkHttp.getBitmapFromNetwork(8, "user/images/small", bigUrl, new ImageLoaderListener() {
					@Override
					public void onImageLoadComplete(int api, Bitmap imageBitmap, String imageUrl) {
							bigImgView.setImageBitmap(imageBitmap);
					}
				});
		bigImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
