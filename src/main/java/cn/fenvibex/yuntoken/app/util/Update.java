/*
 * Checks a configured update URL on a background thread and flags an update when the reply does
 * not contain the installed version string. download then fetches the package to external storage
 * and hands it to the system installer. The two static fields are shared state: checkUpdate writes
 * them, and download acts only after a check has set UPDATEABLE to true.
 */
package cn.fenvibex.yuntoken.app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Update {
	/**
	 * Written by the background check; download reads it as its gate.
	 */
	public static boolean UPDATEABLE = false;
	/**
	 * Status text for the user; it holds a placeholder until the check writes a result.
	 */
	public static String VERSION = "正在检查更新";

	public static void checkUpdate(final Handler handler) {
		AsyncTask at = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				Log.d(SystemAttributes.APP_LOG_KEY, "开始检查更新");
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter("http.connection.timeout",
						10000);
				String updateurl = ConfUtil.get("mobile.update.url");
				HttpGet httpGet = new HttpGet(updateurl);
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);

					// A non-200 status is reported the same way as an I/O failure below.
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						UPDATEABLE = false;
						VERSION = "无法连接更新服务器";
						return null;
					}
					// At most 100 bytes are read and unfilled bytes stay zero, so ver can carry
					// trailing filler that the indexOf test below tolerates.
					byte[] version = new byte[100];
					httpResponse.getEntity().getContent().read(version);
					String ver = new String(version);
					String oldver = ConfUtil.get("mobile.version");
					// Example: configured "1.2" and reply "1.2" gives index 0, so there is no
					// update; reply "1.3" does not contain "1.2" and flags one.
					if (ver.indexOf(oldver) >= 0) {
						UPDATEABLE = false;
						VERSION = "当前版本已经是最新";
					} else {
						Log.d(SystemAttributes.APP_LOG_KEY, ver);
						UPDATEABLE = true;
						VERSION = "有新版本:" + ver;
						// Only this branch notifies the handler, so the main screen reloads only
						// when an update is found.
						handler.sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_RELOAD);
					}
				} catch (IOException e) {
					e.printStackTrace();
					UPDATEABLE = false;
					VERSION = "无法连接更新服务器";
				}
				return null;
			}
		};
		VERSION = "无新版本";
		at.executeOnExecutor(Executors.newCachedThreadPool(), handler);
	}

	public static void download(Activity act) {
		if (UPDATEABLE) {
			String sdcard = Environment.getExternalStorageDirectory() + "";
			File file = new File(sdcard + "/yuntoken.apk");
			Log.d(SystemAttributes.APP_LOG_KEY,
					"文件：" + file.getAbsolutePath());
			if (file.exists())
				file.delete();
			try {
				URL url = new URL(ConfUtil.get("mobile.update.download"));
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				file.createNewFile();
				InputStream inputStream = httpURLConnection.getInputStream();
				OutputStream outputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len;
				Log.d(SystemAttributes.APP_LOG_KEY, "开始下载");
				// Copies in 1 KB chunks until read reports end of stream.
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
				outputStream.flush();
				inputStream.close();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			Log.d(SystemAttributes.APP_LOG_KEY, "下载完成");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			act.startActivity(intent);
		}
	}
}
