package cn.fenvibex.yuntoken.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.fenvibex.yuntoken.app.view.InitActivity;

/**
 * The start: launches the manifest's launcher activity in Robolectric, as Android starts the app,
 * and prints the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The launcher activity, built from the manifest's launcher intent. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** The screen the app shows after the launcher: the activity it started, or itself. */
    public static String screen(Activity launched) {
        Intent next = shadowOf(launched).getNextStartedActivity();
        return next != null ? next.getComponent().getClassName() : launched.getClass().getName();
    }

    @Test
    public void freshInstallShowsActivation() throws Exception {
        String screen = screen(launch());
        System.out.println("Screen shown: " + screen);
        assertEquals(InitActivity.class.getName(), screen);
    }
}
