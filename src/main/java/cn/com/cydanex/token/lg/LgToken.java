package cn.com.cydanex.token.lg;

import java.util.Map;

/**
 * Token接口,所有驱动类型都必须实现这个接口
 * 
 */
public abstract class LgToken {

	/**
	 * Result codes are not contiguous (0-3, 10-14, 20-21, 48, 51-52, 134-136), so compare against
	 * these names and not against ranges.
	 */
	public static final int R_SUCCESS = 0; // 成功
	
	public static final int R_NOT_SUPPORT = 1; //功能不支持
	
	public static final int R_TOKEN_EXPIRY = 2; // Token过期
	public static final int R_TOKEN_DISABLE = 3; // 令牌已经注销

	public static final int R_IN_PARAM = 10; // 输入参数错误
	public static final int R_ERR_PIN = 11; // PIN码错误
	public static final int R_ERR_PRN = 12; // 密码错误
	public static final int R_ERR_PRNLEN= 13;  //密码位数错误
	public static final int R_SAME_PRN = 14;    //相同的密码
	public static final int R_NEXT_PRN = 20; // 需要再次输入Next密码
	public static final int R_RESYNC_FAIL = 21; // 重新同步失败
	public static final int R_ERR_ACTION = 48;
	public static final int R_ERR_NORES = 51;
	
	public static final int E_ERROR_TOKENTIMEOUT  = 52;  //使用过期
	
	public static final int E_ERROR_INVALID_JMJ = 134;  // sm4密钥不正确
	
	public static final int E_NOT_ACTIVATED = 135; // 证书未激活
	
	public static final int R_ERR_ACTIVATEDLEN = 136; // 激活码长度不正确

	
	/** 数据初始化值是否可用 0：不可用 1：可用 即是否需要第2的次注册*/
	public static final byte	F_TOKEN_ENABLE				= 0x01;
	/**
	 * F_TOKEN_DISABLE and F_DSINT_SYNC are both 0x00, so test a flag only against constants from
	 * its own group.
	 */
	public static final byte	F_TOKEN_DISABLE				= 0x00;
	
	/** 第二次注册采用的 的标识注册方法 */
	public static final byte	F_DSINT_SYNC				= 0x00;
	public static final byte	F_DSINT_COMMON				= 0x01;
	public static final byte	F_DSINT_FIRST				= 0x02;
	
	/**
	 * The PIN flags run the other way from the token flags: 0 means the PIN is enabled, while
	 * F_TOKEN_ENABLE is 1.
	 */
	public static final int	F_PIN_ENABLE				= 0;		// PIN可用标识
	public static final int	F_PIN_DISABLE				= 1;		// PIN不可用标识

	/**
	 * 是否已经启用，对于USB Token无效
	 * @return R_SUCCESS -成功
	 */
	public abstract int isAvailable();
	
	/**
	 * 启用令牌
	 * @param ds1 车云枢的密钥种子
	 * @param ds2 车端的密钥种子
	 * @return 成功-R_SUCCESS
	 */
	public abstract int enable(long ptime,String ds1, String ds2);

