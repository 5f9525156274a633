/*
 * Handles the PIN-change screen's buttons. On OK, it checks the new PIN's length, verifies the old
 * PIN through SecurityServiceImpl, requires the new PIN and its confirmation to match, and then
 * stores it. Failures are reported by Toast and exceptions are logged. The activity is finished at
 * the start of every click.
 */
package cn.fenvibex.yuntoken.app.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;
import cn.fenvibex.yuntoken.app.view.ApplicationContext;

/**
 * 设置PIN码面板点击事件
 */
public class SetPinClickListener implements View.OnClickListener {
	Activity act;

	public SetPinClickListener(Activity act) {
		this.act = act;
	}

	@Override
	public void onClick(View v) {

		act.finish();
		int id = v.getId();
		switch (id) {
		case R.id.setPin_ok:
			SecurityService ss = new SecurityServiceImpl();
			EditText oldpin = (EditText) act.findViewById(R.id.setPin_oldpin);
			EditText newpin = (EditText) act.findViewById(R.id.setPin_newPin);
			EditText checkpin = (EditText) act.findViewById(R.id.setPin_checkPin);
			String np = newpin.getText().toString();
			// An empty new PIN passes this check, while 1 to 5 characters are rejected: "12345"
			// fails, and "123456" and "" go on.
			if (np.length() < 6 && np.length() != 0) {
				Toast.makeText(ApplicationContext.getContext(), "PIN码长度必须大于6", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// The old PIN is verified before the confirmation is compared, so a wrong old PIN
				// is reported even if the new entries differ.
				if (ss.checkPin(oldpin.getText().toString())) {
					if (!newpin.getText().toString().equals(checkpin.getText().toString())){
						Toast.makeText(ApplicationContext.getContext(), "确认密码不相同！", Toast.LENGTH_LONG).show();
						return;
					}
					// Reached only when the old PIN checks out and both new entries match.
					ss.setPin(np);
				} else {
					Toast.makeText(ApplicationContext.getContext(), "原PIN码输入错误！", Toast.LENGTH_LONG).show();
					Log.e("TAG", "Set pin code fail! ");
				}
			} catch (Exception e) {
				// Any exception from checkPin or setPin is logged, and the click ends without a
				// message to the user.
				Log.e(SystemAttributes.APP_LOG_KEY, "SetPin error", e);
			}
			break;
		case R.id.setPin_cancel:
			act.finish();
			break;
		default:
			break;
		}
	}
}
