package cn.fenvibex.yuntoken.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import cn.com.bailian.tokenapp.R;
import cn.com.cydanex.ia.trans.TokenServerStandIn;
import cn.fenvibex.yuntoken.app.TokenFixture;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
        if (!main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private String shown() {
        return ((TextView) MainActivity.pwdpage.findViewById(R.id.dyps)).getText().toString();
    }

    @Test
    public void showsThePasswordClockAndProgressAndSwitchesTabs() throws Exception {
        assertEquals(ss.genDypassword(0), shown());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) MainActivity.pwdpage.findViewById(R.id.clock)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(shown(), ss.genDypassword(0));

        int onSelect = main.getResources().getColor(R.color.on_select);
        int noSelect = main.getResources().getColor(R.color.no_select);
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
        TokenFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void onlineSyncTakesTheHostCodeFromTheServer() throws Exception {
        try (TokenServerStandIn server = TokenServerStandIn.start(19801)) {
            assertTrue(ss.initToken(TokenFixture.INIT_CODE, TokenFixture.SERIAL));
            tapItem("令牌同步");
            assertEquals("同步成功", syncOutcome());
        }
        assertEquals("0", TokenFixture.prefs().getString("synctime", null));
        assertEquals("上次同步时间：" + TokenFixture.prefs().getString("lastsync", null), itemInfo(1));
        tapItem("令牌同步");
        assertEquals("同步失败", syncOutcome());
    }

    @Test
    public void backTwiceFinishesEveryScreen() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!main.isFinishing() && !about.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing() && about.isFinishing());
    }

    @Test
    public void screenOffLocksOnceWhileInFront() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        Robolectric.buildActivity(LockActivity.class, lock).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
