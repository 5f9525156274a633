/*
 * Base for activities. Each one registers with AppManager in onCreate and leaves it in onDestroy,
 * so AppManager's stack holds only activities that are not yet destroyed.
 */
package cn.fenvibex.yuntoken.app.view;

import android.app.Activity;
import android.os.Bundle;

import cn.fenvibex.yuntoken.app.util.AppManager;

/**
 * 所有界面的基类：创建时加入 AppManager，销毁时移出，与 MainActivity 的做法相同
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
}
