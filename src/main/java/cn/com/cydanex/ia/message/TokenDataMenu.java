/*
 * Holds named constants in groups by prefix: two String names, boxed Integer codes for the
 * ESS_SIGN_, ESS_RADIUS_ and ESS_SM_ series, and primitive int codes for the ESS_PB_ series and
 * one error value. Values repeat across groups, so a number means something only together with its
 * group. The boxed and the primitive constants behave differently in switch labels and in ==
 * comparisons, as noted below.
 */
package cn.com.cydanex.ia.message;

public class TokenDataMenu {
	/**
	 * These are String compile-time constants, so unlike the Integer fields below they can serve
	 * as switch case labels.
	 */
	public static final String MessageRootNodeName = "Message";
	public static final String RAPID_MESSAGE_RETURNCODE = "ReturnCode";	

	/**
	 * MessageType shares the value 4 with ESS_SIGN_SYNC, and ServiceCodeName shares 5 with
	 * ESS_SIGN_RETTK.
	 */
	public static final Integer MessageType = 4;
	public static final Integer ServiceCodeName = 5;

	/**
	 * Boxed Integer fields are not constant expressions, so they cannot be switch case labels. The
	 * values here run 1 to 28 and then 30, so 29 is not assigned.
	 */
	public static final Integer ESS_SIGN_BIND = 1;
	public static final Integer ESS_SIGN_UNBIND = 2;
	public static final Integer ESS_SIGN_VERIFY = 3;
	public static final Integer ESS_SIGN_SYNC = 4;
	public static final Integer ESS_SIGN_RETTK = 5;
	public static final Integer ESS_SIGN_SETPIN = 6;
	public static final Integer ESS_SIGN_GETHOSTCODE = 7;
	public static final Integer ESS_SIGN_GETSMSOTP = 8;
	public static final Integer ESS_SIGN_UNLOCK = 9;
	public static final Integer ESS_SIGN_SMSENABLE = 10;
	public static final Integer ESS_SIGN_CHAP2_RESPONSECODE = 11;
	public static final Integer ESS_SIGN_UNLOST = 12;
	public static final Integer ESS_SIGN_PUK = 13;
	public static final Integer ESS_SIGN_UUK = 14;
	public static final Integer ESS_SIGN_CHAP2_RANDOMCODE = 15;
	public static final Integer ESS_SIGN_LOST = 16;
	public static final Integer ESS_SIGN_QUERY = 17;
	public static final Integer ESS_SIGN_DESTROY = 18;
	public static final Integer ESS_SIGN_CHANGECHLGCODE = 19;
	public static final Integer ESS_SIGN_QUERYUSERTOKEN = 20;
	public static final Integer ESS_SIGN_GETCHALLCODE = 21;
	public static final Integer ESS_SIGN_GETMBACTIVATECODE = 22;
	public static final Integer ESS_SIGN_MBENABLE = 23;
	public static final Integer ESS_SIGN_CHAPVERIFY = 24;
	public static final Integer ESS_SIGN_RESETSTATPWD =25;
	public static final Integer ESS_SIGN_ACTIVATECODE = 26;
	public static final Integer ESS_SIGN_USER_BINDMOBILE = 27;//用户绑定手机动态令牌
	public static final Integer ESS_SIGN_USER_MOBILEACTIVE = 28;//用户激活手机动态令牌
	public static final Integer ESS_SIGN_VERIFY_DYPASSWORD = 30;

	/**
	 * 40 and 41 also appear among the int ids as ESS_PB_RESID and ESS_PB_GRPNAME.
	 */
	public static final Integer ESS_RADIUS_SHAREDSECRET = 40;
	public static final Integer ESS_RADIUS_RESOURCEID = 41;

	/*管理端*/
	public static final Integer ESS_SERVERMANAGER = 9999;
	/**
	 * 1000, 2000 and 9999 lie outside the -128 to 127 range that boxing must share. Two boxes of
	 * these values therefore need not be the same object, and == between them can be false.
	 */
	public static final Integer ESS_SM_HACHECK = 1000;
	public static final Integer ESS_SM_PUBPRARM = 2000;

