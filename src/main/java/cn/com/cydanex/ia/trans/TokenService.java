/*
 * Client of the token server. Each public call fills a Message with one transaction code and its
 * fields, and retcode sends it on a new socket and reads one reply. encode turns a Message into
 * header bytes followed by the BinBuffer body, encrypting the body when a client id is given, and
 * decode reverses this on the reply. getClientKey runs on the private constructor, which has no
 * client id, so the key request goes out unencrypted; its answer feeds the public constructor,
 * after which that instance encrypts its request bodies. The client key lives in MessageEncrypt's
 * static state, which all instances share.
 */
package cn.com.cydanex.ia.trans;

import cn.com.cydanex.ia.bean.Result;
import cn.com.cydanex.ia.message.Message;
import cn.com.cydanex.ia.message.MessageEncrypt;
import cn.com.cydanex.ia.message.MessageHeader;
import cn.com.cydanex.ia.message.Response;
import cn.com.cydanex.ia.message.TokenDataMenu;
import cn.com.cydanex.ia.message.impl.BinBuffer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * 令牌服务客户端（ia 报文）：每次调用一个连接，报文头后接 BinBuffer 报文体；
 * 给出客户端标识时报文体以 MessageEncrypt 加密，并置序号最高位。
 */
public class TokenService {

    /**
     * Upper bound on the body length a reply header may announce. decode checks it before
     * allocating the body, so a bad header gives an IOException instead of a huge array; it is
     * static and shared by all instances.
     */
    private static int maxLength = 8916;
    /**
     * Read timeout handed to setSoTimeout, in milliseconds; a reply slower than this throws inside
     * retcode and becomes 3009999.
     */
    private int esstimeout;
    /**
     * Null when built by the private constructor, which makes encode send the body unencrypted.
     */
    private String client_id;
    private int essPort;
    private String essIp;

    public TokenService(String essip, int essport, int esstimeout, String client_id, String client_key) {
        this.essIp = essip;
        this.essPort = essport;
        this.esstimeout = esstimeout;
        this.client_id = client_id;
        // The key is stored in MessageEncrypt, not in this object, so constructing another
        // TokenService replaces it for every instance.
        MessageEncrypt.set_client_key(client_key);
    }

    /**
     * Leaves client_id null; getClientKey is its only caller, because no key exists yet when the
     * key request is made.
     */
    private TokenService(String essip, int essport, int esstimeout) {
        this.essIp = essip;
        this.essPort = essport;
        this.esstimeout = esstimeout;
    }

    /**
     * 申请客户端标识与密钥（不加密）：随机数在 ESS_PB_RANDOMCODE，公钥在 ESS_PB_KEY1；
     * 应答的客户端标识在 ESS_PB_KEY1，密钥（base16）在 ESS_PB_KEY2。
     *
     * @return {返回码, 客户端标识, 客户端密钥}，失败时后两项为 null
     */
    public static String[] getClientKey(String essip, int essport, int esstimeout, String random, String publicKey) {
        Message message = newMessage(TokenDataMenu.ESS_SERVERMANAGER);
        // The key request carries ESS_SM_PUBPRARM in the return-code field of the outgoing
        // message.
        message.setReturnCode(TokenDataMenu.ESS_SM_PUBPRARM);
        message.setData(TokenDataMenu.ESS_PB_RANDOMCODE, random);
        message.setData(TokenDataMenu.ESS_PB_KEY1, publicKey);
        Result res = new TokenService(essip, essport, esstimeout).retcode(message);
        String[] keys = new String[3];
        // keys[0] is filled on every outcome, including 3009999 from a failed connection.
        keys[0] = String.valueOf(res.getRetCode());
        if (res.getRetCode() == 3000000) {
            keys[1] = (String) res.getAttribute(TokenDataMenu.ESS_PB_KEY1);
            keys[2] = (String) res.getAttribute(TokenDataMenu.ESS_PB_KEY2);
        }
        return keys;
    }

