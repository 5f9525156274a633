/*
 * Camera screen that scans QR codes. The camera is opened in onResume and released in onPause, and
 * the preview starts once the surface exists. Each preview frame goes to a QRCodeReader until one
 * decodes; its text is returned to the caller and the activity finishes.
 */
package cn.fenvibex.yuntoken.app.view;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

import java.io.IOException;

/**
 * 扫描二维码：打开后置摄像头预览，逐帧识别，识别到的内容以 "result" 返回
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Null between onPause and the next onResume; surfaceCreated checks for this.
	 */
	Camera camera;
	private SurfaceHolder holder;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() opens the first back-facing camera; its preview is started in
		// surfaceCreated.
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Without a camera, no preview is started here.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(SystemAttributes.APP_LOG_KEY, "摄像头预览失败", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame size is read from the camera parameters for each frame.
		Camera.Size size = cam.getParameters().getPreviewSize();
		// Uses the whole frame and reads only the leading luminance plane of the preview bytes
		// (width × height bytes), without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent result = new Intent();
			result.putExtra("result", text);
			// After finish, the caller's onActivityResult receives RESULT_OK with the text under
			// "result".
			setResult(RESULT_OK, result);
			finish();
		} catch (ReaderException e) {
			// 本帧没有二维码，等下一帧
		}
	}
}
