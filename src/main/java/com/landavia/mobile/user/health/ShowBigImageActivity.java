/*
 * Shows one image full screen. A bitmap passed in the launching intent under "btmap" is displayed
 * at once. If a non-empty "url" extra is present, the image is also fetched over the network and
 * replaces the first one when it arrives. Tapping the image closes the screen.
 */
package com.landavia.mobile.user.health;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.login.UserApplication;

public class ShowBigImageActivity extends Activity {
	private ImageView iv_big;
	private String imageUrl;
	private Bitmap bt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		iv_big = (ImageView) findViewById(R.id.iv_big);
		imageUrl = getIntent().getStringExtra("url");
		bt = getIntent().getExtras().getParcelable("btmap");
		if (bt != null) {
			iv_big.setImageBitmap(bt);
		}
		// The literal's equals accepts null, so both a null and an empty url skip the download.
		if(!"".equals(imageUrl) && imageUrl != null){
			NetworkHttp.getBitmapFromNetwork(0, UserApplication.getInstance().saveBigImg(), imageUrl,
					new ImageLoaderListener() {
						
						@Override
						public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
							// The callback only writes into the view that onCreate assigned before
							// starting the request.
							if(iv_big != null){
								iv_big.setImageBitmap(imageBitmap);
							}
						}
					});
		}
		iv_big.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ShowBigImageActivity.this.finish();
			}
		});
	}

}
