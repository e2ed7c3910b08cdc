/*
 * Runs the app harness against a local RoadLinkServer on a loopback port. Plug-in actions go
 * through app.exec on BG, and the tests then check what the server recorded: login messages,
 * logged-in sessions and accepted Pos messages. The server answers on its own HTTP threads, so the
 * tests wait with until and pause and read the shared lists under their locks. The server starts
 * first so its port can go into roadLinkConfig, and the event handler is registered before the
 * service is configured and started.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkClient;

import static nl.obtaza.mobile.AppHarness.BG;
import static nl.obtaza.mobile.AppHarness.config;
import static nl.obtaza.mobile.AppHarness.idleFor;
import static nl.obtaza.mobile.AppHarness.now;
import static nl.obtaza.mobile.AppHarness.pause;
import static nl.obtaza.mobile.AppHarness.roadLinkConfig;
import static nl.obtaza.mobile.AppHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import nl.obtaza.mobile.AppHarness;
import nl.zalvatra.phonegap.obtaza.data.EventsDatabaseHelper;
import roadlink.RoadLinkServer;

/** The service's RoadLinkClient against the Road Link stand-in, from MainActivity's plug-in. */
@RunWith(RobolectricTestRunner.class)
public class RoadLinkClientTest {
    private RoadLinkServer server;
    private AppHarness app;
    private AppHarness.Call handler;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back; "secret" is the
        // password that the passing tests send.
        server = new RoadLinkServer(0, "driver", "secret").start();
        app = new AppHarness();
        handler = app.exec(BG, "registerEventHandler");
        app.configureAndStart(config(60000, false));
    }

    /** The service's log line, through the registered event handler, once the client logged in. */
    private boolean authenticated() {
        // The results are filled on another thread, so they are read under the handler's lock.
        synchronized (handler) {
            return handler.results.stream().anyMatch(result -> result.getMessage().contains("authentication succeeded"));
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    private boolean sent(double latitude) {
        // Streaming over a Collections.synchronizedList is not atomic, so the list's own lock is
        // held while it runs.
        synchronized (server.positions) {
            return server.positions.stream().anyMatch(pos -> Double.parseDouble(pos.get("Lat")) == latitude);
        }
    }

    /**
     * The most recently accepted Pos, with its members as text.
     */
    private Map<String, String> lastSent() {
        return server.positions.get(server.positions.size() - 1);
    }

    @Test
    public void logsInAndSendsEachNewPositionWithTheRideId() throws Exception {
        assertTrue(app.exec(BG, "updateRoadLinkConfig", roadLinkConfig(server.port(), "secret", 21)).ok());
        assertTrue(until(() -> server.loggedIn.size() == 1 && authenticated()));
        assertEquals("HW1", server.logins.get(0).get("HardwareCode"));

        // The fixes are 120 s apart, more than the 60000 ms given to config, and they start in the
        // past.
        long t = now() - 300;
        app.fix(52.1, 5.2, 0f, t);
        assertTrue(until(() -> sent(52.1)));
        assertEquals("21", lastSent().get("RideId"));
        assertEquals("11", lastSent().get("OpId"));
        assertEquals(5.2, Double.parseDouble(lastSent().get("Lon")), 0);

        // Changing only the ride id is enough for the next Pos to carry 22.
        assertTrue(app.exec(BG, "updateRoadLinkConfigRideId", 22).ok());
        app.fix(52.2, 5.2, 0f, t + 120);
        assertTrue(until(() -> sent(52.2)));
        assertEquals("22", lastSent().get("RideId"));

        // Same port and password with ride 23: later Pos messages carry 23, yet the server's login
        // count stays at 1.
        app.exec(BG, "updateRoadLinkConfig", roadLinkConfig(server.port(), "secret", 23));
        app.fix(52.3, 5.2, 0f, t + 240);
        assertTrue(until(() -> sent(52.3)));
        assertEquals("23", lastSent().get("RideId"));
        assertEquals(1, server.logins.size());      // the same server and user: no new login
    }

    @Test
    public void aWrongPasswordNeverLogsIn() throws Exception {
        // The server records every Login before it checks anything, so attempts are counted even
        // though the Response check fails and no session logs in.
        app.exec(BG, "updateRoadLinkConfig", roadLinkConfig(server.port(), "wrong", 21));
        assertTrue(until(() -> server.logins.size() >= 1));
        // Three 5 s steps of the harness clock, each followed by a real 300 ms pause so the
        // client's threads can act on it.
        for (int i = 0; i < 3; i++) {
            idleFor(5);
            pause(300);
        }
        app.fix(52.1, 5.2, 0f, now() - 300);
        pause(300);
        assertEquals(0, server.loggedIn.size());
        assertEquals(0, server.positions.size());
        assertTrue(server.logins.size() <= 3);      // one try at a time, 5 then 10 s apart

        // The count is taken after onDestroy, and 120 s more on the clock must add no login.
        app.service.onDestroy();                    // and once the service ends, it stops trying
        pause(300);
        int tries = server.logins.size();
        idleFor(120);
        pause(300);
        assertEquals(tries, server.logins.size());
    }

    @Test
    public void storedPositionsOlderThanAMinuteAreSentInABatchAndDeleted() throws Exception {
        // Three fixes 60 s apart are stored before any Road Link config exists, so the store holds
        // all three.
        long t = now() - 600;
        for (int i = 0; i < 3; i++) {
            app.fix(52.3 + i * 0.01, 5.2, 0f, t + i * 60);
        }
        EventsDatabaseHelper store = new EventsDatabaseHelper(app.app);
        assertEquals(3, store.getPositionEventCount());

        app.exec(BG, "updateRoadLinkConfig", roadLinkConfig(server.port(), "secret", 21));
        assertTrue(until(() -> server.loggedIn.size() == 1 && authenticated()));
        // Once logged in and 6 s later, all three positions reach the server and the store's
        // position count drops to 0.
        idleFor(6);
        assertTrue(until(() -> server.positions.size() == 3 && store.getPositionEventCount() == 0));
        assertTrue(sent(52.3) && sent(52.31) && sent(52.32));
    }
}
