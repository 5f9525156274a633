/*
 * Runs a demonstration of SM3-based one-time passcodes and PIN-protected storage of private data.
 * Init derives the secret key g_SK from an init code, sensitive data and control parameters, and
 * reads the step, passcode length and error limit from the control bytes. Three generators then
 * turn the elapsed time step since g_Birth into a passcode: time-synchronised, real-time with a
 * per-call counter, and challenge-bound. Each one truncates an HMAC-SM3 digest into decimal
 * digits. EnPrivate, DePrivate and ChangePIN seal data with an SM4 key derived from a PIN, then
 * check and open it again. Init must run before any generator, because they all read g_SK, g_Step
 * and g_PRNLen.
 */
package cn.com.cydanex.ia.message.encrypt;

public class SmTest {
	
	
	final static int SM3_DIGESTSIZE = 32; 
	/**
	 * Indexed by the digit count, so the passcode length must be 0 to 8, and the result of the
	 * modulo has at most that many digits.
	 */
	final static int digits_power[] = // 10^0,10^1,10^2,10^3,...,10^8
	{
		1,10,100,1000,10000,100000,1000000,10000000,100000000
	};
	static byte g_initCode[] = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48}; //"1234567890";
	static byte g_sCode[] = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 49, 50, 51, 52, 53, 54}; // "1234567890123456"
	static byte g_aCode[] = {48, 48, 57, 57, 50, 51, 52, 53, 54, 55, 56, 49, 50, 51, 52, 53};  //"0099234567812345"

	/**
	 * Filled by Init with HMAC-SM3 and used as the HMAC key by every passcode generator; g_Birth
	 * is subtracted from the pass time before it is divided by g_Step.
	 */
	static byte g_SK[] = new byte[32]; //secret key;
	static int g_Birth = 0; //birth time;
	static int g_Step = 30; //pass-code display step, seconds;
	static int  g_PRNLen = 6; // pass-code length, digits ;
	static int  g_MAXERROR = 9; // the number of continuous error-passcode; 
	/**
	 * Goes up on each GenRTPasscode call and is reset to 0 by GenPasscode; its value becomes the
	 * last digit of the real-time passcode.
	 */
	static byte g_Lc = 0;  // 实时口令计数器;
	
	static byte[] g_SALT = new byte[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19}; //for PKCS12, salt;
	
	
	// 显示一个字节;
	static void display(byte x)
	{
		// Masking removes sign extension, so a byte such as -1 prints as ff and not as a negative
		// number.
		int b = x & 0xff;
		if(b < 16)
			System.out.print("0"+Integer.toHexString(b)+" ");
		else
			System.out.print(Integer.toHexString(b)+" ");
	}
	// 显示数据;
	static void display(byte text[], int textlen)
	{
		for(int i = 0 ; i < textlen ; i++)
		{
			display(text[i]);
			// Starts a new line after every 16th byte.
			if(i % 16 == 15)
				System.out.println();
		}
		System.out.println();
	}
	// 产生派生密钥片段;
	static void derive_u_sm3(byte[] pwd, int pwd_len, byte[] salt, int salt_len, int iterations, byte[] u, int b)
	{
		int c,i;	
		byte[] j = new byte[SM3_DIGESTSIZE];
		byte[] k = new byte[SM3_DIGESTSIZE];
		// Holds the salt followed by the 4-byte block number, so salt_len can be at most 124.
		byte[] init = new byte[128];
		byte[] counter = new byte[4];
		Mem.memset(counter, 0, 4);
		//设置“块号“标识;
		counter[3] = (byte)b;
		// 连接盐与块号;
		Mem.memcpy(init, salt, salt_len);
		// The block number is written big-endian in the 4 bytes after the salt, but only its low
		// byte is set.
		Mem.memcpy(init, salt_len, counter, 0, 4);
		// 生成 j = HMAC（口令，盐+块号）;
		Sm3.hmac_sm3(pwd, pwd_len, init, salt_len+4, j);
		// 拷贝数据 u = j;
		Mem.memcpy(u, j, SM3_DIGESTSIZE);

		// 循环固定次数;
		for (c = 1; c < iterations; c++)
		{
			// 生成中间数据 k = HMAC（口令，j）;
			Sm3.hmac_sm3(pwd, pwd_len, j, SM3_DIGESTSIZE, k);
			//逐字节异或; u = u ^ k;
			for (i = 0; i < SM3_DIGESTSIZE; i++)
			{
				// u collects the XOR of every HMAC round, and j takes k as the input of the next
				// round; with iterations = 1 the loop body never runs and u is just the first
				// HMAC.
				u[i] ^=  k[i];
				j[i] = k[i];
			}
		}
	}
	// 产生派生密钥;//length of dk and u;
	static void derive_key_sm3(byte[] pwd, int pwd_len, byte[] salt, int salt_len, int iterations, byte[] dk, int dklen)
	{
		// Number of 32-byte blocks, rounded up, and r is the bytes taken from the last block:
		// dklen 16 gives l=1 and r=16, while dklen 40 gives l=2 and r=8.
		int l = (dklen%SM3_DIGESTSIZE != 0 ? (dklen/SM3_DIGESTSIZE)+1 : dklen/SM3_DIGESTSIZE); //dkLen / hLen;
		int r = dklen - (l - 1) * SM3_DIGESTSIZE; // 最后一个块的字节数dkLen - (l - 1) * hLen;
		byte[] u =  new byte[SM3_DIGESTSIZE];
		int b;
		// 除了最后一块，其余每一块;	
		for (b = 1; b < l; b++)
		{
			derive_u_sm3(pwd, pwd_len, salt, salt_len, iterations, u, b);
			Mem.memcpy(dk, (b - 1) * SM3_DIGESTSIZE, u, 0, SM3_DIGESTSIZE);
		}
		// 最后一块;
		derive_u_sm3(pwd, pwd_len, salt, salt_len, iterations, u, b);
		// The loop leaves b equal to l, so the last block always uses block number l.
		Mem.memcpy(dk, (l - 1) * SM3_DIGESTSIZE, u, 0, r);
	}
	
	// 产生4字节口令;;
	static int gethotpvalue_sm3(byte[] key, int keylen, long counter, int digits)
	{
	  byte[] text = new byte[8];
	  byte[] digest = new byte[SM3_DIGESTSIZE]; // by sm3
	  
	  // Writes the counter into 8 bytes, most significant byte first.
	  for (int i = text.length-1; i >= 0; i--)
	  {
	    text[i] = (byte)(counter&0xff);
	    counter >>>= 8;
	  }
	  // by sm3
	  Sm3.hmac_sm3(key,keylen,text, text.length,digest);
	
	  // The mask limits offset to at most 27, so offset+3 stays inside the 32-byte digest.
	  int offset = digest[31] & 0x1b;
	  int binary =
	      ((digest[offset] & 0x7f) << 24) |
	      ((digest[offset+1] & 0xff) << 16) |
	      ((digest[offset+2] & 0xff) << 8)  |
	       (digest[offset+3] & 0xff);
	  // Clearing the top bit keeps binary non-negative, so the result is in the range 0 to
	  // 10^digits − 1.
	  return binary % digits_power[digits];
	}
	
	// 产生4字节口令;
	static int gethotpvalue_sm3_ex(byte[] key, int keylen, long counter, int digits)
	{
	  byte[] text = new byte[8];
	  byte[] digest = new byte[SM3_DIGESTSIZE]; // by sm3
	  
	  // Same truncation as gethotpvalue_sm3, but the 8 counter bytes come from Sm4.long2byte.
	  Sm4.long2byte(text, 0, counter);
	  // by sm3
	  Sm3.hmac_sm3(key,keylen,text, text.length,digest);
	
	  int offset = digest[31] & 0x1b;
	  int binary =
	      ((digest[offset] & 0x7f) << 24) |
	      ((digest[offset+1] & 0xff) << 16) |
	      ((digest[offset+2] & 0xff) << 8)  |
	       (digest[offset+3] & 0xff);
	  return binary % digits_power[digits];
	}
	// 产生4字节口令;任意长度(BYTE)挑战
	static int gethotpvalue_sm3_ex2(byte[] key, int keylen, byte[] counter, int counter_len, int digits)
	{
	  byte[] text = new byte[64];
	  byte[] digest = new byte[SM3_DIGESTSIZE]; // by sm3
	  Mem.memset(text, 0, text.length);
	  // counter_len can be at most 64, and only the first counter_len bytes go into the HMAC.
	  Mem.memcpy(text, counter, counter_len);
	  // by sm3
	  Sm3.hmac_sm3(key,keylen,text, counter_len,digest);
	
	  int offset = digest[31] & 0x1b;
	  int binary =
	      ((digest[offset] & 0x7f) << 24) |
	      ((digest[offset+1] & 0xff) << 16) |
	      ((digest[offset+2] & 0xff) << 8)  |
	       (digest[offset+3] & 0xff);
	  return binary % digits_power[digits];
	}
	
	/**
	 * The key is HMAC-SM3, keyed with the first 10 init-code bytes, over 16 sensitive bytes
	 * followed by 16 control bytes. aCode[0] '0', '1' or '2' sets a step of 60, 45 or 30 seconds,
	 * and any other value keeps the current step. aCode[1] '0' or '1' sets 6 or 8 digits. aCode[2]
	 * minus '0' gives the error limit.
	 */
	static int  Init(byte[] initCode,byte[] sCode, byte[] aCode)  //always return 0;
	{
		// g_initCode: STEP1 - 随机初始化码;
		// g_sCode: STEP2 - 安全敏感数据;
		// g_aCode: STEP3 - 控制参数
		
		// 拼装密码: 安全敏感数据（PIN）+控制参数(参数);
		byte[] text = new byte[SM3_DIGESTSIZE];
		Mem.memcpy(text,sCode,16);
		Mem.memcpy(text,16, aCode, 0, 16);
		// 计算出〖安全密钥〗;
		Sm3.hmac_sm3(initCode,10,text, SM3_DIGESTSIZE, g_SK);	
		
		// 解析出〖控制参数〗;
		//g_Step 
        if ( aCode[0] == '0')
            g_Step = 60;	
        else if ( aCode[0] =='1')
            g_Step = 45;
        else if ( aCode[0] == '2')
            g_Step = 30;
        //g_PRNLen 
        if ( aCode[1] == '0')
            g_PRNLen = 6;
        else if ( aCode[1] == '1')
            g_PRNLen = 8;
        // g_MAXERROR
        g_MAXERROR = aCode[2]-'0';
  return 0;
	}
