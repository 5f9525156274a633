/*
 * Runs a local HTTP server and drives Update against it. checkUpdate compares the served version
 * text with the app's and reports through static fields and a Handler message. download then
 * fetches the package and starts an install intent. Update keeps its state in static fields, so
 * the update flag is reset before each test.
 */
package cn.fenvibex.yuntoken.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.fenvibex.yuntoken.app.TokenFixture;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "a new package".getBytes();
    private HttpServer server;
    private String version;

    @Before
    public void serveUpdate() throws Exception {
        // Fixed loopback port 19802; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 19802), 0);
        server.createContext("/", exchange -> {
            // Only /version gets the version text; every other path gets the package bytes.
            byte[] body = exchange.getRequestURI().getPath().equals("/version") ? version.getBytes() : APK;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The static flag survives earlier tests, so it is cleared before each one.
        Update.UPDATEABLE = false;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void sameVersionIsTheNewest() throws Exception {
        version = "1.0";
        Update.checkUpdate(new Handler(Looper.getMainLooper()));
        // Version 1.0 counts as current: VERSION becomes the up-to-date message and no update is
        // flagged.
        TokenFixture.waitFor(() -> "当前版本已经是最新".equals(Update.VERSION));
        assertFalse(Update.UPDATEABLE);
    }

    @Test
    public void newVersionIsAnnouncedThenDownloadedAndInstalled() throws Exception {
        version = "1.1";
        List<Integer> messages = new ArrayList<>();
        Update.checkUpdate(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
        TokenFixture.waitFor(() -> !messages.isEmpty());
        // When a newer version is found, the first message posted to the handler has what equal to
        // 10020.
        assertEquals(Integer.valueOf(10020), messages.get(0));
        assertTrue(Update.UPDATEABLE);

        Activity activity = Robolectric.setupActivity(Activity.class);
        Update.download(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data points at a file holding exactly the served bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        server.stop(0);
        // With the server stopped the download fails and no install activity is started.
        Update.download(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
