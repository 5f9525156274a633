/*
 * Client for a remote token server. Each token operation fills a Message with a service code, a
 * transaction code, a content type and its keyed string fields, then hands it to retcode. retcode
 * opens a new socket for that one call, writes header and body as one frame, and reads back a
 * single reply through decode. When a client id is set, the encoded body is encrypted and the high
 * bit of the sequence is raised; decode checks that bit on replies and decrypts them. Failures
 * become a Response carrying ESS_ERR_INFO_9999 instead of an exception, and the result is wrapped
 * in a Result. baffleQuery, baffleSend and monitor use the same framing, but send to an address
 * the caller supplies.
 */
package cn.com.cydanex.ss.trans;

import cn.com.cydanex.ss.bean.Result;
import cn.com.cydanex.ss.message.Message;
import cn.com.cydanex.ss.message.MessageEncrypt;
import cn.com.cydanex.ss.message.MessageHeader;
import cn.com.cydanex.ss.message.Response;
import cn.com.cydanex.ss.message.TokenDataMenu;
import cn.com.cydanex.ss.message.impl.BinBuffer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;

/**
 * Instances hold only connection settings and the client id, and keep no socket between calls, so
 * each request opens and closes its own connection.
 */
public class TokenService {

    /**
     * Upper bound on the body length that decode accepts. It is static and not final, so every
     * instance shares it, and it is checked before the body array is allocated.
     */
    private static int maxLength = 8916;
    /**
     * Read timeout in milliseconds, handed to setSoTimeout in retcode. It does not limit how long
     * the connect itself takes.
     */
    private int esstimeout;
    /**
     * A non-null value turns on body encryption for outgoing messages. Only the five-argument
     * constructor sets it, so instances built with the other constructors send plain bodies.
     */
    private String client_id;
    private int essPort;
    private String essIp;

    /**
     * The client key goes to MessageEncrypt through a class-level call and is not kept on this
     * object. client_id is kept here and handed to Encrypt for each message.
     */
    public TokenService(String essip, int essport, int esstimeout, String client_id, String client_key) {
        this.essIp = essip;
        this.essPort = essport;
        this.esstimeout = esstimeout;
        this.client_id = client_id;
        MessageEncrypt.set_client_key(client_key);
    }

    /**
     * Leaves client_id null, so requests go out unencrypted. Replies with the high sequence bit
     * set are still passed through Dencrypt by decode.
     */
    public TokenService(String essip, int essport, int esstimeout) {
        this.essIp = essip;
        this.essPort = essport;
        this.esstimeout = esstimeout;
    }

    /**
     * Same as the three-argument form, with a fixed read timeout of 3000 ms.
     */
    public TokenService(String essip, int essport) {
        this.essIp = essip;
        this.essPort = essport;
        this.esstimeout = 3000;
    }