// 生成时间同步-口令	
	static int GenPasscode(int passtime)
	{
	  // Two pass times in the same g_Step window give the same counter and so the same passcode.
	  int ihotp = gethotpvalue_sm3(g_SK, SM3_DIGESTSIZE, (passtime-g_Birth)/g_Step , g_PRNLen);
	  g_Lc=0;
	  return ihotp;
	}
// 生成实时口令	 //
	static int GenRTPasscode(int passtime)
	{
		int i=0;
		// 记数器超阈值;
		if(g_Lc > 9)
		{
			// The counter is allowed from 0 to 9, so the eleventh call after a reset returns -1
			// until GenPasscode resets it.
			i = -1;
		}
		else
		{
		    byte[] rc = new byte[16];
		    Mem.memset(rc,0,rc.length);
		    // The counter takes the last byte of a zeroed 16-byte block.
		    rc[15] = g_Lc;

		    byte[] rc_time = new byte[4];
		    int trc_time = (passtime-g_Birth)/g_Step;
		    
		    // Time step, most significant byte first.
		    rc_time[0] = (byte)((trc_time>>>24)&0xFF);
		    rc_time[1] = (byte)((trc_time>>>16)&0xFF);
		    rc_time[2] = (byte)((trc_time>>>8 &0xFF));
		    rc_time[3] = (byte)(trc_time & 0xFF);
		    
		    // 计算〖挑战-标识〗;
		    byte[] cstep = new byte[SM3_DIGESTSIZE];
		    // Both blocks are combined into a digest, and the 64-bit challenge is read from its
		    // start.
		    Sm3.csum_ex(rc_time, 4, rc,16,cstep);
		    // 转化 〖挑战-标识〗;;
		    long lstep = Sm4.byte2long(cstep, 0);
		    int ihotp = gethotpvalue_sm3_ex(g_SK, SM3_DIGESTSIZE, lstep , g_PRNLen);
		    // A 6-digit code such as 123456 with g_Lc 3 becomes 1234563, so the counter shows as
		    // the last digit.
		    i = ihotp*10+g_Lc;
		    g_Lc++;
		}

	    return i;
	}
