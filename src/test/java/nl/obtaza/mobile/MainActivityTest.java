/*
 * Checks that building MainActivity through AppHarness gives a plug-in manager holding both
 * plug-ins under their config.xml names, each an instance of its own class.
 */
package nl.obtaza.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.obtaza.tssc.TSSCIntent;
import nl.zalvatra.phonegap.obtaza.BackgroundGeolocationPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsFromConfigXml() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.plugins.getPlugin("BackgroundGeolocation") instanceof BackgroundGeolocationPlugin);
        assertTrue(app.plugins.getPlugin("TSSCIntent") instanceof TSSCIntent);
    }
}
