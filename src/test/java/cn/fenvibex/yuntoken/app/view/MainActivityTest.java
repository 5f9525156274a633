/*
 * Each test activates a token with a PIN through TokenFixture, then opens MainActivity and works
 * through its views. These are the password page with its clock and challenge numbers, the two
 * tabs, and the function list's sync, about and reactivate items. Other tests send system
 * broadcasts to see when the lock screen opens and check back-key handling. Expected passwords
 * come from the same SecurityServiceImpl, and sync codes come from SecurityUtil with the same
 * active code, so shown and expected values share one seed.
 */
package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.bailian.tokenapp.R;
import cn.com.cydanex.ia.trans.TokenServerStandIn;
import cn.fenvibex.yuntoken.app.TokenFixture;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.security.impl.SecurityUtil;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Service for the activated token, used to compute the passwords the screen should show.
     */
    private SecurityServiceImpl ss;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        ss = TokenFixture.activate(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void closeMain() {
        // Some tests finish and destroy the activity themselves, so it is torn down only while
        // still alive.
        if (!main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static int color(View v) {
        // Tab buttons are coloured by a plain ColorDrawable background, which this reads.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private String shown() {
        // pwdpage is a static field of MainActivity holding the password page.
        return ((TextView) MainActivity.pwdpage.findViewById(R.id.dyps)).getText().toString();
    }

    @Test
    public void showsThePasswordClockAndProgressAndSwitchesTabs() throws Exception {
        assertEquals(ss.genDypassword(0), shown());
        // Lets the clock task run at least once; idling the main looper then runs what it posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) MainActivity.pwdpage.findViewById(R.id.clock)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(shown(), ss.genDypassword(0));

        int onSelect = main.getResources().getColor(R.color.on_select);
        int noSelect = main.getResources().getColor(R.color.no_select);
        // Tapping the function tab moves the pager to page 1 and swaps the tab colours.
        main.findViewById(R.id.switch_func).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(onSelect, color(main.findViewById(R.id.switch_func)));
        assertEquals(noSelect, color(main.findViewById(R.id.switch_pwd)));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals(onSelect, color(main.findViewById(R.id.switch_pwd)));
        assertEquals(noSelect, color(main.findViewById(R.id.switch_func)));
    }

    /** Taps the function list's item with this title. */
    private void tapItem(String title) {
        ListView list = (ListView) MainActivity.setpage.findViewById(R.id.tabbed_main_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter because the list is not laid out, then clicks the
            // row with the matching title, using its position as the id.
            View item = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) item.findViewById(R.id.listview_title)).getText().toString())) {
                list.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private String itemInfo(int position) {
        ListView list = (ListView) MainActivity.setpage.findViewById(R.id.tabbed_main_listView);
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.listview_info)).getText().toString();
    }

    private String syncOutcome() throws InterruptedException {
        // Waits for any toast, then clears it so the next call waits for a fresh one.
        TokenFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void onlineSyncTakesTheHostCodeFromTheServer() throws Exception {
        try (TokenServerStandIn server = TokenServerStandIn.start(19801)) {
            // Two-argument initToken, without an active code, sets the token up for online sync.
            assertTrue(ss.initToken(TokenFixture.INIT_CODE, TokenFixture.SERIAL));
            tapItem("令牌同步");
            assertEquals("同步成功", syncOutcome());
        }
        // A server sync stores offset 0; the second list row shows the saved last sync time.
        assertEquals("0", TokenFixture.prefs().getString("synctime", null));
        assertEquals("上次同步时间：" + TokenFixture.prefs().getString("lastsync", null), itemInfo(1));
        tapItem("令牌同步");
        // With the server closed, the same item reports failure.
        assertEquals("同步失败", syncOutcome());
    }

    @Test
    public void passwordAndNextButtonShowTheNextChallengeUpToNine() {
        View next = MainActivity.pwdpage.findViewById(R.id.main_next);
        // Tapping the password moves to challenge 1. The shown text ends in the challenge number
        // after a space, and its first 11 characters differ from challenge 0's.
        MainActivity.pwdpage.findViewById(R.id.dyps).performClick();
        assertEquals(ss.genDypassword(1), shown());
        assertTrue(shown().endsWith(" 1"));
        assertNotEquals(ss.genDypassword(0).substring(0, 11), shown().substring(0, 11));
        for (int challenge = 2; challenge <= 9; challenge++) {
            next.performClick();
            assertEquals(ss.genDypassword(challenge), shown());
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // A tenth press, past challenge 9, only shows the last-password toast and keeps challenge
        // 9 on screen.
        next.performClick();
        assertEquals("已达到最后一个密码，请稍候", ShadowToast.getTextOfLatestToast());
        assertTrue(shown().endsWith(" 9"));
    }

    /** The sync code a server gives for this token at time: six check digits, then the time. */
    private static String syncCode(long time) {
        return syncCode(TokenFixture.activeCode(TokenFixture.INIT_CODE), 30, 6, time);
    }

    /** The first six of the prnlen-digit check code of the token activated with activeCode, then the time. */
    private static String syncCode(String activeCode, int step, int prnlen, long time) {
        // Uses the same seed the app derives from active code, serial and init code, so the check
        // digits match the ones the app computes.
        byte[] seed = SecurityUtil.genSeed(activeCode, TokenFixture.SERIAL, TokenFixture.INIT_CODE);
        byte[] check = new byte[prnlen];
        SecurityUtil.genSyncCheckCode(time, step, seed, prnlen, check);
        // Six check digits followed by the decimal time; for time 1700000000 that is a
        // 16-character code.
        return new String(check, 0, 6) + time;
    }

    private String offlineSync(String code) throws InterruptedException {
        tapItem("令牌同步");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_synccode)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return syncOutcome();
    }

    @Test
    public void offlineSyncSavesTheOffsetThatThePasswordThenFollows() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String wrong = syncCode(now - 180);
        // Changes the first digit, 9 to 0 and anything else to 9, so the code is certainly wrong;
        // no offset is saved.
        assertEquals("同步失败", offlineSync((wrong.charAt(0) == '9' ? "0" : "9") + wrong.substring(1)));
        assertNull(TokenFixture.prefs().getString("synctime", null));

        assertEquals("同步成功", offlineSync(syncCode(now - 180)));
        // In both cases here the offset matches seconds divided by 60: 180 s back gives 3, and 600
        // s back with the 45 s token gives 10.
        assertEquals("3", TokenFixture.prefs().getString("synctime", null));
        assertEquals("上次同步时间：" + TokenFixture.prefs().getString("lastsync", null), itemInfo(1));
        // The shown password now follows the clock moved back 180 s; its display spaces are
        // removed before comparing.
        String expected = ss.genDypasswordByTime(System.currentTimeMillis() / 1000 - 180, 0);
        assertEquals(expected, shown().replace(" ", ""));

        String eightDigits = TokenFixture.activeCode("1170", TokenFixture.INIT_CODE, 8);
        // Reactivates as the 8-digit, 45 s token, so the sync code has to be computed with those
        // values.
        assertTrue(ss.initToken(TokenFixture.INIT_CODE, TokenFixture.SERIAL, eightDigits));
        assertEquals("同步成功", offlineSync(syncCode(eightDigits, 45, 8, now - 600)));
        assertEquals("10", TokenFixture.prefs().getString("synctime", null));
    }

    @Test
    public void aboutItemShowsTheToken() {
        tapItem("关于锦程");
        Intent about = shadowOf(main).getNextStartedActivity();
        // Builds the about screen from the intent the item started; each list row is a map with a
        // title and a content entry.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.about_list);
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown |= "令牌序列号".equals(row.get("title")) && TokenFixture.SERIAL.equals(row.get("content"));
        }
        assertTrue(shown);
    }

    @Test
    public void reactivateClearsEverySettingAndOpensActivation() {
        tapItem("重新激活");
        // Confirms the dialog; idling runs what the confirmation posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every preference is gone, the activation screen is opened and the main screen finishes.
        assertTrue(TokenFixture.prefs().getAll().isEmpty());
        assertEquals(InitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private Intent afterSystemDialogsClose(String reason) {
        Application app = RuntimeEnvironment.getApplication();
        // Broadcast with a reason extra, delivered by idling the main looper; returns any activity
        // started on the application.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeKeyLocksOnlyWithAPin() {
        // The recent-apps reason does not lock; the home-key reason does, while a PIN is set.
        assertNull(afterSystemDialogsClose("recentapps"));
        assertEquals(LockActivity.class.getName(), afterSystemDialogsClose("homekey").getComponent().getClassName());
        // With the PIN cleared, the home key no longer locks.
        ss.setPin("");
        assertNull(afterSystemDialogsClose("homekey"));
    }

    @Test
    public void backTwiceFinishesEveryScreen() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The first back press finishes nothing; the second finishes the main screen and the other
        // open screen, here AboutActivity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!main.isFinishing() && !about.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing() && about.isFinishing());
    }

    @Test
    public void screenOffLocksOnceWhileInFrontUntilTheRightPin() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        LockActivity lockScreen = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
        // A second screen-off while the lock screen is up starts no second lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        PerloadActivityTest.enterPin(lockScreen, "000000");
        // A wrong PIN leaves 4 of the 5 tries set by the default active code, and the lock screen
        // stays.
        assertEquals("本地密码错误！还剩余4次", ShadowToast.getTextOfLatestToast());
        assertTrue(!lockScreen.isFinishing());
        PerloadActivityTest.enterPin(lockScreen, TokenFixture.PIN);
        // The right PIN finishes the lock screen.
        assertTrue(lockScreen.isFinishing());
    }
}