// 生成任意挑战口令	
	static int GenCHPasscode(int passtime, byte[] subscribe, int subs_len)
	{	
    byte[] astime = new byte[20];
    Mem.memset(astime, 0, astime.length);
    Mem.memcpy(astime, subscribe, subs_len);
    int ctime = (passtime-g_Birth)/g_Step;
    
    // The challenge fills bytes 0 to 15, and the time step is written big-endian into bytes 16 to
    // 19.
    astime[16] = (byte)((ctime >>>24)%256) ;
    astime[17] = (byte)((ctime >>>16)%256) ;
    astime[18] = (byte)((ctime >>>8 )%256) ;
    astime[19] = (byte)(ctime%256) ;
    return gethotpvalue_sm3_ex2(g_SK, SM3_DIGESTSIZE, astime, 20, g_PRNLen);	
	}
	
	
// 加密;	
	static int EnPrivate(byte[] pridata, int plen, byte[]out, byte[]acPwd, byte[] acSalt)
	{
		byte[] dk = new byte[16]; // (KEY);
		// 50 iterations make a 16-byte key, and exactly 20 salt bytes are read whatever the length
		// of acSalt.
		derive_key_sm3(acPwd, acPwd.length, acSalt, 20, 50, dk, 16);
	  System.out.print("加密密钥:\n");
	  display(dk,16);
	  
		int len = plen;
		// Pads with zeros up to a multiple of 16, so plen 35 becomes 48.
		if(len% 16 != 0)
		    len = (len / 16+1)*16;
		
		byte[] bufIn = new byte[len];
		Mem.memset(bufIn,0,len);
		Mem.memcpy(bufIn, pridata, plen);
		Sm4 sm4  = new Sm4(Mem.ba2ia(dk,dk.length,false), 1);
		sm4.Encrypt(bufIn,out);
		
		// Layout is ciphertext, then the 20-byte salt, then a 32-byte SM3 digest of both, so out
		// needs len+52 bytes.
		Mem.memcpy(out,len, acSalt, 0, 20);
		byte[] buff = new byte[SM3_DIGESTSIZE];
		Sm3.csum(out, len+20, buff);
		Mem.memcpy(out,len+20, buff, 0, buff.length);
		
		// For plen 35 this gives 48+20+32 = 100.
		return len+20+buff.length;
	}
	
	
