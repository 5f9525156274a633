/*
 * Runs a PIN screen that either creates a new PIN or, in update mode, first verifies the stored
 * PIN and then creates a new one. Button clicks and text edits post integer codes to an inner
 * Handler, which sets the label text and the confirm button state. The first accepted entry is
 * kept in pwd, and a second entry must equal it before the PIN is saved through
 * SecurityServiceImpl. The back key and the cancel button share one exit path.
 */
package cn.fenvibex.yuntoken.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

public class PinSetting extends BaseActivity implements View.OnClickListener {
	private TextView tView;
	private EditText eText;
	private Button btnConfirm;
	private Button btnCancel;
	private String pwd;
	private String confirmPwd;
	/**
	 * Mode taken from the PIN_TYPE extra. It switches from update to create once the old PIN
	 * passes checkPin, and the text watcher posts messages only while it is create.
	 */
	private int type;
	private String backAddr;
	
    /**
     * Handler codes. TEXT_LEN_MIN and TEXT_LEN_MAX equal the field lengths 0 and 6, so the text
     * watcher can post the raw length as the code.
     */
    private static final int TEXT_LEN_MIN = 0;
    private static final int TEXT_LEN_MAX = 6;
    private static final int TEXT_LEN_CHANGE = 2;
    private static final int TEXT_PIN_ERROR = 7;
    /**
     * Created with the no-argument Handler constructor in onCreate, so it is bound to the UI
     * thread's looper and may touch views.
     */
    private TextChangeHandler handler;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_setting);
		
		Intent it = getIntent();
		type = SystemAttributes.PIN_TYPE_CREATE;
		if (it != null) {
			type = it.getIntExtra(SystemAttributes.PIN_TYPE, SystemAttributes.PIN_TYPE_CREATE);
			backAddr = it.getStringExtra("back_addr");
		}
		
		initView();
		regListener();
        handler = new TextChangeHandler();	
	}
	
	public void initView() {
		tView = (TextView) findViewById(R.id.input_pin_label);
		if (type == SystemAttributes.PIN_TYPE_UPDATE)
			tView.setText(getString(R.string.input_pin_check));
		
		eText = (EditText) findViewById(R.id.input_pin_edit);
		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		if (type == SystemAttributes.PIN_TYPE_CREATE) {
			btnConfirm.setEnabled(false);
		}
		
		btnCancel = (Button) findViewById(R.id.btn_cancel);
	}
	
	public void regListener() {
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		eText.addTextChangedListener(new TextWatcher(){
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		
			@Override
			public void afterTextChanged(Editable s) {
				//当有输入时更新提示信息与按钮状态
                if (s != null && type == SystemAttributes.PIN_TYPE_CREATE)
                {
                    // The length is posted as the code: 6 enables confirm and 0 disables it. A
                    // length such as 3 falls to the default case, which disables confirm and asks
                    // for six digits, or for confirmation if pwd is set.
                    handler.sendEmptyMessage(s.length());
                }
			}
		});
	}
	
	//当有输入或删除时更新提示信息与按钮状态
    private class TextChangeHandler extends Handler{
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case TEXT_LEN_MAX:
                    if (pwd != null && !pwd.isEmpty()) {
                        tView.setText(getString(R.string.input_pin_confirm));
                    } else {
                        tView.setText(getString(R.string.input_pin_continue));
                    }
    				btnConfirm.setEnabled(true);
                    break;
                case TEXT_LEN_MIN:
                    if (pwd == null || pwd.isEmpty()) {
                        tView.setText(getString(R.string.input_pin));               
                    }
    				btnConfirm.setEnabled(false);
                    break;
                case TEXT_PIN_ERROR:
                    tView.setText(getString(R.string.input_pin_error));               
                    // Clearing the field fires the watcher, which posts length 0. With pwd already
                    // set, the error label stays and confirm is disabled.
                    eText.setText("");
                    break;
                    
                default:
                    if (pwd != null && !pwd.isEmpty()) {
                        tView.setText(getString(R.string.input_pin_confirm));
                    } else {
                        tView.setText(getString(R.string.input_pin_6));
                    }
                    btnConfirm.setEnabled(false);
                    break;                                     
            }
        }
        
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_confirm:
			if (type == SystemAttributes.PIN_TYPE_CREATE) {
				if (pwd == null || pwd.isEmpty()) {
					// First entry: keep it and clear the field. The clear queues a length-0
					// message ahead of TEXT_LEN_CHANGE, so confirm is disabled first and the
					// default case then shows the confirm prompt.
					pwd = eText.getText().toString();
					eText.setText("");
					handler.sendEmptyMessage(TEXT_LEN_CHANGE);
				} else {
					confirmPwd = eText.getText().toString();
					if (confirmPwd != null && confirmPwd.equals(pwd)) {
						setPin(confirmPwd);
						Toast.makeText(this, getString(R.string.setting_pin_success), Toast.LENGTH_SHORT).show();
						if (backAddr != null && backAddr.equals("back_addr_main")) {
							Intent it = new Intent(this, MainActivity.class);
							startActivity(it);
						}
						finish();
					} else {
						// pwd is kept, so only the confirmation is retried, not the first entry.
						handler.sendEmptyMessage(TEXT_PIN_ERROR);
					}
				}
			} else if (type == SystemAttributes.PIN_TYPE_UPDATE) {
				if (checkPin(eText.getText().toString())) {
					// Passing the old PIN turns the screen into create mode. The posted length is
					// 0, so the TEXT_LEN_MIN case shows the initial prompt and disables confirm,
					// since pwd is still null.
					type = SystemAttributes.PIN_TYPE_CREATE;
					eText.setText("");
					handler.sendEmptyMessage(eText.getText().toString().length());
				} else {
					handler.sendEmptyMessage(TEXT_PIN_ERROR);
				}
			}
			break;
		case R.id.btn_cancel:
			back();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a fresh SecurityServiceImpl on each call; the activity keeps no service instance.
	 */
	public boolean checkPin(String pin) {
		SecurityService securityService = new SecurityServiceImpl();
		return securityService.checkPin(pin);
	}
	
	public void setPin(String pin) {
		SecurityService securityService = new SecurityServiceImpl();
		securityService.setPin(pin);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Returning true consumes the key, so back() alone decides what opens before the
        	// activity finishes.
        	back();
            return true;
        }        
        return super.onKeyDown(keyCode, event);
    }    
    
    public void back() {
    	// InitActivity is started only when the screen was launched with back_addr_main; in every
    	// case the activity then finishes.
    	if (backAddr != null && backAddr.equals("back_addr_main")) {
    		Intent it = new Intent(this, InitActivity.class);
			startActivity(it);
    	}
		finish();
    }
}
