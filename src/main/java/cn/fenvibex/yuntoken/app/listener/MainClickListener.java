/*
 * Handles clicks on the main screen's two tab buttons and its next-password controls, reaching the
 * views through the MainActivity passed in. Choosing a tab colours it as selected, resets the
 * other tab and moves the pager to page 0 or 1. Both next-password ids call showNextPassword.
 */
package cn.fenvibex.yuntoken.app.listener;

import android.support.v4.view.ViewPager;
import android.view.View;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.view.MainActivity;

/**
 * 主页面点击事件
 *
 */
public class MainClickListener implements View.OnClickListener {
	MainActivity act;

	public MainClickListener(MainActivity act) {
		this.act = act;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.switch_pwd:
			// The highlight and the page change together here, so the coloured tab matches the
			// page shown after the click.
			v.setBackgroundColor(act.getResources().getColor(R.color.on_select));
			act.findViewById(R.id.switch_func).setBackgroundColor(act.getResources().getColor(R.color.no_select));
			((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(0);
			break;
		case R.id.switch_func:
			v.setBackgroundColor(act.getResources().getColor(R.color.on_select));
			act.findViewById(R.id.switch_pwd).setBackgroundColor(act.getResources().getColor(R.color.no_select));
			((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
			break;
		// Tapping the password display itself does the same as the next button.
		case R.id.dyps:
			act.showNextPassword();
			break;
		case R.id.main_next:
			act.showNextPassword();
			break;

		default:
			break;
		}
	}
}
