/*
 * The camera and the preview surface come up independently: onResume opens the camera and
 * surfaceCreated stores the holder, and whichever of the two arrives second starts the preview
 * through startPreview. Each preview frame reaches onPreviewFrame, which tries to decode it.
 * onPause detaches the callback and releases the camera, so a fresh camera is opened on every
 * resume.
 */
package com.landavia.mobile.user.ZXing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.IOException;

/**
 * 扫描二维码: shows the camera preview and decodes each frame until one holds a code, which goes
 * back as the "deviceSN" extra with RESULT_OK; leaving by back gives RESULT_CANCELED.
 */
public class CaptureDviceActivity extends SwipeBackActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, onBackListener {
	/**
	 * One reader serves all frames; decodeWithState reuses the reader's set-up state instead of
	 * rebuilding it for each frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_dvice);
		((ToolBar) findViewById(R.id.head)).setBackListener(this);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		// The frame callback is removed before the camera is stopped and released, so no frame
		// arrives for a released camera. Nulling the field stops startPreview from using the
		// camera until the next onResume.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	private void startPreview() {
		// Runs only once both the camera and the surface exist; the first of onResume and
		// surfaceCreated returns here, and the second starts the preview.
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			// With no surface to draw on, the preview cannot start, so the screen is closed.
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so a later startPreview does not bind to a destroyed surface.
		this.holder = null;
	}

	/** A preview frame in the camera's default NV21 form: its first width*height bytes are the luminance. */
	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		// The frame size is read from the camera on every frame because the byte array carries no
		// dimensions. The luminance source then covers the whole frame, from (0,0) to width by
		// height, without mirroring.
		Camera.Size size = c.getParameters().getPreviewSize();
		try {
			String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("deviceSN", text));
			// setResult comes first so the result goes back when the activity finishes.
			UserApplication.getInstance().finishActivity(this);
		} catch (NotFoundException e) {
			// no code in this frame: the next one is tried
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}
}
