/*
 * Reads string settings from a properties file packaged as the app's raw resource "configure". The
 * file is loaded on the first get, and every later lookup reads from the same cached Properties
 * object.
 */
package cn.fenvibex.yuntoken.app.util;

import android.util.Log;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.view.ApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 说明： 配置文件读取，帮助友好读取配置。
 */
public class ConfUtil {
    public static String APP_SP_KEY = "yuntoken";//SharedPreferences 默认名称
    public static String APP_LOG_KEY = "YunToken";//Log 默认标识
    private static Properties properties = null;

    /**
     * 读取配置文件
     */
    private static void loadProperties() {
        // The null check makes loading happen once; if reading fails, properties stays non-null
        // and empty, so loading is not retried.
        if (properties == null) {
            properties = new Properties();
            try (InputStream is = ApplicationContext.getContext()
                        .getResources().openRawResource(R.raw.configure)) {
                if (is == null) {
                    Log.e(SystemAttributes.APP_LOG_KEY, "file not found!");
                }
                properties.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通过键获取值
     *
     * @param key 配置文件中的key
     * @return 配置值,未找到时返回null
     */
    public static String get(String key) {
        loadProperties();
        // Logs each key at debug level and a missing key at error level.
        String value = (String) properties.get(key);
        Log.d(APP_LOG_KEY, "Key = " + key);
        if (value == null) {
            Log.e(APP_LOG_KEY, "Properties [" + key + "] not found!");
        }
        return value;
    }
}
