/*
 * STAND-IN, not the product: a plain replacement for the token server, a sign-in service that is
 * not rebuilt here. It speaks the ia message protocol on 127.0.0.1 so that the app's online
 * activation and online sync, and the ss client, have something to talk to. It hands out client
 * keys derived from its own root key, computes activation codes, checks the first password and
 * gives sync codes with the app's own token maths, and answers any other request with 3000000 and
 * the request's own data.
 */
package cn.com.cydanex.ia.trans;

import cn.com.cydanex.ia.message.Message;
import cn.com.cydanex.ia.message.MessageEncrypt;
import cn.com.cydanex.ia.message.MessageHeader;
import cn.com.cydanex.ia.message.TokenDataMenu;
import cn.com.cydanex.ia.message.impl.BinBuffer;
import cn.fenvibex.yuntoken.app.security.impl.SecurityUtil;
import cn.fenvibex.yuntoken.app.util.BUtil;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds a loopback socket, sets the process-wide root key that MessageEncrypt derives client keys
 * from, and serves one request per connection on a daemon thread until close. serve reads the
 * fixed-length header and then the body; when the sequence's top bit is set, it decrypts the body
 * and keeps the client id for the reply. answer picks the result, and the reply echoes the
 * request's codes with the top bit cleared. The tokens map links calls: for a serial, the
 * activation-code request must come first, or activation and sync get NO_TOKEN. The first password
 * is checked only against the current 30-second step.
 */
public class TokenServerStandIn implements AutoCloseable {
    public static final int OK = 3000000;
    public static final int NO_TOKEN = 3000001;
    public static final int WRONG_PASSWORD = 3000002;

    private static final byte[] PDATA_IV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger clients = new AtomicInteger();
    /** serial -> {init code, activation code} */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    private TokenServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        MessageEncrypt.set_root_key("token-server-stand-in");
        Thread acceptor = new Thread(this::serve, "token-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static TokenServerStandIn start(int port) throws IOException {
        return new TokenServerStandIn(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[MessageHeader.HEAD_LEN];
                in.readFully(head);
                Message request = new Message();
                request.head_decode(head);
                byte[] body = new byte[request.getContentLength()];
                in.readFully(body);
                String clientId = null;
                if ((request.getSequence() & 0x80000000) != 0) {
                    StringBuffer id = new StringBuffer();
                    body = MessageEncrypt.Dencrypt(body, id);
                    clientId = id.toString();
                }
                request.set_params(new ArrayList<>(Arrays.asList(BinBuffer.decode(body))));
                Message reply = answer(request);
                reply.setServiceCode(request.getServiceCode());
                reply.setTransactionCode(request.getTransactionCode());
                reply.setContentType(request.getContentType());
                reply.setSequence(request.getSequence() & 0x7FFFFFFF);
                socket.getOutputStream().write(TokenService.encode(reply, clientId));
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Message answer(Message request) {
        Message reply = new Message();
        reply.setReturnCode(OK);
        int transaction = request.getTransactionCode();
        if (transaction == TokenDataMenu.ESS_SERVERMANAGER && request.getReturnCode() == TokenDataMenu.ESS_SM_PUBPRARM) {
            String clientId = "client" + clients.incrementAndGet();
            reply.setData(TokenDataMenu.ESS_PB_KEY1, clientId);
            reply.setData(TokenDataMenu.ESS_PB_KEY2, MessageEncrypt.get_client_key_base16(clientId));
            return reply;
        }
        if (request.getServiceCode() != TokenDataMenu.ServiceCodeName) {
            reply.set_params(request.get_params());
            return reply;
        }
        String serial = (String) request.getData(TokenDataMenu.ESS_PB_DEVICESN);
        if (transaction == TokenDataMenu.ESS_SIGN_GETMBACTIVATECODE) {
            String initCode = (String) request.getData(TokenDataMenu.ESS_PB_MB_INIT_CODE);
            // step 30 s, 6 digits, 5 PIN errors, a spare digit, the check digits, then random digits
            String activeCode = "2050" + digits(BUtil.sm3_DPasswd(PDATA_IV, null, null, initCode.getBytes(), 6), 6)
                    + digits(random.nextInt(1000000), 6);
            tokens.put(serial, new String[]{initCode, activeCode});
            reply.setData(TokenDataMenu.ESS_PB_MB_ACTIVATE_CODE, activeCode);
            return reply;
        }
        if (transaction != TokenDataMenu.ESS_SIGN_USER_MOBILEACTIVE && transaction != TokenDataMenu.ESS_SIGN_GETHOSTCODE) {
            reply.set_params(request.get_params());
            return reply;
        }
        String[] token = serial == null ? null : tokens.get(serial);
        if (token == null) {
            reply.setReturnCode(NO_TOKEN);
            reply.setData(TokenDataMenu.ESS_PB_RETSTRING, "令牌不存在");
            return reply;
        }
        byte[] seed = SecurityUtil.genSeed(token[1], serial, token[0]);
        long now = System.currentTimeMillis() / 1000;
        if (transaction == TokenDataMenu.ESS_SIGN_USER_MOBILEACTIVE) {
            byte[] pwd = new byte[6];
            SecurityUtil.genOtp(now, 30, seed, 6, pwd, null);
            if (!new String(pwd).equals(request.getData(TokenDataMenu.ESS_PB_DYPASSWORD))) {
                reply.setReturnCode(WRONG_PASSWORD);
                reply.setData(TokenDataMenu.ESS_PB_RETSTRING, "动态密码错误");
            }
        } else {
            int check = BUtil.sm3_DPasswd(seed, now / 30, -1, Long.toString(now).getBytes(), 6);
            reply.setData(TokenDataMenu.ESS_PB_HOSTCODE, digits(check, 6) + now);
        }
        return reply;
    }

    private static String digits(int value, int len) {
        return String.format("%0" + len + "d", value);
    }

    /**
     * Starts the stand-in at the port given, or else at ss.port of src/main/res/raw/configure.
     */
    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties conf = new Properties();
            try (InputStream in = new FileInputStream("src/main/res/raw/configure")) {
                conf.load(in);
            }
            port = Integer.parseInt(conf.getProperty("ss.port"));
        }
        TokenServerStandIn standIn = start(port);
        System.out.println("Token server stand-in listening on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }
}
