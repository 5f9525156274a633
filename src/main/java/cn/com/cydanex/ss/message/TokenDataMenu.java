/*
 * Gathers constants for messages: a root-node name, two boxed Integer root attribute keys, and a
 * return-code attribute name. It also holds the ESS_PB_ group, which its comment calls message
 * parameter keys, the server-manager constants, and the ESS_SS_ group. Only int values appear
 * here; none is checked or used in this class.
 */
package cn.com.cydanex.ss.message;

public class TokenDataMenu {

	// 以下为消息根节点名称
	public static final String MessageRootNodeName = "Message";
	
	// 以下为消息根节点属性key(0)
	public static final Integer MessageType = 4;
	
	/**
	 * This is a boxed Integer like MessageType, unlike the int constants below.
	 */
	public static final Integer ServiceCodeName = 3;
	
	// 以下为消息根节点属性value
	public static final String RAPID_MESSAGE_RETURNCODE = "ReturnCode";
	
	// 以下为消息参数key
	public static final int 	ESS_PB_DEVICEID = 0;
	/**
	 * ESS_PB_ values run from 0 to 38 without gaps, so each one can index a Message parameter slot
	 * directly.
	 */
	public static final int 	ESS_PB_DEVICESN = 1;
	public static final int 	ESS_PB_DYPASSWORD = 2;
	public static final int 	ESS_PB_PIN = 3;
	public static final int 	ESS_PB_PRIVATE_DATA = 4;
	public static final int 	ESS_PB_SPECIAL_DATA = 5;
	public static final int 	ESS_PB_RETCODE = 6;
	public static final int 	ESS_PB_RETSTRING = 7;
	public static final int 	ESS_PB_TRANSCONTENT = 8;
	public static final int 	ESS_PB_CHALLCODE = 9;
	public static final int 	ESS_PB_FSTDYPWD = 10;
	public static final int 	ESS_PB_SECDYPWD = 11;
	public static final int 	ESS_PB_KEY1 = 12;
	public static final int 	ESS_PB_KEY2 = 13;
	public static final int 	ESS_PB_KEY3 = 14;
	public static final int 	ESS_PB_KEY4 = 15;
	public static final int 	ESS_PB_LOST_FLAG = 16;
	public static final int 	ESS_PB_LOCK_FLAG = 17;
	public static final int 	ESS_PB_ASSIGNED_FLAG = 18;
	public static final int 	ESS_PB_ENABLED_FLAG = 19;
	public static final int 	ESS_PB_CANCEL_FLAG = 20;
	public static final int 	ESS_PB_PIN_FLAG = 21;
	public static final int 	ESS_PB_DATE_BIRTH = 22;
	public static final int 	ESS_PB_DATE_IMPORT = 23;
	public static final int 	ESS_PB_DATE_DEATH = 24;
	public static final int 	ESS_PB_RANDOMCODE = 25;
	public static final int 	ESS_PB_CREDATA = 26;
	public static final int 	ESS_PB_PUKCODE = 27;
	public static final int 	ESS_PB_UUKCODE = 28;
	public static final int 	ESS_PB_HOSTCODE = 29;
	public static final int 	ESS_PB_CHAP2_VERIFYCODE = 30;
	public static final int 	ESS_PB_MB_ACTIVATE_CODE = 31;
	public static final int 	ESS_PB_MB_INIT_CODE = 32;
	public static final int 	ESS_PB_SERVICENUM = 33;
	public static final int 	ESS_PB_DEVICESN_NEW = 34;
	public static final int 	ESS_PB_USERID = 35;
	public static final int 	ESS_PB_ALLDEVICE = 36;
	public static final int 	ESS_PB_IPASSWORD = 37;
	public static final int 	ESS_PB_HOSTPASSWORD = 38;
	
	/**
	 * The ESS_PB_ numbering skips 39 and resumes at 40–44. A Message that sets 44 grows to 45
	 * slots.
	 */
	public static final int 	ESS_PB_RESID = 40;
	public static final int 	ESS_PB_GRPNAME = 41;
	public static final int 	ESS_PB_LOGINNAME = 42;
	public static final int 	ESS_PB_CHAPPASSWORD = 43;
	public static final int 	ESS_PB_CHAPCHALLENGE = 44;
 
 
 /**
  * These four values lie outside 1–25, so none equals an ESS_SS_ value.
  */
 public static final int ESS_SERVERMANAGER = 9999;
 public static final int ESS_ERR_INFO_9999 = 3009999;
 public static final int ESS_SM_HACHECK = 1000;
 public static final int ESS_SM_PUBPRARM = 2000;
 
 
 /**
  * Together with ESS_SS_QUERY at the end, the ESS_SS_ constants use each value from 1 to 25
  * exactly once. All of them fit in the 8 bits that MessageHeader keeps for a service code.
  */
 public static final int ESS_SS_BIND = 1;
 public static final int ESS_SS_UNBIND = 2;
 public static final int ESS_SS_VERIFY = 3;
 public static final int ESS_SS_SYNC = 4;
 public static final int ESS_SS_RETTK = 5;
 public static final int ESS_SS_SETPIN = 6;
 public static final int ESS_SS_GETHOSTCODE = 7;
 public static final int ESS_SS_GETSMSOTP = 8;
 public static final int ESS_SS_UNLOCK = 9;
 public static final int ESS_SS_SMSENABLE = 10;  //短信类服务 开通-关闭 操作
 public static final int ESS_SS_CHAP2_RESPONSECODE = 11; //CHAP2本地响应数据
 public static final int ESS_SS_UNLOST = 12;
 public static final int ESS_SS_PUK = 13;
 public static final int ESS_SS_UUK = 14;
 public static final int ESS_SS_CHAP2_RANDOMCODE = 15; //CHAP2随机因子请求
 
 public static final int ESS_SS_LOST = 16;
 public static final int ESS_SS_DESTROY = 18;
 public static final int ESS_SS_CHANGECHLGCODE = 19;
 public static final int ESS_SS_QUERYUSERTOKEN = 20;
 public static final int ESS_SS_GETCHALLCODE = 21;
 public static final int ESS_SS_MBENABLE = 23;  //手机令牌服务 开通-关闭 操作
 /**
  * Declared after ESS_SS_MBENABLE even though its value, 22, is lower; declaration order carries
  * no meaning here.
  */
 public static final int ESS_SS_GETMBACTIVATECODE = 22; //手机令牌激活码获取 
 public static final int ESS_SS_CHAPVERIFY = 24;   // CHAP远程校验
 public static final int ESS_SS_ACTIVATECODE = 25;

 
 
 /**
  * Fills 17, the one gap between ESS_SS_LOST (16) and ESS_SS_DESTROY (18).
  */
 public static final int ESS_SS_QUERY = 17;
}
