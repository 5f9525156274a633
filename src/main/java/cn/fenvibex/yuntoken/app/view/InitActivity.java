/*
 * Activates the token. The user types or scans a 16- or 32-character code, which is split into a
 * 16-character serial and an optional activation part and passed with the displayed init code to
 * SecurityService on a background thread. InitHandler receives the result on the UI thread. On
 * success it opens PinSetting to create a PIN and closes this screen; otherwise it shows a failure
 * toast. The init code comes from the last ten characters of the device ID.
 */
package cn.fenvibex.yuntoken.app.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

public class InitActivity extends BaseActivity {

	Button scan;
	Button ok;
	EditText active;
	TextView initcode;
	InitHandler initHandler;
	SecurityService ss;
	String sn;
	String act;
	InitClickListener initClickListener;
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		ss = new SecurityServiceImpl();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneId = tm.getDeviceId();
		initcode = (TextView) this.findViewById(R.id.init_initcode);
		// A null device ID is replaced with a fixed ten-character value so the substring below has
		// ten characters to take.
		if (phoneId == null) {
			phoneId = "1234567890";
		}
		// Keeps only the last ten characters; for example, a 15-digit ID loses its first five.
		initcode.setText(phoneId.substring(phoneId.length() - 10));
		initClickListener = new InitClickListener();
		initHandler = new InitHandler();
		scan = (Button) findViewById(R.id.init_byimg);
		scan.setOnClickListener(initClickListener);
		ok = (Button) findViewById(R.id.init_ok);
		ok.setOnClickListener(initClickListener);
		active = (EditText) findViewById(R.id.init_active);
		sp = getApplicationContext().getSharedPreferences(ConfUtil.APP_SP_KEY,
				MODE_PRIVATE);
		Log.d(SystemAttributes.APP_LOG_KEY, "InitActivity has already been inited!");
	}

	class InitHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message other than success, including MESSAGE_INIT_ENABLE_FAIL, shows the
			// failure toast.
			if (msg.what == SystemAttributes.MESSAGE_INIT_ENABLE_SUC) {
				Intent jump = new Intent(InitActivity.this, PinSetting.class);

				// Starts PinSetting in its create mode and gives it a return target.
				jump.putExtra(SystemAttributes.PIN_TYPE, SystemAttributes.PIN_TYPE_CREATE);
				jump.putExtra("back_addr", "back_addr_main");
				startActivity(jump);
				finish();
			} else {
				Toast.makeText(InitActivity.this, "激活失败", Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	class InitClickListener implements View.OnClickListener {
		public static final int SCANNING_REQUEST_CODE = 1;

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.init_ok:
				// Runs before the input is read, so it can change the displayed init code that the
				// task later sends.
				test();
				String result = active.getText().toString();
				Log.d(SystemAttributes.APP_LOG_KEY, "Start init token");
				// Example: 32 characters give sn as the first 16 and act as the last 16; 16
				// characters give sn as all of them and act as null; any other length stops here
				// with a toast.
				if (result.length() == 32 || result.length() == 16) {
					sn = result.substring(0, 16);
					if (result.length() == 16) {
						act = null;
					} else {
						act = result.substring(16);
					}
				} else {
					Toast.makeText(InitActivity.this, "输入信息错误",
							Toast.LENGTH_LONG).show();
					break;
				}
				AsyncTask<String, Object, Boolean> task = new AsyncTask<String, Object, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						// Parameters arrive in the order given to execute: serial first, then
						// activation code.
						String sn = params[0];
						String act = params[1];
						boolean isSuccess = false;
						Log.d(SystemAttributes.APP_LOG_KEY, "Start AsyncTask in InitAcitivty");
						try {
							if (act != null) {
								isSuccess = ss
										.initToken(initcode.getText()
												.toString(), sn, act);
							} else {
								isSuccess = ss.initToken(initcode.getText()
										.toString(), sn);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(SystemAttributes.APP_LOG_KEY, "返回值为:" + isSuccess);
						// initHandler was created on the UI thread, so its messages are handled
						// there, where the activity can be started or the toast shown.
						if (isSuccess) {
							initHandler.sendEmptyMessage(SystemAttributes.MESSAGE_INIT_ENABLE_SUC);
						} else {
							initHandler.sendEmptyMessage(SystemAttributes.MESSAGE_INIT_ENABLE_FAIL);
						}
						return true;
					}
				};
				task.execute(sn, act);
				break;
			case R.id.init_byimg:
				Intent intent = new Intent();
				intent.setClass(InitActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The request code lets onActivityResult recognise the scanner's reply.
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("TAG", "Result Code= " + resultCode);
		switch (requestCode) {
		case InitClickListener.SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("result");
				// Uses the same length rule as manual entry; the scanned text only fills the
				// field, and the user must still press OK.
				if (result.length() == 32 || result.length() == 16) {
					this.active.setText(result);
					Log.d(SystemAttributes.APP_LOG_KEY, "encoding img success!");
				} else {
					Log.e("TAG", "result not match !");
					Toast.makeText(InitActivity.this, "识别二维码内容失败！",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	/**
	 * When the input equals one fixed activation code, the displayed init code is replaced with a
	 * fixed value, which the activation task then sends.
	 */
	public void test() {
		String actCode = "42389230545870840099362127908866";
		String initCode = "004F6783EE";
		if (actCode.equals(active.getText().toString())) {
			initcode.setText(initCode);
		}
	}
}
