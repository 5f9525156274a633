/*
 * Drives InitActivity in Robolectric by typing a code and pressing OK. It covers offline
 * activation with check digits computed by TokenFixture, online activation against a local token
 * server, refused codes, and filling the field by scanning a generated QR code through
 * MipcaActivityCapture. Success shows as an intent to PinSetting and failure as a toast. Stored
 * settings are read from the app's shared preferences.
 */
package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.com.bailian.tokenapp.R;
import cn.com.cydanex.ia.trans.TokenServerStandIn;
import cn.fenvibex.yuntoken.app.TokenFixture;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /**
     * Returns the activity InitActivity started, or null when activation failed and only a toast
     * appeared.
     */
    private static Intent activate(InitActivity init, String code) throws InterruptedException {
        ((EditText) init.findViewById(R.id.init_active)).setText(code);
        init.findViewById(R.id.init_ok).performClick();
        // Activation may finish on a background task that posts to the main looper, so this waits
        // for either outcome instead of checking at once.
        TokenFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(init).peekNextStartedActivity() != null);
        return shadowOf(init).getNextStartedActivity();
    }

    private static void assertOpensPinSetting(Intent next) {
        assertEquals(PinSetting.class.getName(), next.getComponent().getClassName());
        // PinSetting is told to go back to the main screen afterwards.
        assertEquals("back_addr_main", next.getStringExtra("back_addr"));
    }

    @Test
    public void offlineActivationStoresTheTokenAndOpensPinSetting() throws Exception {
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        // The screen shows the fixed init code from which the fixture's active codes are built.
        assertEquals(TokenFixture.INIT_CODE, ((TextView) init.findViewById(R.id.init_initcode)).getText().toString());
        // Uses the serial plus the default active code with lead 2050; the settings below show it
        // stored as a 30 s step, 6 digits and 5 allowed PIN errors, marked offline.
        assertOpensPinSetting(activate(init, TokenFixture.SERIAL + TokenFixture.activeCode(TokenFixture.INIT_CODE)));
        assertEquals(TokenFixture.SERIAL, TokenFixture.prefs().getString("sn", null));
        assertEquals("30", TokenFixture.prefs().getString("step", null));
        assertEquals("6", TokenFixture.prefs().getString("prnlen", null));
        assertEquals("5", TokenFixture.prefs().getString("max_err_count", null));
        assertEquals("offline", TokenFixture.prefs().getString("enabletype", null));

        InitActivity eightDigits = Robolectric.setupActivity(InitActivity.class);
        // Lead 1170 with an 8-digit check code is stored as step 45, 8 digits and 7 allowed
        // errors.
        assertOpensPinSetting(activate(eightDigits, TokenFixture.SERIAL + TokenFixture.activeCode("1170", TokenFixture.INIT_CODE, 8)));
        assertEquals("45", TokenFixture.prefs().getString("step", null));
        assertEquals("8", TokenFixture.prefs().getString("prnlen", null));
        assertEquals("7", TokenFixture.prefs().getString("max_err_count", null));
    }

    @Test
    public void wrongCheckDigitsOrLengthAreRefused() throws Exception {
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        // The check digits are computed from a different init code, so they do not match, and no
        // seedkey is stored.
        assertNull(activate(init, TokenFixture.SERIAL + TokenFixture.activeCode("0000000000")));
        assertEquals("激活失败", ShadowToast.getTextOfLatestToast());
        assertNull(TokenFixture.prefs().getString("seedkey", null));
        // Characters 4 to 9 of the right active code are its six check digits; no log message may
        // contain them.
        String expected = TokenFixture.activeCode(TokenFixture.INIT_CODE).substring(4, 10);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(expected));
        }
        // Clears the earlier toast so the next wait stops on the new one instead of returning at
        // once.
        ShadowToast.reset();
        // A five-character code is refused with the input error toast.
        assertNull(activate(init, "12345"));
        assertEquals("输入信息错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineActivationGoesThroughTheTokenServer() throws Exception {
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        // Only the serial is typed, which takes the online path; the server on port 19801 is
        // closed when the block ends.
        try (TokenServerStandIn server = TokenServerStandIn.start(19801)) {
            assertOpensPinSetting(activate(init, TokenFixture.SERIAL));
        }
        assertEquals("online", TokenFixture.prefs().getString("enabletype", null));
        assertEquals(TokenFixture.SERIAL, TokenFixture.prefs().getString("sn", null));
    }

    @Test
    public void onlineActivationFailsWithoutTheServer() throws Exception {
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        // Same online input with nothing listening on the port, so activation fails with the
        // toast.
        assertNull(activate(init, TokenFixture.SERIAL));
        assertEquals("激活失败", ShadowToast.getTextOfLatestToast());
    }

    /** Scans a frame holding a QR code of text and hands the scanner's result to InitActivity. */
    private static InitActivity scan(String text) throws Exception {
        InitActivity init = Robolectric.setupActivity(InitActivity.class);
        // The image button starts the capture activity for a result; its request intent is reused
        // to build the capture screen and to return the result.
        init.findViewById(R.id.init_byimg).performClick();
        Intent request = shadowOf(init).getNextStartedActivityForResult().intent;
        ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, request).setup();
        Camera camera = capture.get().camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame of NV21 size comes first; it holds no code, so no result is set yet.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertNull(shadowOf(capture.get()).getResultIntent());
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        // Hands the capture result back to InitActivity as the answer to its own request.
        shadowOf(init).receiveResult(request, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        return init;
    }

    /** An NV21 frame whose luminance plane holds the QR code, white around it. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The QR code is a square as large as the shorter side, drawn from the top-left corner;
        // for a 640 by 480 preview that is 480 by 480 inside a 460800-byte frame.
        int side = Math.min(width, height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luminance plane followed by half as many chroma bytes; only
        // luminance is written, and chroma stays 0.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x < side && y < side && qr.get(x, y);
                // Set module bits become black 0 and everything else white 255.
                nv21[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void scannedCodeFillsTheActivationField() throws Exception {
        String code = TokenFixture.SERIAL + TokenFixture.activeCode(TokenFixture.INIT_CODE);
        InitActivity init = scan(code);
        assertEquals(code, ((EditText) init.findViewById(R.id.init_active)).getText().toString());
    }

    @Test
    public void scannedCodeOfAnotherLengthShowsTheToast() throws Exception {
        InitActivity init = scan("not a code");
        // A scan whose text has another length leaves the field empty and shows the
        // recognition-failed toast.
        assertEquals("", ((EditText) init.findViewById(R.id.init_active)).getText().toString());
        assertEquals("识别二维码内容失败！", ShadowToast.getTextOfLatestToast());
    }
}