    /**
     * 取手机令牌激活码，应答在 ESS_PB_MB_ACTIVATE_CODE
     */
    public Result getMActivateCode(String deviceid, String initcode, String devicesn) {
        Message message = newMessage(TokenDataMenu.ESS_SIGN_GETMBACTIVATECODE);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_MB_INIT_CODE, initcode);
        return retcode(message);
    }

    /**
     * 用户激活手机令牌，以第一个动态密码确认
     */
    public Result mUserActive(String deviceid, String devicesn, String initcode, String activatecode, String dyPassword) {
        Message message = newMessage(TokenDataMenu.ESS_SIGN_USER_MOBILEACTIVE);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_DYPASSWORD, dyPassword);
        message.setData(TokenDataMenu.ESS_PB_MB_ACTIVATE_CODE, activatecode);
        message.setData(TokenDataMenu.ESS_PB_MB_INIT_CODE, initcode);
        return retcode(message);
    }

    /**
     * 取同步码，应答在 ESS_PB_HOSTCODE
     */
    public Result gethostcode(String deviceid, String devicesn) {
        Message message = newMessage(TokenDataMenu.ESS_SIGN_GETHOSTCODE);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        return retcode(message);
    }

    /**
     * Sets only the fields every request shares; the sequence flag and the content length are left
     * for encode.
     */
    private static Message newMessage(int transactionCode) {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(transactionCode);
        message.setContentType(TokenDataMenu.MessageType);
        return message;
    }

    /**
     * 读一个应答：报文头，再按其长度读报文体，序号最高位表示报文体已加密
     */
    private static Message decode(InputStream dis) throws IOException {
        Message message = new Message();
        DataInputStream in = new DataInputStream(dis);
        byte[] head = new byte[MessageHeader.HEAD_LEN];
        in.readFully(head);
        message.head_decode(head);
        // Checked before the body array is allocated; the IOException ends up as 3009999 in
        // retcode.
        if (message.getContentLength() > maxLength) {
            throw new IOException("Message too long. MaxLength: " + maxLength);
        }
        byte[] body = new byte[message.getContentLength()];
        // readFully keeps reading over short reads until the body is complete, or throws
        // EOFException if the server closes first.
        in.readFully(body);
        if ((message.getSequence() & 0x80000000) != 0) {
            body = MessageEncrypt.Dencrypt(body);
        }
        message.set_params(Arrays.asList(BinBuffer.decode(body)));
        return message;
    }

    /**
     * 写一个报文：给出客户端标识时加密报文体并置序号最高位
     */
    public static byte[] encode(Message message, String client_id) {
        byte[] ws = BinBuffer.encode(message.get_params().toArray(), 256);
        // An empty body (null from BinBuffer.encode) is never encrypted and leaves the sequence
        // flag unset.
        if (client_id != null && ws != null) {
            // Set before head_encode below so that the header carries the flag. This changes the
            // caller's Message, and OR-ing the flag again on a second encode leaves it as it is.
            message.setSequence(message.getSequence() | 0x80000000);
            ws = MessageEncrypt.Encrypt(ws, client_id);
        }
        // Taken from the final bytes, after encryption, because decode on the other side reads
        // exactly this many body bytes.
        message.setContentLength(ws == null ? 0 : ws.length);
        byte[] endStream = new byte[message.getAllLength()];
        System.arraycopy(message.head_encode(), 0, endStream, 0, MessageHeader.HEAD_LEN);
        if (ws != null) {
            System.arraycopy(ws, 0, endStream, MessageHeader.HEAD_LEN, ws.length);
        }
        return endStream;
    }

    /**
     * 发送请求并读应答，不抛异常：任何失败都以返回码 3009999 表示
     */
    private Result retcode(Message message) {
        Response response = new Response();
        // try-with-resources closes the socket whether the exchange succeeds or throws.
        try (Socket mysock = new Socket(this.essIp, this.essPort)) {
            mysock.setSoTimeout(this.esstimeout);
            DataOutputStream dos = new DataOutputStream(mysock.getOutputStream());
            dos.write(encode(message, client_id));
            dos.flush();
            response = new Response(decode(new BufferedInputStream(mysock.getInputStream())));
        } catch (Exception e) {
            response.setReturnCode(TokenDataMenu.ESS_ERR_INFO_9999);
            e.printStackTrace();
        }
        return new Result(response);
    }
}
