/*
 * Guards entry to MainActivity with a local PIN. onCreate saves the app title and version to
 * preferences, then sends the user to InitActivity and finishes if the init code, serial, seed key
 * or PIN is missing. checkPin, run from the button or an Enter key-up, keeps a lockout: each
 * failure counts up in cur_err_count until max_err_count, after which lock_until is set ten
 * minutes ahead. When SecurityService.checkPin accepts the input, the count is removed and
 * MainActivity opens.
 */
package cn.fenvibex.yuntoken.app.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

public class PerloadActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {

    InputMethodManager manager;

    Button per_ok;
    EditText per_pin;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perload);
        Context context = getApplicationContext();

        per_ok = (Button) findViewById(R.id.per_ok);
        per_pin = (EditText) findViewById(R.id.per_pin);
        per_ok.setOnClickListener(this);
        per_pin.setOnKeyListener(this);

        sp = context.getSharedPreferences(ConfUtil.APP_SP_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("title",context.getString(R.string.app_name));
        editor.putString("version", ApplicationContext.getVersion());
        // apply writes in the background, so the values are usable from memory at once.
        editor.apply();

        String pin=sp.getString("pin",null);
        String initcode = sp.getString("initcode", null);
        String serial = sp.getString("sn", null);
        String pdata = sp.getString("seedkey", null);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // An empty PIN counts as missing too; only the first three are logged individually.
        if (initcode == null || serial == null || pdata == null||pin==null||pin.isEmpty()) {
            if (initcode == null) {
                Log.d(SystemAttributes.APP_LOG_KEY, "initcode is null");
            }
            if (serial == null) {
                Log.d(SystemAttributes.APP_LOG_KEY, "serial is null");
            }
            if (pdata == null) {
                Log.d(SystemAttributes.APP_LOG_KEY, "seedkey is null");
            }
            Intent init = new Intent(this, InitActivity.class);
            startActivity(init);
            finish();
        }

    }// oncreate

    @Override
    public void onClick(View v) {
        checkPin();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * 检验PIN码
     */
    public void checkPin() {
        String input = per_pin.getText().toString();
        SecurityService ss = new SecurityServiceImpl();


        // Counters are stored as strings; an absent maximum reads as -1 and an absent count as 0.
        int maxerr = Integer.parseInt(sp.getString("max_err_count", "-1"));
        int curerr = Integer.parseInt(sp.getString("cur_err_count", "0"));
        Log.e(SystemAttributes.APP_LOG_KEY, "maxerr=" + maxerr);

        // The literal "null" means no lock, since the key is removed when a lock expires.
        String lockuntil = sp.getString("lock_until", "null");

        Log.e(SystemAttributes.APP_LOG_KEY, "lockuntil=" + lockuntil);
        if (!lockuntil.equals("null")) {
            long until = Long.parseLong(lockuntil);
            long now = System.currentTimeMillis();
            Log.e(SystemAttributes.APP_LOG_KEY, "now=" + now + " and until=" + until);
            if (now < until) {
                // Minutes round down: 150000 ms left shows 2.
                Toast.makeText(this, "本地密码已被锁定，请" + (until - now) / 60000 + "分钟后再试", Toast.LENGTH_LONG).show();
                return;
            } else {
                // An expired lock removes itself and resets the count, giving a full set of
                // attempts.
                sp.edit().remove("lock_until").apply();
                sp.edit().putString("cur_err_count", "0").apply();
                curerr = 0;
            }
        }

        if (ss.checkPin(input)) {
            sp.edit().remove("cur_err_count").apply();
            Intent jump = new Intent(this, MainActivity.class);
            startActivity(jump);
            finish();

        } else {
            try {
                Log.e(SystemAttributes.APP_LOG_KEY, "curerr=" + curerr + " and maxerr=" + maxerr);
                // With maxerr 3, failures one to three raise curerr to 3 and report 2, 1, 0 left;
                // the next failure sets the lock. An absent max_err_count reads as -1, so the
                // first failure locks.
                if (curerr < maxerr) {
                    curerr++;
                    Toast.makeText(this, "本地密码错误！还剩余" + (maxerr - curerr) + "次", Toast.LENGTH_SHORT).show();
                    sp.edit().putString("cur_err_count", curerr + "").apply();
                    sp.edit().commit();
                } else {
                    // 600000 ms is ten minutes from now.
                    long time = System.currentTimeMillis() + 600000;
                    sp.edit().putString("lock_until", time + "").apply();

                }
            } catch (Exception e2) {
                Log.e(SystemAttributes.APP_LOG_KEY, "pin码错误", e2);

            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consume = false;
        // Acts only on Enter key-up, so one press checks once; other keys are not consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                consume = true;
                checkPin();
            }
        }
        return consume;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch not consumed by a view hides the soft keyboard of the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }
}