    /**
     * Like the other token operations, this sets the header codes, stores each argument under its
     * own field key and returns whatever retcode gives. Network and decode failures therefore
     * arrive as a return code in the Result, not as a thrown exception.
     */
    public Result enable(String deviceid, String devicesn, String dyPassword, String pin) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_BIND);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_DYPASSWORD, dyPassword);
        message.setData(TokenDataMenu.ESS_PB_PIN, pin);

        return retcode(message);
    }

    /**
     * Sends only the two device identifiers, under the DESTROY transaction.
     */
    public Result destroy(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_DESTROY);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);

        return retcode(message);
    }

    public Result setpin(String deviceid, String devicesn, String pin) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_SETPIN);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_PIN, pin);

        return retcode(message);
    }

    /**
     * Needs only the device identifiers. The reverse operation, unlost, also carries a dynamic
     * password and PIN.
     */
    public Result lost(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_LOST);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);

        return retcode(message);
    }

    public Result query(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_QUERY);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);

        return retcode(message);
    }

    /**
     * The two consecutive dynamic passwords travel under separate keys, FSTDYPWD for the first and
     * SECDYPWD for the second.
     */
    public Result sync(String deviceid, String devicesn, String firstDyPassword, String secondDyPassword) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_SYNC);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_FSTDYPWD, firstDyPassword);
        message.setData(TokenDataMenu.ESS_PB_SECDYPWD, secondDyPassword);
        return retcode(message);
    }

    /**
     * Counterpart of enable: enable sends BIND with password and PIN, this sends UNBIND with only
     * the device identifiers.
     */
    public Result disable(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_UNBIND);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        return retcode(message);
    }

    public Result unlock(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_UNLOCK);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        return retcode(message);
    }

    public Result unlost(String deviceid, String devicesn, String dyPassword, String pin) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_UNLOST);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_DYPASSWORD, dyPassword);
        message.setData(TokenDataMenu.ESS_PB_PIN, pin);
        return retcode(message);
    }

    /**
     * The widest check request: dynamic password, PIN and transaction content all go in one
     * message.
     */
    public Result verify(String deviceid, String devicesn, String dyPassword, String pin, String transcont) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_VERIFY);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_DYPASSWORD, dyPassword);
        message.setData(TokenDataMenu.ESS_PB_PIN, pin);
        message.setData(TokenDataMenu.ESS_PB_TRANSCONTENT, transcont);
        return retcode(message);
    }

    public Result gethostcode(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_GETHOSTCODE);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        return retcode(message);
    }

    /**
     * Adds transaction content to the device identifiers and sends them under the GETSMSOTP
     * transaction.
     */
    public Result getsmsprn(String deviceid, String devicesn, String transcont) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_GETSMSOTP);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_TRANSCONTENT, transcont);
        return retcode(message);
    }

    /**
     * Sends the PIN with the device identifiers under the SMSENABLE transaction.
     */
    public Result getsmstoken(String deviceid, String devicesn, String pin) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_SMSENABLE);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_PIN, pin);
        return retcode(message);
    }

    /**
     * Four key strings go under KEY1 to KEY4, alongside the dynamic password and the PIN.
     */
    public Result rettk(String deviceid, String devicesn, String dyPassword, String pin, String key1, String key2, String key3, String key4) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_RETTK);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_DYPASSWORD, dyPassword);
        message.setData(TokenDataMenu.ESS_PB_PIN, pin);
        message.setData(TokenDataMenu.ESS_PB_KEY1, key1);
        message.setData(TokenDataMenu.ESS_PB_KEY2, key2);
        message.setData(TokenDataMenu.ESS_PB_KEY3, key3);
        message.setData(TokenDataMenu.ESS_PB_KEY4, key4);
        return retcode(message);
    }

    /**
     * The creDate argument is stored under the CREDATA key.
     */
    public Result getchap2verifycode(String deviceid, String devicesn, String creDate) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_CHAP2_RESPONSECODE);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_CREDATA, creDate);
        return retcode(message);
    }

    /**
     * Carries no data fields; only the header codes are sent.
     */
    public Result getchap2randomcode() throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_CHAP2_RANDOMCODE);
        message.setContentType(TokenDataMenu.MessageType);
        return retcode(message);
    }

    public Result getpukcode(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_PUK);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        return retcode(message);
    }

    public Result getuukcode(String deviceid, String devicesn) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_UUK);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        return retcode(message);
    }

    /**
     * Uses the same UUK transaction code as getuukcode. The only difference is the extra challenge
     * code field.
     */
    public Result getuukchallcode(String deviceid, String devicesn, String challcode) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_UUK);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_CHALLCODE, challcode);
        return retcode(message);
    }

    /**
     * The only data field here is the device id; no serial number is sent.
     */
    public Result getchallcode(String deviceid) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_GETCHALLCODE);
        message.setContentType(TokenDataMenu.MessageType);
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        return retcode(message);
    }

    /**
     * Sends the device id with an init code and no serial number. The data fields are set before
     * the header codes here, unlike most operations.
     */
    public Result getMActivateCode(String deviceid, String initcode) throws Exception {
        Message message = new Message();
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_MB_INIT_CODE, initcode);
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_GETMBACTIVATECODE);
        message.setContentType(TokenDataMenu.MessageType);
        return retcode(message);
    }

    public Result getActivateCode(String deviceid, String devicesn, String transcontent) throws Exception {
        Message message = new Message();
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_TRANSCONTENT, transcontent);
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_ACTIVATECODE);
        message.setContentType(TokenDataMenu.MessageType);
        return retcode(message);
    }

    /**
     * Sends both the init code and the activation code, together with a dynamic password.
     */
    public Result mbenable(String deviceid, String devicesn, String initcode, String activatecode, String dyPassword) throws Exception {
        Message message = new Message();
        message.setData(TokenDataMenu.ESS_PB_DEVICEID, deviceid);
        message.setData(TokenDataMenu.ESS_PB_MB_INIT_CODE, initcode);
        message.setData(TokenDataMenu.ESS_PB_DEVICESN, devicesn);
        message.setData(TokenDataMenu.ESS_PB_MB_ACTIVATE_CODE, activatecode);
        message.setData(TokenDataMenu.ESS_PB_DYPASSWORD, dyPassword);
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SS_MBENABLE);
        message.setContentType(TokenDataMenu.MessageType);
        return retcode(message);
    }

    /**
     * The request code goes into the message's return-code slot, not into a data field, and no
     * data fields are set.
     */
    public Result serverManager(int requestCode) throws Exception {
        Message message = new Message();
        message.setServiceCode(TokenDataMenu.ServiceCodeName);
        message.setTransactionCode(TokenDataMenu.ESS_SERVERMANAGER);
        message.setContentType(TokenDataMenu.MessageType);
        message.setReturnCode(requestCode);
        return retcode(message);
    }

    /**
     * Reads exactly one framed reply: a fixed-size header, then as many body bytes as the header
     * declares. readFully throws EOFException if the stream ends first, and that exception reaches
     * the caller.
     */
    public Message decode(InputStream dis) throws Exception {
        Message message = new Message();
        DataInputStream in = new DataInputStream(dis);
        byte[] head = new byte[MessageHeader.HEAD_LEN];
        in.readFully(head);
        message.head_decode(head);
        // Checked before the body array is allocated, so an oversized length from the peer is
        // rejected without allocating it. For example, a declared length of 9000 exceeds 8916 and
        // throws.
        if (message.getContentLength() > maxLength) {
            throw new RuntimeException("Message too long. MaxLength: " + maxLength);
        }
        byte[] body = new byte[message.getContentLength()];
        in.readFully(body);
        // the high bit of the sequence marks an encrypted body
        if ((message.getSequence() & 0x80000000) != 0) {
            // Decryption depends only on the reply's own flag, not on whether this instance has a
            // client id.
            body = MessageEncrypt.Dencrypt(body);
        }
        // Parse errors are printed and then rethrown, so retcode and the other callers still see
        // the failure and map it to their error code.
        try {
            message.set_params(Arrays.asList(BinBuffer.decode(body)));
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Catches any Exception, whether from connecting, timing out, encoding, encrypting or
     * decoding, and reports it as ESS_ERR_INFO_9999 on an otherwise empty Response. The socket is
     * closed in every case.
     */
    private Result retcode(Message message) {
        Response response = new Response();
        Socket mysock = null;
        try {
            mysock = new Socket(this.essIp, this.essPort);
            mysock.setSoTimeout(this.esstimeout);
            DataOutputStream dos = new DataOutputStream(mysock.getOutputStream());
            // The parameters are encoded first, because both the encryption and the content length
            // depend on the encoded bytes.
            byte[] ws = BinBuffer.encode(message.get_params().toArray(), 256);
            if (client_id != null && ws != null) {
                // The flag must be set before head_encode below, since the header carries the
                // sequence. OR-ing keeps the lower bits, so a sequence of 5 becomes 0x80000005.
                message.setSequence(message.getSequence() | 0x80000000);
                ws = MessageEncrypt.Encrypt(ws, client_id);
            }
            // Set after any encryption, because the encrypted body may differ in length from the
            // encoded one. It must also come before getAllLength and head_encode, which both read
            // it. A null body gives a header-only frame.
            message.setContentLength(ws == null ? 0 : ws.length);
            // Header and body are copied into one buffer so the request goes out with a single
            // write call.
            byte[] endStream = new byte[message.getAllLength()];
            System.arraycopy(message.head_encode(), 0, endStream, 0, MessageHeader.HEAD_LEN);
            if (ws != null) {
                System.arraycopy(ws, 0, endStream, MessageHeader.HEAD_LEN, ws.length);
            }
            dos.write(endStream);
            dos.flush();

            // The reply is read from the same socket before the finally block closes it, and the
            // read is bounded by the timeout set above.
            InputStream dis = new DataInputStream(new BufferedInputStream(mysock.getInputStream()));
            response = new Response(decode(dis));
        } catch (Exception e) {
            response.setReturnCode(TokenDataMenu.ESS_ERR_INFO_9999);
            e.printStackTrace();
        } finally {
            if (mysock != null) {
                try {
                    mysock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A Response always exists at this point: either the decoded reply or the default one
        // carrying only the error code.
        return new Result(response);
    }

    /**
     * Service code 9, transaction code 3 and a first field of "3" are sent as they are. The reply
     * is wrapped the same way as for the token operations.
     */
    public Result baffleQuery(String baffleIp, int bafflePort) {
        Message message = new Message();
        message.setServiceCode(9);
        message.setTransactionCode(3);
        message.setData(0, "3");
        message.setContentType(TokenDataMenu.MessageType);
        Response response = baffleResponse(baffleIp, bafflePort, message);
        return new Result(response);
    }

    /**
     * Uses the same service and transaction codes as baffleQuery. What sets it apart is a first
     * field of "0" instead of "3", plus the two info strings in fields 1 and 2.
     */
    public Result baffleSend(String baffleIp, int bafflePort, String baffleOpendInfo, String baffleClosedInfo) {
        Message message = new Message();
        message.setServiceCode(9);
        message.setTransactionCode(3);
        message.setData(0, "0");
        message.setData(1, baffleOpendInfo);
        message.setData(2, baffleClosedInfo);
        message.setContentType(TokenDataMenu.MessageType);
        Response response = baffleResponse(baffleIp, bafflePort, message);
        return new Result(response);
    }

    /**
     * Repeats retcode's framing and encryption against a caller-given address, but sets no read
     * timeout. The reply read therefore waits until the peer answers or closes the connection.
     */
    public Response baffleResponse(String destIP, int destPORT, Message message) {
        Response response = new Response();
        Socket mysock = null;
        try {
            mysock = new Socket(destIP, destPORT);
            DataOutputStream dos = new DataOutputStream(mysock.getOutputStream());
            byte[] ws = BinBuffer.encode(message.get_params().toArray(), 256);
            if (client_id != null && ws != null) {
                message.setSequence(message.getSequence() | 0x80000000);
                ws = MessageEncrypt.Encrypt(ws, client_id);
            }
            message.setContentLength(ws == null ? 0 : ws.length);
            byte[] endStream = new byte[message.getAllLength()];
            System.arraycopy(message.head_encode(), 0, endStream, 0, MessageHeader.HEAD_LEN);
            if (ws != null) {
                System.arraycopy(ws, 0, endStream, MessageHeader.HEAD_LEN, ws.length);
            }
            dos.write(endStream);
            dos.flush();
            InputStream dis = new DataInputStream(new BufferedInputStream(mysock.getInputStream()));
            response = new Response(decode(dis));
        } catch (ConnectException e) {
            response.setReturnCode(TokenDataMenu.ESS_ERR_INFO_9999);
        } catch (Exception e) {
            response.setReturnCode(TokenDataMenu.ESS_ERR_INFO_9999);
            response.setData(TokenDataMenu.ESS_PB_RETSTRING, "报文解析错误");
            e.printStackTrace();
        } finally {
            if (mysock != null) {
                try {
                    mysock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Sends a header with no data fields, using service code 9 and transaction code 1, to a
     * caller-given address. timeOut becomes the read timeout in milliseconds.
     */
    public Result monitor(String destIP, int destPORT, int timeOut) {
        Message message = new Message();
        message.setServiceCode(9);
        message.setTransactionCode(1);
        message.setContentType(TokenDataMenu.MessageType);
        Response response = new Response();
        Socket mysock = null;
        try {
            mysock = new Socket(destIP, destPORT);
            mysock.setSoTimeout(timeOut);
            DataOutputStream dos = new DataOutputStream(mysock.getOutputStream());
            byte[] ws = BinBuffer.encode(message.get_params().toArray(), 256);
            if (client_id != null && ws != null) {
                message.setSequence(message.getSequence() | 0x80000000);
                ws = MessageEncrypt.Encrypt(ws, client_id);
            }
            message.setContentLength(ws == null ? 0 : ws.length);
            byte[] endStream = new byte[message.getAllLength()];
            System.arraycopy(message.head_encode(), 0, endStream, 0, MessageHeader.HEAD_LEN);
            if (ws != null) {
                System.arraycopy(ws, 0, endStream, MessageHeader.HEAD_LEN, ws.length);
            }
            dos.write(endStream);
            dos.flush();
            InputStream dis = new DataInputStream(new BufferedInputStream(mysock.getInputStream()));
            response = new Response(decode(dis));
        } catch (Exception e) {
            response.setReturnCode(TokenDataMenu.ESS_ERR_INFO_9999);
            response.setData(TokenDataMenu.ESS_PB_RETSTRING, "报文解析错误");
        } finally {
            if (mysock != null) {
                try {
                    mysock.close();
                } catch (IOException e) {
                }
            }
        }
        return new Result(response);
    }
}
