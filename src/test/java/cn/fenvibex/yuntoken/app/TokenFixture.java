package cn.fenvibex.yuntoken.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.BUtil;

/** A token activated offline with the init code the app shows without a device id. */
public final class TokenFixture {
    public static final String INIT_CODE = "1234567890";
    public static final String SERIAL = "SN00000000000001";
    public static final String PIN = "123456";

    /** Step 30 s, 6 digits, 5 PIN errors, then the check digits of the init code. */
    public static String activeCode(String initCode) {
        return activeCode("2050", initCode, 6);
    }

    /** The lead digits (step, length, PIN errors), then the first six of the init code's prnlen-digit check code. */
    public static String activeCode(String lead, String initCode, int prnlen) {
        byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        int check = BUtil.sm3_DPasswd(iv, null, null, initCode.getBytes(), prnlen);
        return lead + String.format("%0" + prnlen + "d", check).substring(0, 6) + "424242";
    }

    public static SecurityServiceImpl activate(boolean withPin) {
        SecurityServiceImpl ss = new SecurityServiceImpl();
        assertTrue(ss.initToken(INIT_CODE, SERIAL, activeCode(INIT_CODE)));
        if (withPin) {
            ss.setPin(PIN);
        }
        return ss;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("yuntoken", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (background tasks post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }
}
