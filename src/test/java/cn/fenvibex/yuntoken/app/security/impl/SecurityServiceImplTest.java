/*
 * Writes two settings through SecurityServiceImpl under Robolectric and reads them back, checking
 * that values of any type come back in string form.
 */
package cn.fenvibex.yuntoken.app.security.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityServiceImplTest {

    @Test
    public void settingsWrittenAreReadBackAsStrings() {
        SecurityServiceImpl ss = new SecurityServiceImpl();
        Map<String, Object> settings = new HashMap<>();
        settings.put("sn", "SN00000000000002");
        // An Integer value; it reads back as the text 45.
        settings.put("step", 45);
        ss.setSettings(settings);
        Map<String, String> read = ss.getSettings();
        assertEquals("SN00000000000002", read.get("sn"));
        assertEquals("45", read.get("step"));
    }
}
