package nl.obtaza.mobile;

import static nl.obtaza.mobile.AppHarness.BG;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roadlink.RoadLinkServer;

/**
 * The app's start, end to end: the Road Link stand-in on a free loopback port, MainActivity, and
 * the JS page's calls to the "BackgroundGeolocation" plug-in, while this plays the system and the
 * GPS device. It prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private static void print(String what, AppHarness.Call call) {
        PluginResult result = call.last();
        System.out.println(what + " -> " + (result == null ? "(no answer)"
                : (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + result.getMessage()));
    }

    @Test
    public void run() throws Exception {
        RoadLinkServer server = new RoadLinkServer(0, "driver", "secret").start();
        AppHarness app = new AppHarness();

        AppHarness.Call handler = app.exec(BG, "registerEventHandler");
        print("configure", app.exec(BG, "configure", AppHarness.config(60000, false)));
        print("start", app.start());
        print("updateRoadLinkConfig", app.exec(BG, "updateRoadLinkConfig",
                AppHarness.roadLinkConfig(server.port(), "secret", 21)));
        AppHarness.until(() -> server.loggedIn.size() == 1);
        AppHarness.pause(500);

        long t = AppHarness.now() - 300;
        for (int i = 0; i < 6; i++) {               // north along a road at 72 km/h, a fix each 30 s
            app.fix(52.0 + i * 0.0054, 5.0, 20f, t + i * 30);
            AppHarness.idleFor(20);
        }
        AppHarness.pause(1000);

        print("getRecordedEvents [false, 0]", app.exec(BG, "getRecordedEvents", false, 0));
        print("getRecordedEvents [true, 0]", app.exec(BG, "getRecordedEvents", true, 0));
        print("getMostRecentPosition", app.exec(BG, "getMostRecentPosition"));

        int logLines = 0;
        synchronized (handler) {
            for (PluginResult pushed : handler.results) {
                if (pushed.getMessage().contains("\"eventType\":\"MSG\"")) {
                    logLines++;
                } else {
                    System.out.println("event handler <- " + (pushed.getMessage().equals("\"OK\"")
                            ? "event update" : pushed.getMessage()));
                }
            }
        }
        System.out.println("event handler <- " + logLines + " log lines");
        synchronized (server.positions) {
            server.positions.forEach(pos -> System.out.println("Road Link stand-in received Pos " + pos));
        }
        server.stop();
    }
}
