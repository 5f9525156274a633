/*
 * Shows a read-only list of settings from the app's private SharedPreferences, each under a
 * display label, and closes when OK is pressed. keyMap supplies pairs of label and preference key,
 * getData turns each pair into a row map, and a SimpleAdapter binds each row's title and content
 * to the list layout.
 */
package cn.fenvibex.yuntoken.app.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.util.ConfUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Keys are the labels shown and values are preference keys; as a HashMap, it does not keep the
	 * rows in insertion order.
	 */
	Map<String, String> keyMap = new HashMap<String, String>() {
		{
			put("软件名称", "title");
			put("软件版本", "version");
			put("令牌序列号", "sn");
			put("令牌步长", "step");
			put("口令长度", "prnlen");
			put("PIN码错误次数", "max_err_count");
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// These names must match the keys getData puts in each row map.
		String from[] = new String[] { "title", "content" };
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,
				getData(keyMap), R.layout.listview_about, from, new int[] {
						R.id.about_list_title, R.id.about_list_content });
		ListView lv = (ListView) this.findViewById(R.id.about_list);
		lv.setAdapter(simpleAdapter);
		Button ok = (Button) findViewById(R.id.about_ok);
		ok.setOnClickListener(this);
	}

	/**
	 * 从SharedPreferences中取出显示列表
	 * 
	 * @param keyMap 显示名称到配置键的映射
	 * @return
	 */
	private List<? extends Map<String, ?>> getData(Map<String, String> keyMap) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Iterator<String> iter = keyMap.keySet().iterator();
		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				ConfUtil.APP_SP_KEY, MODE_PRIVATE);
		while (iter.hasNext()) {
			String key = iter.next();
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", key);
			// A missing preference is shown as an empty string instead of null.
			String content = sp.getString(keyMap.get(key), null);
			if (content != null) {
				map.put("content", content);
			} else {
				map.put("content", "");
			}
			result.add(map);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
