/*
 * Checks that the application, on create, becomes the default uncaught-exception handler, logs a
 * crash under the YunToken tag with its throwable and then passes it to the earlier handler.
 */
package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsLoggedThenHandedToThePreviousHandler() throws Exception {
        // Clears the private singleton by reflection so that onCreate installs the handler again,
        // even after other tests.
        Field instance = CrashHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        RuntimeEnvironment.getApplication().onCreate();
        assertSame(RuntimeEnvironment.getApplication(), Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // Joining waits until the thread's handler has run, so the checks below see its effects.
        thread.join();

        assertTrue(previous.contains(crash));
        assertTrue(ShadowLog.getLogsForTag("YunToken").stream().anyMatch(log -> log.throwable == crash));
    }
}