	/**
	 * Primitive int constants, usable directly as switch labels or int arguments. They run 0 to
	 * 38, 40 to 49 and 55, leaving 39 and 50 to 54 unused.
	 */
	public static final int ESS_PB_DEVICEID                   = 0;
    public static final int ESS_PB_DEVICESN                   = 1;
    public static final int ESS_PB_DYPASSWORD                 = 2;
    public static final int ESS_PB_PIN                        = 3;
    public static final int ESS_PB_PRIVATE_DATA               = 4;
    public static final int ESS_PB_SPECIAL_DATA               = 5;
    public static final int ESS_PB_RETCODE                    = 6;
    public static final int ESS_PB_RETSTRING                  = 7;
    public static final int ESS_PB_TRANSCONTENT               = 8;
    public static final int ESS_PB_CHALLCODE                  = 9;
    public static final int ESS_PB_FSTDYPWD                   = 10;
    public static final int ESS_PB_SECDYPWD                   = 11;
    public static final int ESS_PB_KEY1                       = 12;
    public static final int ESS_PB_KEY2                       = 13;
    public static final int ESS_PB_KEY3                       = 14;
    public static final int ESS_PB_KEY4                       = 15;
    public static final int ESS_PB_LOST_FLAG                  = 16;
    public static final int ESS_PB_LOCK_FLAG                  = 17;
    public static final int ESS_PB_ASSIGNED_FLAG              = 18;   
    public static final int ESS_PB_ENABLED_FLAG               = 19;
    public static final int ESS_PB_CANCEL_FLAG                = 20;
    public static final int ESS_PB_PIN_FLAG                   = 21;
    public static final int ESS_PB_DATE_BIRTH                 = 22;
    public static final int ESS_PB_DATE_IMPORT                = 23;
    public static final int ESS_PB_DATE_DEATH                 = 24;
    public static final int ESS_PB_RANDOMCODE                 = 25;
    public static final int ESS_PB_CREDATA                    = 26;
    public static final int ESS_PB_PUKCODE                    = 27;
    public static final int ESS_PB_UUKCODE                    = 28;
    public static final int ESS_PB_HOSTCODE                   = 29; 
    public static final int ESS_PB_CHAP2_VERIFYCODE           = 30;
    public static final int ESS_PB_MB_ACTIVATE_CODE           = 31;
    public static final int ESS_PB_MB_INIT_CODE               = 32;
    public static final int ESS_PB_SERVICENUM                 = 33;
    public static final int ESS_PB_DEVICESN_NEW               = 34;
    public static final int ESS_PB_USERID                     = 35;
    public static final int ESS_PB_ALLDEVICE                  = 36;
    public static final int ESS_PB_IPASSWORD                  = 37;
    public static final int ESS_PB_HOSTPASSWORD               = 38;
    public static final int ESS_PB_RESID                      = 40;
    public static final int ESS_PB_GRPNAME                    = 41;
    
    public static final int ESS_PB_LOGINNAME				  = 42;
    public static final int ESS_PB_CHAPPASSWORD			  = 43;
    public static final int ESS_PB_CHAPCHALLENGE			  = 44;
    public static final int ESS_PB_OLDPASSWD				  = 45;
    public static final int ESS_PB_NEWPASSWROD			  = 46;
    public static final int ESS_PB_RADIUSORGCODE		  = 47;//RADIUS认证域
    public static final int ESS_PB_RADIUSCLIENTAUTHIP  = 48;//RADIUS认证客户端IP
    /**
     * Has no ESS_PB_ prefix but continues the same sequence at 49.
     */
    public static final int RADIUS_STRATEGY_SECRET			  = 49;//RADIUS策略对应的策略密钥
    
    /**
     * If used as a Message parameter id, the setters pad the list to id + 1 slots, so setting only
     * this id creates 56 slots, 55 of them null.
     */
    public static final int ESS_PB_ORG_CODE                   = 55;

    /**
     * Declared as a primitive int, outside the ranges of both the ESS_SIGN_ and ESS_PB_ series.
     */
    public static final int ESS_ERR_INFO_9999                 = 3009999;
}
