package cn.com.cydanex.token.lg;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Token驱动，每次获取Token都通过本接口
 * 
 */
public abstract class LgTokenDriver {

	/**
	 * The zero-length array serves only as a monitor. The static block needs no lock because it
	 * runs during class initialisation.
	 */
	private static final byte[] LOCK = new byte[0];

	private static Map drivers = new HashMap();
	/**
	 * 注册Token驱动
	 */
	static {
		// If an implementation class is not on the classpath, its type is silently left out.
		// getInstance then reports "Not support driver.type" for that type.
		registerDriver("tk_t","cn.com.cydanex.token.lg.impl.LgTokenDriverTImpl");
		registerDriver("tk_te","cn.com.cydanex.token.lg.impl.LgTokenDriverTEImpl");
		registerDriver("card_s","cn.com.cydanex.token.lg.impl.LgTokenDriverSCImpl");
		registerDriver("tk_sms","cn.com.cydanex.token.lg.impl.LgTokenDriverSMSImpl");
		registerDriver("tk_cr","cn.com.cydanex.token.lg.impl.LgTokenDriverCRImpl");
		registerDriver("tk_crn","cn.com.cydanex.token.lg.impl.LgTokenDriverCRNImpl");
		registerDriver("tk_crn_1010","cn.com.cydanex.token.lg.impl.LgTokenDriverCRSM3Impl");
		
		registerDriver("tk_sm3_t","cn.com.cydanex.token.lg.impl.LgTokenDriverTSM3Impl");
		registerDriver("tk_sms_jmj","cn.com.cydanex.token.lg.impl.LgTokenDriverSMSJMJImpl");
		registerDriver("tk_time_jmj","cn.com.cydanex.token.lg.impl.LgTokenDriverTJMJImpl");
		registerDriver("tk_challenge_jmj","cn.com.cydanex.token.lg.impl.LgTokenDriverCHAJMJImpl");
		registerDriver("tk_event_jmj","cn.com.cydanex.token.lg.impl.LgTokenDriverEJMJImpl");
	}
	/**
	 * This variant does not check for a Properties constructor. A class without one still
	 * registers and only fails later in getInstance with "Driver load fail.".
	 */
	private static void registerDriver(String driver_type,String implClass)  {
		try {
			Class ltd = Class.forName(implClass);		
			drivers.put(driver_type, ltd);
		} catch (ClassNotFoundException e) {
			// 驱动类不存在时不注册
		}
	}
	
	protected static void registerDriver(String driver_type, Class ltd) {
		synchronized (LOCK) {
			try {
				// 判断Driver是否存在
				ltd.getConstructor(new Class[] { Properties.class });
				drivers.put(driver_type, ltd);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取Token驱动实例
	 * @param conf 属性,包括至少<br/>
	 * <li>type = tk_t*
	 * @return Token驱动层
	 */
	@SuppressWarnings("unchecked")
	public static LgTokenDriver getInstance(Properties conf) {
		// A null conf throws NullPointerException.
		String type = conf.getProperty("type");
		if (type == null)
			throw new LgTokenException("Property [type] is null.");
		Class driver = (Class) drivers.get(type);
		if (driver == null)
			throw new LgTokenException("Not support driver.type=" + type);
		try {
			Constructor c = driver.getConstructor(new Class[] { Properties.class });
			// Every call builds a new driver instance, and nothing is cached.
			return (LgTokenDriver) c.newInstance(new Object[] { conf });
		} catch (LgTokenException e){
			throw e;
		}catch (Exception e) {
			throw new LgTokenException("Driver load fail.", e);
		}
	}

	/**
	 * 获取Token
	 * @param secBin 二进制密码
	 * @return Token*
	 */
	public abstract LgToken getToken(String tokenId,byte[] secBin);
	/**
	 * 获取Token
	 * @param tokenId 令牌ID
	 * @param sec 加密的密码
	 * @param key 密钥
	 * @param iv 向量
	 * @return Token*
	 */
	public abstract LgToken getToken(String tokenId,byte[] sec,byte[] key,byte[] iv);
	
	/**
	 * 获取Token,同时进行注册/同步/激活操作
	 * @param secBin 二进制密码
	 * @param ds1 密钥种子
	 * @param ds2 密钥种子
	 * @param ds3 ds1的另外一组种子
	 * @param ds4 ds2的另外一组种子
	 * @return Token
	 */
	public abstract LgToken retrieveToken(String secBin,String ds1,String ds2,String ds3,String ds4);
	
	/**
	 * 获取Token,同时进行密码解密注册/同步
	 * @param secBin 二进制密码
	 * @param ds1 密钥种子
	 * @param ds2 密钥种子
	 * @param ds3 加密的nds1
	 * @param ds4 加密的nds2
	 * @param key 加密nds1/nds2的密钥
	 * @param iv  加密向量
	 * @return Token
	 */
	public abstract LgToken retrieveToken(String secBin,String ds1,String ds2,String ds3,String ds4,byte[] key ,byte[] iv,byte[] mode);

	/**
	 * 获取Token驱动使用的属性
	 * @return Properties
	 */
	public abstract Properties getProperties();
	/**
	 * 返回Token使用的Pin长度
	 * @return Pin长度,若返回-1,不需要设置pin
	 */
	public abstract int getPdataLength();
	/**
	 * 获取驱动名称
	 * @return 驱动名称
	 */
	public abstract String getDriverName();
	
}
