/*
 * Shared constants with no behaviour: two app-wide tags, a public key, an SM4 key, configuration
 * key names, SharedPreferences key names, screen-state flags and integer message codes. Other code
 * reads these fields by name, so changing a string value changes which stored entry or
 * configuration item gets read.
 */
package cn.fenvibex.yuntoken.app.util;

public class SystemAttributes {
	/**
	 * Unlike the other fields, APP_SP_KEY and APP_LOG_KEY are not final, so any code can reassign
	 * them at runtime and every later reader sees the new value.
	 */
	public static String APP_SP_KEY = "yuntoken";
	public static String APP_LOG_KEY = "YunToken";
	/**
	 * 当前公钥
	 */
	public static final String CLIENT_PUBKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYtFlN/gewhUFES7qkNWsjWEQZJtkXZw4omagdFoWE/Uif0R5vhcDpJwdsgCoicsGOR/4exr6kI9mDm4E6euv4cphu86ErnmvttcXwzHNFlCSxfxNN1DjgiVJpk/VqzZ3zrb+31/fqzDz0DSBQ7vl76ldOKHaItASF4v/ahu1QyQIDAQAB";

	/**
	 * 软令程序使用的SM4算法的密钥
	 */
	public static final String SM4_KEY = "YOUR_SM4_KEY";
	/**
	 * These dotted names are configuration keys, kept apart from the SharedPreferences keys
	 * further down.
	 */
	public static final String CONF_KEY_MOBILE_VERSION = "mobile.version";
	public static final String CONF_KEY_MOBILE_DEVICEID = "mobile.deviceid";
	public static final String CONF_KEY_SS_IP = "ss.ip";
	public static final String CONF_KEY_SS_PORT = "ss.port";
	public static final String CONF_KEY_SS_TIMEOUT = "ss.timeout";
	/**
	 * SharePreferences中的key常用值定义
	 */
	public static final String APP_SP_KEY_TYPE = "type";
	public static final String APP_SP_KEY_SEEDKEY = "seedkey";
	public static final String APP_SP_KEY_TITLE = "title";
	public static final String APP_SP_KEY_SN = "sn";
	public static final String APP_SP_KEY_PRNLEN = "prnlen";
	public static final String APP_SP_KEY_STEP = "step";
	public static final String APP_SP_KEY_BIRTH = "birth";
	public static final String APP_SP_KEY_LASTSYNC = "lastsync";
	public static final String APP_SP_KEY_CLIENTID = "clientid";
	public static final String APP_SP_KEY_CLIENTKEY = "clientkey";

	/**
	 * These four keys go together: a maximum error count, a current error count, a lock time span
	 * and a lock-until value.
	 */
	public static final String APP_SP_KEY_MAXERRCOUNT = "max_err_count";
	public static final String APP_SP_KEY_CURERRCOUNT = "cur_err_count";
	public static final String APP_SP_KEY_LOCKTIMESPAN = "lock_time_span";
	public static final String APP_SP_KEY_LOCKUNTIL = "lock_until";

	public static final String APP_SP_KEY_PIN = "pin";
	public static final String APP_SP_KEY_VERSION = "version";

	public static final String APP_SP_KEY_ACTIVECODE = "activecode";
	/**
	 * 实例初始化状态
	 */
	public static final String APP_SP_KEY_INITCODE = "initcode";
	/**
	 * 默认启用类型
	 */
	public static final String APP_SP_KEY_ENABLETYPE = "enabletype";
	/**
	 * 默认启用类型为离线
	 */
	public static final String APP_SP_KEY_ENABLETYPE_OFFLINE = "offline";
	/**
	 * 默认启用类型为在线
	 */
	public static final String APP_SP_KEY_ENABLETYPE_ONLINE = "online";
	/**
	 * 最后一次同步时间
	 */
	public static final String APP_SP_KEY_SYNCTIME = "synctime";
	/**
	 * 启动密码修改与设置页面
	 * 
	 */
	public final static String PIN_TYPE = "pin_type";
	/**
	 * The PIN_TYPE entry holds an int rather than a string: 0 means create and 1 means update.
	 */
	public final static int PIN_TYPE_CREATE = 0;
	public final static int PIN_TYPE_UPDATE = 1;

	/**
	 * 屏幕锁标志
	 */
	public final static String LOCK_SCREEN = "lock_screen";
	/**
	 * The lock-screen flag is stored as the string "y" or "n", not as a boolean, so comparisons
	 * must match these exact strings.
	 */
	public final static String LOCK_SCREEN_Y = "y";
	public final static String LOCK_SCREEN_N = "n";
	/**
	 * 记录锁屏前的主页面
	 */
	public final static String BACK_ADDR = "back_addr";
	/**
	 * The BACK_ADDR entry holds one of these two strings.
	 */
	public final static String BACK_ADDR_MAIN = "back_addr_main";
	public final static String BACK_ADDR_SETTING = "back_addr_setting";

	/**
	 * 消息定义
	 */
	public static final int MESSAGE_MAIN_GENPWD = 10000;
	/**
	 * Codes are grouped by prefix: 100xx for the main screen, with 1001x for sync (10011 success,
	 * 10012 failure), and 2000x for init. Every code must stay distinct.
	 */
	public static final int MESSAGE_MAIN_SYNC_START = 10010;
	public static final int MESSAGE_MAIN_SYNC_SUCCESS = 10011;
	public static final int MESSAGE_MAIN_SYNC_FAILE = 10012;
	public static final int MESSAGE_MAIN_SNYCOFFLINE = 10013;
	public static final int MESSAGE_MAIN_RELOAD = 10020;
	public static final int MESSAGE_INIT_ENABLE_SUC = 20001;
	public static final int MESSAGE_INIT_ENABLE_FAIL = 20002;
}
