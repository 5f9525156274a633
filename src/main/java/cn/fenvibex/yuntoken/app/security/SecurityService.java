package cn.fenvibex.yuntoken.app.security;

import java.util.Map;

/**
 * 安全服务
 */
public interface SecurityService {

    /**
     * 创建令牌
     *
     * @param initcode   令牌初始化码
     * @param serial     设备序列号
     * @param activecode 激活码
     * @return 返回是否创建成功
     */
    boolean initToken(String initcode, String serial, String activecode);

    /**
     * 在线创建令牌
     */
    boolean initToken(String initcode, String serial);

    /**
     * 生成动态密码
     *
     * @param challenge 挑战码
     * @return 返回动态密码
     */
    String genDypassword(int challenge);

    /**
     * 校验PIN码
     */
    boolean checkPin(String pin);

    /**
     * 设置PIN码，为空时清除
     */
    void setPin(String pin);

    /**
     * 获取本地信息
     *
     * @return 本地信息
     */
    Map<String, String> getSettings();

    /**
     * 更新本地信息
     */
    void setSettings(Map<String, Object> settings);

    /**
     * 同步
     */
    boolean sync();

    boolean sync(String code);
}
