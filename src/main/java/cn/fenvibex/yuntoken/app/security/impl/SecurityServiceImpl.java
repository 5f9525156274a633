/*
 * Runs the token lifecycle on top of one SharedPreferences store. Activation writes the token
 * parameters and an SM4-encrypted seed, password generation reads them back, and sync stores a
 * minute offset that later passwords subtract from the clock. Online activation and sync go
 * through a TokenService client whose client id and key are fetched once and then cached in the
 * same preferences. The offline initToken must succeed before genDypassword, genDypasswordByTime
 * or sync(String) can work, because those parse "prnlen" and "step" and decrypt "seedkey". PIN
 * handling stores only an SM3 digest in hex.
 */
package cn.fenvibex.yuntoken.app.security.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.bailian.tokenapp.R;
import cn.com.cydanex.ia.bean.Result;
import cn.com.cydanex.ia.message.TokenDataMenu;
import cn.com.cydanex.ia.trans.TokenService;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.util.BUtil;
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.com.cydanex.token.lg.impl.SM3;
import cn.fenvibex.yuntoken.app.util.SM4;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;
import cn.fenvibex.yuntoken.app.view.ApplicationContext;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * desc ："动态密码生成实现"
 */
public class SecurityServiceImpl implements SecurityService {

    /**
     * Source of the digits in the random number that is sent when client keys are first requested.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 创建令牌
     */
    @Override
    public boolean initToken(String initcode, String serial, String activecode) {
        Context mContext = ApplicationContext.getContext();

        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // 生效时间的处理
        String step = "";
        // The first character of the activation code picks the time step in seconds: '0' gives 60,
        // '1' gives 45 and '2' gives 30. Any other character leaves step as an empty string.
        if (activecode.charAt(0) == '0')
            step = "60";
        if (activecode.charAt(0) == '1')
            step = "45";
        if (activecode.charAt(0) == '2')
            step = "30";
        // 认证密码的位数
        String prnlen = "";
        // The second character picks the password length: '0' means 6 digits and anything else
        // means 8.
        if (activecode.charAt(1) == '0') {
            prnlen = "6";
        } else {
            prnlen = "8";
        }

        // 最大容错数字
        String max_err_count = activecode.substring(2, 3);

        // Characters 4 to 9 of the activation code must match a check value derived from the init
        // code, so a mismatched code is rejected before anything is written.
        boolean checkActivecode = SecurityUtil.checkActiveCode(activecode,
                initcode, Integer.parseInt(prnlen));
        if (!checkActivecode) {
            Log.e(SystemAttributes.APP_LOG_KEY, "ActiveCode not match!");
            return false;
        }

        // The seed is HMAC-SM3 over the serial and activation code, keyed by the init code. It is
        // stored only in encrypted form below.
        byte[] sk = SecurityUtil.genSeed(activecode, serial, initcode);
        Log.d(ConfUtil.APP_LOG_KEY, "令牌激活成功");

        editor.putString("sn", serial);
        editor.putString("initcode", initcode);
        editor.putString("activecode", activecode);
        editor.putString("step", step);
        editor.putString("lock_time_span", "10");
        editor.putString("max_err_count", max_err_count);
        editor.putString("cur_err_count", "0");
        // The activation time is stored in whole seconds since the epoch.
        editor.putString("birth", (System.currentTimeMillis() / (1000)) + "");
        editor.putString("prnlen", prnlen);
        editor.putString("title", mContext.getString(R.string.app_name));
        editor.putString("version", ApplicationContext.getVersion());
        editor.putString("type", "dypassword");
        // The seed is stored SM4-encrypted as hex under "seedkey". genDypasswordByTime and
        // sync(String) decrypt it with the same key and mode argument, so all three must stay in
        // step.
        SM4 sm4 = new SM4("yuntoken".getBytes(), 1);

        editor.putString("seedkey", BUtil.getHexString(sm4.Encrypt(sk)));
        editor.putString("enabletype", "offline");
        // apply writes to disk in the background, but readers of the same preferences object see
        // the new values at once.
        editor.apply();
        return true;

    }

