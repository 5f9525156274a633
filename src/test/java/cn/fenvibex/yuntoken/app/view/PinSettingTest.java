/*
 * Robolectric tests of PinSetting, the screen that creates or changes the PIN, driven through the
 * intent extras pin_type and back_addr. The helpers open the screen, type into input_pin_edit,
 * click confirm and read input_pin_label. After each input they idle the main looper so that the
 * label and button state are current. The tests follow the label text through each step of the
 * flow. They then check the stored PIN through a new SecurityServiceImpl and check which activity
 * the screen starts next.
 */
package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.TokenFixture;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;

@RunWith(RobolectricTestRunner.class)
public class PinSettingTest {

    /**
     * In the tests below, pin_type 0 drives the create flow and 1 drives the change flow. setup()
     * takes the activity through create, start and resume so its views are ready.
     */
    private static PinSetting open(int type, String backAddr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinSetting.class)
                .putExtra("pin_type", type).putExtra("back_addr", backAddr);
        return Robolectric.buildActivity(PinSetting.class, intent).setup().get();
    }

    private static void type(PinSetting screen, String text) {
        ((EditText) screen.findViewById(R.id.input_pin_edit)).setText(text);
        // Idling runs any tasks queued on the main thread, so the confirm button's enabled state
        // and the label are up to date before assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(PinSetting screen) {
        screen.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String label(PinSetting screen) {
        return ((TextView) screen.findViewById(R.id.input_pin_label)).getText().toString();
    }

    @Test
    public void createAsksTwiceAndOpensMainAfterActivation() {
        TokenFixture.activate(false);
        PinSetting screen = open(0, "back_addr_main");
        type(screen, "1234");
        // Four digits keep confirm disabled. Six digits enable it and switch the label to
        // input_pin_continue.
        assertFalse(screen.findViewById(R.id.btn_confirm).isEnabled());
        type(screen, "123456");
        assertEquals(screen.getString(R.string.input_pin_continue), label(screen));
        confirm(screen);
        assertEquals(screen.getString(R.string.input_pin_confirm), label(screen));
        // A second entry that differs from the first shows input_pin_error. Retyping the first
        // value then completes the flow, so the first entry is kept across the mismatch.
        type(screen, "654321");
        confirm(screen);
        assertEquals(screen.getString(R.string.input_pin_error), label(screen));
        type(screen, "123456");
        confirm(screen);
        // A fresh SecurityServiceImpl reads the stored PIN, so this checks persisted state and not
        // the screen's own fields.
        assertTrue(new SecurityServiceImpl().checkPin("123456"));
        assertFalse(new SecurityServiceImpl().checkPin("654321"));
        // With back_addr_main the screen starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelAfterActivationGoesBackToActivation() {
        // No activate call here. Cancel in create mode with back_addr_main leads to InitActivity.
        PinSetting screen = open(0, "back_addr_main");
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals(InitActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeChecksTheOldPinFirst() {
        TokenFixture.activate(true);
        PinSetting screen = open(1, null);
        // Change mode opens on input_pin_check, and a wrong old PIN shows input_pin_error without
        // moving to the next step.
        assertEquals(screen.getString(R.string.input_pin_check), label(screen));
        type(screen, "000000");
        confirm(screen);
        assertEquals(screen.getString(R.string.input_pin_error), label(screen));
        type(screen, TokenFixture.PIN);
        confirm(screen);
        // After the correct old PIN the label becomes input_pin and confirm stays disabled until a
        // new PIN is typed. The new PIN is then asked for twice, as in create mode.
        assertEquals(screen.getString(R.string.input_pin), label(screen));
        assertFalse(screen.findViewById(R.id.btn_confirm).isEnabled());
        type(screen, "777777");
        confirm(screen);
        type(screen, "777777");
        confirm(screen);
        assertTrue(new SecurityServiceImpl().checkPin("777777"));
    }
}