// 解密;
	static int DePrivate(byte[] dedata, int dlen, byte[]out, byte[]acPwd)
	{
	  byte[]digestOUT = new byte[SM3_DIGESTSIZE];	
	  // Recomputes the digest over everything except the last 32 bytes and returns -1 if it
	  // differs from the stored one.
	  Sm3.csum(dedata,dlen-SM3_DIGESTSIZE,digestOUT);
	  if(Mem.memcmp(digestOUT,0, dedata,dlen-SM3_DIGESTSIZE, SM3_DIGESTSIZE) != 0)
	  	return -1;
	  // The 52 subtracted below is the 20-byte salt plus the 32-byte digest.
	  byte[] dk = new byte[16]; // (KEY);
		// 盐位于密文之后、摘要之前;
		derive_key_sm3(acPwd, acPwd.length, Mem.sub_array(dedata, dlen-52, dedata.length-(dlen-52)), 20, 50, dk, 16);
		System.out.print("解密密钥:\n");
		display(dk,16);
		Sm4 sm4  = new Sm4(Mem.ba2ia(dk,dk.length,false), 1);
		sm4.Decrypt(Mem.sub_array(dedata, 0, dlen-52), out);
		
		// Returns the padded length, for example 48 for 35 bytes of plaintext, not the original
		// length.
		return dlen-52;
	}
	
	
	static int ChangePIN(byte[] oldPIN, byte[] newPIN, byte[] dedata, int dlen, byte[]newdata)
	{
		byte[] temp = new byte[dlen];
		int nTemp = DePrivate(dedata,dlen,temp, oldPIN);
		if(nTemp<0)
		  return -1;
		// nTemp equals dlen-52, which is where the old salt begins, so the re-encrypted data keeps
		// the same salt.
		return EnPrivate(temp, nTemp,newdata, newPIN, Mem.sub_array(dedata, nTemp, dedata.length-nTemp));
	}
	
	
	public static void main(String args[])
	{
	  	byte cPrivate[] = new byte[1024];//私有数据区;
	  	byte[] PIN = {49, 50, 51, 52, 53, 54}; //"123456";		
		
	  //初始化;
		Init(g_initCode, g_sCode,g_aCode);
		//关联存储私有数据区;
		Mem.memcpy(cPrivate, g_SK, 32);
		// The private area is the 32-byte key followed by the first 3 control bytes, 35 bytes in
		// all.
		Mem.memcpy(cPrivate, 32, g_aCode, 0, 3); //控制参数前3字节;
		System.out.printf("私有数据:\n");
		display(cPrivate,35);
		// 时间同步：
      int nTime = 12345;
      int nHotp = GenPasscode(nTime);
      System.out.print("passcode:"+nHotp+" , pass-time:"+nTime+"\n");
      // Moves one full step ahead, so the second time-synchronised code uses the next counter.
      nTime +=g_Step;
      nHotp = GenPasscode(nTime);
      System.out.print("passcode:"+nHotp+" , pass-time:"+nTime+"\n");
      // 实时运算;
      for(int i=0; i<10;i++)
      {
          // The ten calls use counter values 0 to 9, and each succeeds; g_Lc ends at 10.
          nTime+=1;
          nHotp = GenRTPasscode(nTime);
          System.out.print("realtime passcode:"+nHotp+" , pass-time:"+nTime+", LC:"+g_Lc+"\n");
      }
      // 带挑战口令;
      byte[] pChallenge = new byte[8]; //"12345678";
      pChallenge[0] = '1';
      pChallenge[1] = '2';
      pChallenge[2] = '3';
      pChallenge[3] = '4';
      pChallenge[4] = '5';
      pChallenge[5] = '6';
      pChallenge[6] = '7';
      pChallenge[7] = '8';
      nHotp = GenCHPasscode(nTime, pChallenge, pChallenge.length);
      System.out.print("challenge passcode:"+nHotp+" , pass-time:"+nTime+", challenge:" +new String(pChallenge)+"\n");
      
     //数据加解密：
      byte[] enbuf = new byte[128];
      System.out.printf("明文数据:\n");
      display(cPrivate,35);
      // 35 bytes seal into 100, which fits in the 128-byte buffers.
      int nEn = EnPrivate(cPrivate, 35, enbuf, PIN, g_SALT);
      System.out.printf("密文数据("+nEn+"):\n");
      display(enbuf, nEn);
      
      // de;
      byte[] debuf = new  byte[128];
      // On success debuf holds the 48 padded bytes, and the first 35 match cPrivate.
      int nDe = DePrivate(enbuf, nEn, debuf, PIN);
      if(nDe < 0)
      {
          System.out.printf("解密失败" +"\n");
      }
      System.out.printf("解密数据("+nDe+"("+35+")字节):\n");
      display(debuf, nDe);
      
     // 修改PIN
      byte[] NEWPIN = {49, 49, 49, 49, 49, 49};//"111111";
      byte[] newEN = new byte[128];
      int nNewLen = ChangePIN(PIN, NEWPIN, enbuf,nEn,newEN);
      System.out.printf("新PIN，密文数据(%d):\n",nNewLen);
      display(newEN,nNewLen);
      // de;
      nDe = DePrivate(newEN,nNewLen,debuf, NEWPIN);
      if(nDe<0)
      {
          System.out.printf("解密失败" +"\n");
      }
      System.out.printf("新PIN，解密数据(%d(%d)字节):\n",nDe,35);
      display(debuf,nDe);
	}
	
}