    /**
     * 在线创建令牌
     */
    @Override
    public boolean initToken(String initcode, String serial) {
        // This is null when no client id and key could be obtained or saved.
        TokenService ts = getTokenService();
        if (ts == null)
            return false;
        SharedPreferences mySharedPreferences = ApplicationContext.getContext().getSharedPreferences(
                SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        Result res;
        try {
            // The server supplies the activation code for this device id, init code and serial.
            // Only return code 3000000 counts as success.
            res = ts.getMActivateCode(ConfUtil.get("mobile.deviceid"),
                    initcode, serial);
            if (res.getRetCode() != 3000000) {
                Log.e(SystemAttributes.APP_LOG_KEY, "获取激活码失败,返回码：" + res.getRetCode());
                return false;
            }
            String activecode = res.getAttribute(TokenDataMenu.ESS_PB_MB_ACTIVATE_CODE).toString();
            // Local activation runs first, so the seed exists for the password sent to the server
            // next.
            if (!initToken(initcode, serial, activecode))
                return false;
            // This is a current-time password with no challenge, which shows the server that the
            // local seed matches.
            String pwd = genDypasswordByTime(System.currentTimeMillis() / 1000,
                    null);
            res = ts.mUserActive(ConfUtil.get("mobile.deviceid"), serial,
                    initcode, activecode, pwd);
            if (res.getRetCode() != 3000000) {
                Log.e(SystemAttributes.APP_LOG_KEY, "激活令牌失败！返回码："
                        + res.getRetCode() + " 返回信息："
                        + res.getAttribute(TokenDataMenu.ESS_PB_RETSTRING));
                // A server rejection wipes the whole preferences file, including the token just
                // stored and the cached client id and key.
                editor.clear().apply();
                return false;
            }
            Log.d(SystemAttributes.APP_LOG_KEY,
                    "返回码为:" + res.getRetCode() + " 返回信息:"
                            + res.getAttribute(TokenDataMenu.ESS_PB_RETSTRING));
            SharedPreferences.Editor editor2 = ApplicationContext.getContext().getSharedPreferences(
                    SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE).edit();
            // This only marks the activation as online; every other value comes from the offline
            // initToken call.
            editor2.putString("enabletype", "online").apply();
            return true;
        } catch (Exception e) {
            // Any exception, such as a null attribute on toString, ends in false, and token values
            // already stored stay in place.
            Log.e(SystemAttributes.APP_LOG_KEY, "令牌在线激活失败", e);
        }
        return false;
    }

    /**
     * 生成动态密码
     */
    @Override
    public String genDypassword(int challenge) {
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        // "synctime" is the clock offset in minutes saved by sync(String); it is zero before any
        // sync.
        String synctime = mySharedPreferences.getString("synctime", "0");
        long sync = Long.parseLong(synctime);
        // For example, an offset of 2 moves the time back 120 seconds before the password is
        // computed.
        String password = genDypasswordByTime(
                (System.currentTimeMillis() / 1000) - 60 * sync, challenge);
        StringBuilder ret = new StringBuilder();

        // The digits are separated by single spaces for display, so "123456" becomes "1 2 3 4 5
        // 6".
        for (int i = 0; i < password.length(); i++) {
            ret.append(password.charAt(i));
            if (i != password.length() - 1)
                ret.append(" ");
        }
        return ret.toString();
    }

    /**
     * 根据时间生成动态密码
     */
    public String genDypasswordByTime(long time, Integer challenge) {
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        SM4 sm4 = new SM4("yuntoken".getBytes(), 1);
        String seedkey = mySharedPreferences.getString("seedkey", "");
        // The buffer holds prnlen digits, plus one more when a challenge is given, because genOtp
        // appends the challenge as a final digit.
        byte[] pwd = new byte[Integer.parseInt(mySharedPreferences
                .getString("prnlen", "0"))
                + (challenge == null ? 0 : 1)];
        byte[] deseedkey = sm4.Decrypt(BUtil.hexStringToByte(seedkey));
        try {
            // The step and length come from what initToken stored. If genOtp throws, the error is
            // logged and the buffer keeps its zero bytes.
            SecurityUtil.genOtp(time, Integer.parseInt(mySharedPreferences
                    .getString("step", "0")), deseedkey, Integer
                    .parseInt(mySharedPreferences.getString("prnlen", "0")),
                    pwd, challenge);
        } catch (Exception e) {
            Log.e(SystemAttributes.APP_LOG_KEY, "genOtp Error!", e);
        }
        String password = new String(pwd);
        Log.d(SystemAttributes.APP_LOG_KEY, "genDypassword done");
        return password;
    }

    @Override
    public boolean checkPin(String pin) {
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        // With no stored PIN, any input passes.
        String spin = mySharedPreferences.getString("pin", null);
        if (spin != null) {
            byte[] encode = new byte[32];
            // The input is hashed with SM3 into 32 bytes and compared as hex with the stored
            // digest.
            SM3.sm3_csum(pin.getBytes(), pin.getBytes().length, encode, true);
            if (!spin.equals(BUtil.getHexString(encode))) {
                Log.e(SystemAttributes.APP_LOG_KEY, "Pin error");
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPin(String pin) {
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // An empty string removes the PIN at once with commit. Otherwise only the SM3 hex digest
        // is kept.
        if (pin.length() == 0)
            editor.remove("pin").commit();
        else {
            byte[] encode = new byte[32];
            SM3.sm3_csum(pin.getBytes(), pin.getBytes().length, encode, true);
            editor.putString("pin", BUtil.getHexString(encode));
            editor.apply();
        }
    }

    /**
     * 获取本地信息
     */
    @Override
    public Map<String, String> getSettings() {
        Map<String, String> ret = new HashMap<>();
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        try {
            // Each SystemAttributes field whose name starts with "APP_SP_KEY" holds a preference
            // key, read through get(null) as a static field. Only keys with a stored string are
            // returned.
            for (Field f : SystemAttributes.class.getDeclaredFields()) {
                if (f.getName().startsWith("APP_SP_KEY")) {
                    String key = f.get(null).toString();
                    String value = mySharedPreferences.getString(key, null);
                    if (value != null)
                        ret.put(key, value);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void setSettings(Map<String, Object> settings) {
        SharedPreferences.Editor editor = ApplicationContext.getContext().getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE).edit();
        // Every value is stored through String.valueOf, so a null value becomes the text "null"
        // and numbers are read back as strings.
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }

    /**
     * 自动同步
     */
    @Override
    public boolean sync() {
        boolean ret = false;
        TokenService ts = getTokenService();
        if (ts == null)
            return ret;
        Result res = null;
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        try {
            // The server returns a host sync code for the device id and the stored serial, and
            // sync(String) then checks it locally.
            res = ts.gethostcode(ConfUtil.get("mobile.deviceid"), mySharedPreferences.getString("sn", null));

            if (res.getRetCode() != 3000000) {
                Log.e(SystemAttributes.APP_LOG_KEY, "同步失败，错误码:" + res.getRetCode() + "错误信息:" + res.getAttribute(TokenDataMenu.ESS_PB_RETSTRING));
            } else {
                String synccode = res.getAttribute(TokenDataMenu.ESS_PB_HOSTCODE).toString();
                Log.d(SystemAttributes.APP_LOG_KEY, "获取同步码为：" + synccode);
                // The local check decides the result; server errors and exceptions leave it false.
                ret = sync(synccode);
            }
        } catch (Exception e1) {
            Log.e(SystemAttributes.APP_LOG_KEY, "同步失败！", e1);
        }
        return ret;
    }

    @Override
    public boolean sync(String synccode) {
        // A sync code has 16 characters: six check digits, then ten characters of time in seconds.
        if (synccode.length() != 16)
            return false;
        Context mContext = ApplicationContext.getContext();
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences(
                ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);

        SM4 sm4 = new SM4("yuntoken".getBytes(), 1);
        String seedkey = mySharedPreferences.getString("seedkey", "");
        byte[] pwd = new byte[Integer.parseInt(mySharedPreferences
                .getString("prnlen", "0"))];

        byte[] deseedkey = sm4.Decrypt(BUtil.hexStringToByte(seedkey));

        // 同步码：前6位为校验码，其余为时间
        String checkcode = synccode.substring(0, 6);
        String timestring = synccode.substring(6);
        long time = Long.parseLong(timestring);

        Log.d(SystemAttributes.APP_LOG_KEY, "同步开始");
        // The check code is recomputed from the given time with the stored seed and step, into a
        // buffer of prnlen bytes.
        SecurityUtil.genSyncCheckCode(time, Integer.parseInt(mySharedPreferences
                .getString("step", "0")), deseedkey, pwd.length, pwd);

        Log.d(SystemAttributes.APP_LOG_KEY, "校验码为:" + checkcode);

        // Only the first six digits are compared, so with an 8-digit token the last two are
        // ignored.
        if (new String(pwd).startsWith(checkcode)) {
            Log.d(SystemAttributes.APP_LOG_KEY, "偏移值:"
                    + (((System.currentTimeMillis() / 1000) / 60) - (time / 60)));
            SharedPreferences.Editor edit = mySharedPreferences.edit();
            // The offset is in whole minutes between the local clock and the server time. For
            // example, local 1000020 s is minute 16667 and server 999900 s is minute 16665, so
            // "synctime" becomes 2 and genDypassword subtracts 120 s.
            edit.putString("synctime",
                    (((System.currentTimeMillis() / 1000) / 60) - (time / 60))
                            + "");
            // The last sync time is formatted with the default locale and time zone.
            edit.putString("lastsync",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date()));
            edit.apply();
            return true;
        } else
            return false;
    }


    /**
     * 获取连接
     */
    private TokenService getTokenService() {
        TokenService ts;
        SharedPreferences sp = ApplicationContext.getContext().getSharedPreferences(
                SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
        // The client id and key are cached after the first successful request, so later calls skip
        // the key exchange.
        String clientkey = sp.getString("clientkey", null);
        String clientid = sp.getString("clientid", null);
        if (clientkey != null && clientid != null) {
            ts = new TokenService(ConfUtil.get("ss.ip"),
                    Integer.parseInt(ConfUtil.get("ss.port")),
                    Integer.parseInt(ConfUtil.get("ss.timeout")), clientid,
                    clientkey);
        } else {
            //第一次创建连接
            String ip = ConfUtil.get("ss.ip");
            int port = Integer.parseInt(ConfUtil.get("ss.port"));
            Log.d(SystemAttributes.APP_LOG_KEY, "获取API连接：ip=" + ip + " port=" + port);
            // Requests a client key pair, sending a fresh 16-digit random number and the built-in
            // public key. Entries 1 and 2 of the result are taken as id and key.
            String[] keys = TokenService.getClientKey(
                    ip, port, Integer.parseInt(ConfUtil.get("ss.timeout")),
                    genRandomNum(),
                    SystemAttributes.CLIENT_PUBKEY);

            clientid = keys[1];
            clientkey = keys[2];
            Log.d(SystemAttributes.APP_LOG_KEY, "clientid=" + clientid);
            if (clientid == null || clientkey == null) {
                Log.e(SystemAttributes.APP_LOG_KEY, "创建API连接错误！");
                ts = null;
            } else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("clientkey", clientkey);
                editor.putString("clientid", clientid);
                // commit confirms the pair is written before a client is built; a failed write
                // returns null.
                if (editor.commit()) {
                    ts = new TokenService(ConfUtil.get("ss.ip"),
                            Integer.parseInt(ConfUtil.get("ss.port")),
                            Integer.parseInt(ConfUtil.get("ss.timeout")),
                            clientid, clientkey);
                } else
                    ts = null;
            }
        }
        return ts;
    }

    /**
     * 生成16位随机数字串
     */
    private String genRandomNum() {
        StringBuilder sb = new StringBuilder();
        // Exactly one digit is appended per pass, so the loop ends at 16 digits and the substring
        // keeps them all.
        while (sb.length() < 16) {
            sb.append(Integer.toString(RANDOM.nextInt(10)));
        }
        String ret = sb.substring(0, 16);
        Log.d(SystemAttributes.APP_LOG_KEY, "随机数已生成");
        return ret;
    }

    public static void main(String[] args) {
        SecurityServiceImpl api = new SecurityServiceImpl();
        System.out.println(api.genRandomNum());
    }

}