	/**
	 * 禁用令牌
	 * @return 成功-R_SUCCESS
	 */
	public abstract int disable();
	/**
	 * 重新同步
	 * @param ds1 车云枢的密钥种子
	 * @param ds2 车端的密钥种子
	 * @return 成功：同步成功结果，失败：同步失败结果，包括:R_RESYNC_FAIL,R_SUCCESS,R_IN_PARAM
	 */
	public abstract int resync(long ptime,String ds1,String ds2);
	
	
	/**
	 * 重新种子,更新当前的种子到另外一个种子
	 * @param ptime 当前时间
	 * @param newSeed 新种子
	 * @return R_SUCCESS - 成功;R_TOKEN_DISABLE Token已经被注销
	 */
	public int renew(String newSeed,long ptime){
		// Optional operations return R_NOT_SUPPORT unless a driver overrides them. Callers must
		// handle this code rather than assume success.
		return R_NOT_SUPPORT;
	}
	/**
	 * 校验PIN码的正确性
	 * @param pin PIN码
	 * @return PIN码错误R_ERR_PIN,校验通过R_SUCCESS
	 */
	public abstract int setPin(String pin);
	/**
	 * 生成密码
	 * @param ptime 当前时间距离1970-1-1 的秒数
	 * @param pin PIN码
	 * @param pwd 密码输入缓冲区,密码长度是根据pwd的缓冲区来决定的,例如
	 * <li>pwd=new Byte[5]，生成的密码就是5位的
	 * 注意:调用者负责申请byte数组
	 * @return R_SUCCESS - 成功;R_ERR_PIN-PIN码错误;R_TOKEN_EXPIRY -密码过期（请重新同步）
	 */
	public abstract int genPwd(long ptime, String pin,byte[] pwd);
	
	
	/**
	 * 校验密码.挑战密码认证
	 * @param ptime 当前时间距离1970-1-1 的秒数
	 * @param pin PIN码
	 * @param challenge 挑战密码
	 * @param prn 审核密码
	 * @return R_SUCCESS - 成功;R_ERR_PIN-PIN码错误;R_ERR_PRN - 密码错误
	 */
  public abstract int verify(long ptime,String pin, String challenge,String prn);
	
	/**
	 * 生成随机码
	 * @param ptime 当前时间距离1970-1-1 的秒数
	 * @param seedlen 长度
	 * @param pwd 输出缓冲区
	 * 注意:调用者负责申请byte数组
	 * @return R_SUCCESS - 成功;R_NOT_SUPPORT - 不支持
	 */
	public  int genRandCode(long ptime, int seedlen,byte[] pwd)
	{
		// This default leaves the caller's pwd buffer untouched.
		return R_NOT_SUPPORT;
	}
	
	
	
	/**
	 * 生成动作码
	 * @param initCode 初始化码，新生成动作码必须返回这个码片
	 * @param ptime  当前时间距离1970-1-1 的秒数
	 * @param counter PIN错误次数
	 * @param actionCode 动作码
	 * @return R_SUCCESS - 成功;R_ERR_PIN-PIN码错误
	 */
	public  int genActionCode(String initCode, long ptime, int counter,int pwdLen,byte[] actionCode){
		return R_NOT_SUPPORT;
	}
	
	
	
	//获取密码
	/**
	 * 生成密码
	 * @param ptime 当前时间距离1970-1-1 的秒数
	 * @param pin PIN码
	 * @param counter PIN错误次数
	 * @param pwd 密码输入缓冲区,密码长度是根据pwd的缓冲区来决定的,例如
	 *            <li>
	 *            pwd=new byte[5]，生成的密码就是5位的<br/>
	 *            注意:调用者负责申请byte数组
	 * @return R_SUCCESS - 成功;R_ERR_PIN-PIN码错误;R_TOKEN_EXPIRY -密码过期（请重新同步）
	 */
	public int genUUK(long ptime, String pin , int counter, int pwdLen,byte[] pwd){
		// This default leaves pwd unfilled, so check the return code before reading the buffer.
		return R_NOT_SUPPORT;
	}
	
	
	/**
	 * 获取Token信息
	 * @param info 输入MAP对象,存放Token信息
	 * @return R_SUCCESS - 成功;R_IN_PARAM-输入空指针
	 */
	public abstract int tokenInfo(Map info);
	
	
	
	/**
	 * 设置私有数据
	 * @param key
	 * @param value
	 * @return  R_NOT_SUPPORT 不支持
	 */
	public int setPrivateData(String key, Object value)
	{
		return R_NOT_SUPPORT;
	}
	/**
	 * 加密私有数据
	 * @param data
	 */
	public abstract int encPdata(byte[] data);
	/**
	 * 加密私有数据
	 * @param key
	 * @param iv
	 * @param data
	 * @param mode
	 * @return
	 */
	public abstract int encPdata(byte[] key ,byte[] iv,byte[] data,byte[] mode);
	/**
	 * 取当前时间
	 * @return 1970-01-01 00:00:00 到现在的秒数
	 */
	protected long now(){
		// Integer division drops the milliseconds, for example 1700000000999 ms becomes 1700000000
		// s. This matches the seconds unit of every ptime parameter.
		return System.currentTimeMillis() / 1000;
	}
	

}
