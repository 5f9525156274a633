/*
 * Shows the set-PIN layout as an activity without a title and routes both of its buttons to one
 * SetPinClickListener built with this activity. First it reads the "pin" entry from the app's
 * private shared preferences to decide whether the old-PIN input and its title are shown.
 */
package cn.fenvibex.yuntoken.app.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.listener.SetPinClickListener;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

public class SetPinDialog  extends Activity{
	
	SetPinClickListener	setPinClickListener;
	Button				cancel;
	Button				ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_set_pin);
		// One listener instance serves both cancel and ok, and it is created with this activity as
		// its argument.
		setPinClickListener = new SetPinClickListener(this);
		EditText oldPin =  (EditText)findViewById(R.id.setPin_oldpin);
		TextView title = (TextView)findViewById(R.id.setPin_oldpin_title);
		SharedPreferences sp = getApplicationContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, MODE_PRIVATE);  
		String s = sp.getString("pin", null);
		// No stored PIN yet: hide the old PIN field
		if (s == null) {
			oldPin.setVisibility(EditText.GONE);
			title.setVisibility(TextView.GONE);
		}
		cancel = (Button) findViewById(R.id.setPin_cancel);
		cancel.setOnClickListener(setPinClickListener);
		ok = (Button) findViewById(R.id.setPin_ok);
		ok.setOnClickListener(setPinClickListener);
	}

}
