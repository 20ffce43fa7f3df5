/*
 * Checks MetasecManager's licence gate under Robolectric, writing manifest meta-data straight into
 * the package manager's record so that getMetaData sees it. With a licence, init must build an
 * MSManager for the app ID from the meta-data and the init arguments, and record an init scene
 * before later ones. Without one, nothing may reach MSManagerUtils.
 */
package com.brilavan.metasec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.brilavan.core.kinetic.api.CoreManager;
import com.bytedance.mobsec.metasec.ml.MSConfig;
import com.bytedance.mobsec.metasec.ml.MSManager;
import com.bytedance.mobsec.metasec.ml.MSManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetasecManagerTest {
    /** HEADLINE_HUOSHAN_APPID in the example app's manifest. */
    private static final String APP_ID = "228706";

    private Bundle metaData;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CoreManager.getInstance().init(app);
        // The bundle is the package manager's own, so puts made in a test show up through
        // CommonUtils.getMetaData.
        metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    @Test
    public void initWithALicenceReachesTheSdkThenReportsScenes() {
        metaData.putString("HEADLINE_LICENSESTR", "licence-set-by-this-test");
        metaData.putString("CHANNEL", "store");
        MetasecManager metasec = new MetasecManager();
        // Set before init because the assertions expect it copied into the config.
        metasec.sessionID = "session-1";
        metasec.init("device-1", "install-1");
        assertTrue(metasec.isInit);

        MSManager manager = MSManagerUtils.get(APP_ID);
        MSConfig config = manager.config;
        assertEquals(APP_ID, config.appID);
        assertEquals("licence-set-by-this-test", config.license);
        assertEquals("device-1", config.bdDeviceID);
        assertEquals("install-1", config.installID);
        assertEquals("store", config.channel);
        assertEquals(1, config.clientType);
        assertEquals("session-1", config.sessionID);
        metasec.report("login");
        // init itself reports the first scene, so login follows it in the recorded list.
        assertEquals(List.of("init", "login"), manager.reportedScenes);
    }

    @Test
    public void withoutALicenceNothingReachesTheSdk() {
        MSManager before = MSManagerUtils.get(APP_ID);
        // MSManagerUtils is keyed by app ID and may already hold a manager left by an earlier
        // test, so the check compares against what existed before instead of expecting nothing.
        int reported = before == null ? 0 : before.reportedScenes.size();
        MetasecManager metasec = new MetasecManager();
        metasec.init("device-1", "install-1");
        metasec.report("login");
        assertFalse(metasec.isInit);
        assertSame(before, MSManagerUtils.get(APP_ID));
        assertEquals(reported, before == null ? 0 : before.reportedScenes.size());
    }
}
