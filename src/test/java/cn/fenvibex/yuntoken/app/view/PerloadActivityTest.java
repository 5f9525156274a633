/*
 * Robolectric tests of the PIN screen the app opens at launch. AppStart.launch gives the first
 * activity and AppStart.screen names it. The tests type PINs into that screen, then check the
 * latest toast, the next started activity and the lock_until preference. TokenFixture.activate
 * runs before every launch, and with false the launch goes to InitActivity instead of
 * PerloadActivity. The counting tests depend on the error count carrying over from one launch to
 * the next.
 */
package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.AppStart;
import cn.fenvibex.yuntoken.app.TokenFixture;

@RunWith(RobolectricTestRunner.class)
public class PerloadActivityTest {

    /**
     * Fills per_pin and clicks per_ok on whatever screen is passed in. Each test gets that screen
     * from AppStart.launch.
     */
    static void enterPin(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.per_pin)).setText(pin);
        screen.findViewById(R.id.per_ok).performClick();
    }

    @Test
    public void tokenWithoutPinGoesToActivation() throws Exception {
        TokenFixture.activate(false);
        assertEquals(InitActivity.class.getName(), AppStart.screen(AppStart.launch()));
    }

    @Test
    public void rightPinOpensMainAndRestartsTheCount() throws Exception {
        TokenFixture.activate(true);
        Activity screen = AppStart.launch();
        assertEquals(PerloadActivity.class.getName(), AppStart.screen(screen));
        // One wrong entry comes before the right one, so the later check can show that success
        // reset the count rather than the count never starting.
        enterPin(screen, "000000");
        enterPin(screen, TokenFixture.PIN);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A fresh launch with one wrong PIN must report four tries left again. Without the reset
        // after the correct PIN it would report three.
        enterPin(AppStart.launch(), "000000");
        assertEquals("本地密码错误！还剩余4次", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPinsCountDownFromMaxErrorsThenLockTenMinutes() throws Exception {
        TokenFixture.activate(true);
        Activity screen = AppStart.launch();
        // Five wrong PINs step the toast from four tries left down to zero, in that order.
        for (int left = 4; left >= 0; left--) {
            enterPin(screen, "000000");
            assertEquals("本地密码错误！还剩余" + left + "次", ShadowToast.getTextOfLatestToast());
        }
        // A sixth wrong PIN locks the screen, and lock_until is stored as a string of epoch
        // milliseconds.
        enterPin(screen, "000000");
        long until = Long.parseLong(TokenFixture.prefs().getString("lock_until", "0"));
        // This only requires the lock to end more than nine minutes from now, which leaves slack
        // for test run time.
        assertTrue(until - System.currentTimeMillis() > 9 * 60000);
        // While locked, even the correct PIN is refused with the nine-minute toast and no activity
        // is started.
        enterPin(screen, TokenFixture.PIN);
        assertEquals("本地密码已被锁定，请9分钟后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
