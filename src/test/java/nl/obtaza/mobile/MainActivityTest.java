package nl.obtaza.mobile;

import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import nl.obtaza.tssc.TSSCIntent;
import nl.zalvatra.phonegap.obtaza.BackgroundGeolocationPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsFromConfigXml() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        PluginManager plugins = ((CordovaWebView) appView.get(activity)).getPluginManager();
        assertTrue(plugins.getPlugin("BackgroundGeolocation") instanceof BackgroundGeolocationPlugin);
        assertTrue(plugins.getPlugin("TSSCIntent") instanceof TSSCIntent);
    }
}
