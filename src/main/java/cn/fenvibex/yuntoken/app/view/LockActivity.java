/*
 * PIN lock screen that closes once SecurityService accepts the entered PIN. It counts failures and
 * blocks input for ten minutes once the allowed count is used up. The failure count, the limit and
 * the lock expiry are stored as strings in the app's preferences, so they survive restarts. The OK
 * button and the Enter key both call checkPin. Pressing Back twice within two seconds exits the
 * app through AppManager; a single press only shows a hint.
 */
package cn.fenvibex.yuntoken.app.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.AppManager;
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

public class LockActivity extends BaseActivity implements View.OnClickListener,
		View.OnKeyListener {
	Button per_ok;
	EditText per_pin;
	InputMethodManager manager;
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perload);
		// Must exist before any Back press, which posts the reset runnable to it.
		handler = new Handler();
		sp = getSharedPreferences(ConfUtil.APP_SP_KEY, MODE_PRIVATE);
		per_ok = (Button) findViewById(R.id.per_ok);
		per_pin = (EditText) findViewById(R.id.per_pin);
		per_ok.setOnClickListener(this);
		per_pin.setOnKeyListener(this);
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	public void onClick(View v) {
		checkPin();
	}

	public void checkPin() {
		String input = per_pin.getText().toString();
		SecurityService ss = new SecurityServiceImpl();
		// A missing limit reads as -1, so curerr < maxerr is false at the first failure, and that
		// failure sets the lock at once.
		int maxerr = Integer.parseInt(sp.getString("max_err_count", "-1"));
		int curerr = Integer.parseInt(sp.getString("cur_err_count", "0"));
		Log.e(SystemAttributes.APP_LOG_KEY, "maxerr=" + maxerr);
		// The literal text "null" means no lock is set.
		String lockuntil = sp.getString("lock_until", "null");
		Log.e(SystemAttributes.APP_LOG_KEY, "lockuntil=" + lockuntil);
		if (!lockuntil.equals("null")) {
			long until = Long.parseLong(lockuntil);
			long now = System.currentTimeMillis();
			Log.e(SystemAttributes.APP_LOG_KEY, "now=" + now + " and until=" + until);
			if (now < until) {
				// Shows whole minutes rounded down; for example, 9.5 minutes left shows 9.
				Toast.makeText(this,
						"本地密码已被锁定，请" + ((until - now) / (60 * 1000)) + "分钟后再试",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// An expired lock is cleared and the count restarts at zero, both in storage and
				// in the local variable.
				sp.edit().remove("lock_until").apply();
				sp.edit().putString("cur_err_count", "0").apply();
				curerr = 0;
			}
		}
		if (ss.checkPin(input)) {
			sp.edit().remove("cur_err_count").apply();
			finish();
		} else {
			try {
				Log.e(SystemAttributes.APP_LOG_KEY, "curerr=" + curerr + " and maxerr=" + maxerr);
				// Example with maxerr 3: failures one to three raise curerr to 3 and show 2, 1 and
				// 0 remaining; the fourth finds curerr equal to maxerr and sets the lock instead.
				if (curerr < maxerr) {
					curerr++;
					Toast.makeText(this,
							"本地密码错误！还剩余" + (maxerr - curerr) + "次",
							Toast.LENGTH_SHORT).show();
					sp.edit().putString("cur_err_count", curerr + "").apply();
					sp.edit().commit();
				} else {
					// Expiry is the current time plus ten minutes in epoch milliseconds;
					// cur_err_count stays at the limit until the lock expires.
					long time = System.currentTimeMillis() + 1000 * 60 * 10;
					sp.edit().putString("lock_until", time + "").apply();
				}
			} catch (Exception e2) {
				Log.e(SystemAttributes.APP_LOG_KEY, "pin码错误", e2);
			}
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acting only on key release makes one Enter press run the check once, not on both down
		// and up.
		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			checkPin();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no view consumes hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * True during the two-second window after a first Back press.
	 */
	private boolean isOnKeyBacking = false;
	private Handler handler;
	private Toast backToast;
	/**
	 * Closes the window and hides the hint when no second press came in time.
	 */
	private Runnable onBackTimeRunnable = new Runnable() {

		@Override
		public void run() {
			isOnKeyBacking = false;
			if (LockActivity.this.backToast != null) {
				LockActivity.this.backToast.cancel();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second press within the window cancels the pending reset and the hint, then exits.
			if (isOnKeyBacking) {
				handler.removeCallbacks(onBackTimeRunnable);
				if (backToast != null) {
					backToast.cancel();
				}
				// 退出程序
				AppManager.getAppManager().AppExit(LockActivity.this);
			} else {
				isOnKeyBacking = true;
				if (backToast == null) {
					backToast = Toast.makeText(this, R.string.back_exit_tips,
							Toast.LENGTH_SHORT);
				}
				backToast.show();
				handler.postDelayed(onBackTimeRunnable, 2000);
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
