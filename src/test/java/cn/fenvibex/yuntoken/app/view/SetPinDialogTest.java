/*
 * Robolectric test of SetPinDialog, which changes the PIN from an old PIN, a new PIN and a
 * confirmation field. The test submits three rejected changes and checks each one's toast. It then
 * confirms the stored PIN is still the fixture's PIN, and that a valid change replaces it.
 */
package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.TokenFixture;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;

@RunWith(RobolectricTestRunner.class)
public class SetPinDialogTest {

    /**
     * Each call opens a new SetPinDialog, fills the old, new and confirm fields, and submits. It
     * expects the dialog to finish whether or not the change was accepted.
     */
    private static void change(String oldPin, String newPin, String checkPin) {
        SetPinDialog dialog = Robolectric.setupActivity(SetPinDialog.class);
        ((EditText) dialog.findViewById(R.id.setPin_oldpin)).setText(oldPin);
        ((EditText) dialog.findViewById(R.id.setPin_newPin)).setText(newPin);
        ((EditText) dialog.findViewById(R.id.setPin_checkPin)).setText(checkPin);
        dialog.findViewById(R.id.setPin_ok).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void changesThePinOnlyWithTheOldPinAndAMatchingNewOne() {
        TokenFixture.activate(true);
        SecurityServiceImpl ss = new SecurityServiceImpl();
        // There are three failing cases, each breaking one rule: a three-character new PIN with
        // the right old PIN, a wrong old PIN with a valid matching pair, and a mismatched
        // confirmation.
        change(TokenFixture.PIN, "123", "123");
        assertEquals("PIN码长度必须大于6", ShadowToast.getTextOfLatestToast());
        change("000000", "654321", "654321");
        assertEquals("原PIN码输入错误！", ShadowToast.getTextOfLatestToast());
        change(TokenFixture.PIN, "654321", "654322");
        assertEquals("确认密码不相同！", ShadowToast.getTextOfLatestToast());
        // None of the failures changed the stored PIN. The same ss instance is reused below and
        // sees the later change, so checkPin reads the current stored value on each call.
        assertTrue(ss.checkPin(TokenFixture.PIN));
        change(TokenFixture.PIN, "654321", "654321");
        assertTrue(ss.checkPin("654321"));
    }
}
