package nl.zalvatra.phonegap.obtaza;

import static nl.obtaza.mobile.AppHarness.config;
import static nl.obtaza.mobile.AppHarness.idleFor;
import static nl.obtaza.mobile.AppHarness.now;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nl.obtaza.mobile.AppHarness;
import nl.zalvatra.phonegap.obtaza.data.BaseEvent;
import nl.zalvatra.phonegap.obtaza.data.Event;
import nl.zalvatra.phonegap.obtaza.data.EventsDatabaseHelper;

/**
 * The service's rules: dumb driving from the averaged speed and the distance from the anchor, the
 * smart timers, and the recording-interval throttle while the app is away. The config gives a min
 * speed of 5 m/s, a min distance of 100 m, 15 s of speed averaging, a drive timeout of 120 s and a
 * stop timeout of 60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    private AppHarness app;
    private EventsDatabaseHelper store;

    @Before
    public void start() throws Exception {
        app = new AppHarness();
        app.configureAndStart(config(60000, false));
        store = new EventsDatabaseHelper(app.app);
    }

    /** The stored state changes of one type, as their dumbDriving flags, oldest first. */
    private List<Boolean> changes(String type) throws Exception {
        List<Boolean> flags = new ArrayList<>();
        for (BaseEvent event : store.getEvents(true, 0, 100).getEvents()) {
            if (event.getEventType().equals(type)) {
                flags.add(((Event) event).isDumbDriving());
            }
        }
        return flags;
    }

    @Test
    public void dumbDrivingNeedsAverageSpeedAndDistanceFromTheAnchor() throws Exception {
        long t = now() - 600;
        app.fix(52.0, 5.0, 10f, t);              // anchor
        app.fix(52.0005, 5.0, 10f, t + 5);       // fast, but 56 m from the anchor
        assertEquals(List.of(), changes(Event.EVENT_TYPE_DUMB_STATE_CHANGE));
        app.fix(52.0010, 5.0, 10f, t + 10);      // 111 m from the anchor, 56 m from the last fix
        assertEquals(List.of(true), changes(Event.EVENT_TYPE_DUMB_STATE_CHANGE));
        app.fix(52.0010, 5.0, 0f, t + 15);       // (10 + 10 + 0) / 3 is still fast
        assertEquals(List.of(true), changes(Event.EVENT_TYPE_DUMB_STATE_CHANGE));
        app.fix(52.0010, 5.0, 0f, t + 30);       // the fast samples are over 15 s old
        assertEquals(List.of(true, false), changes(Event.EVENT_TYPE_DUMB_STATE_CHANGE));
        assertEquals(t + 30, ((Event) store.getEvents(true, 0, 100).getEvents().get(2)).getTimestamp());
    }

    @Test
    public void smartDrivingAfterTheStopTimeoutAndSmartStoppedAfterTheDriveTimeout() throws Exception {
        app.fix(52.0, 5.0, 20f, now());
        app.fix(52.001, 5.0, 20f, now());
        for (int i = 0; i < 5; i++) {
            idleFor(10);
            app.fix(52.001, 5.0, 20f, now());
        }
        assertEquals(List.of(), changes(Event.EVENT_TYPE_SMART_STATE_CHANGE));
        idleFor(20);
        app.fix(52.001, 5.0, 20f, now());
        assertEquals(List.of(true), changes(Event.EVENT_TYPE_SMART_STATE_CHANGE));

        idleFor(31);                             // no fix for half the shorter timeout: dumb stop
        assertEquals(List.of(true, false), changes(Event.EVENT_TYPE_DUMB_STATE_CHANGE));
        idleFor(100);
        assertEquals(List.of(true), changes(Event.EVENT_TYPE_SMART_STATE_CHANGE));
        idleFor(30);
        assertEquals(List.of(true, false), changes(Event.EVENT_TYPE_SMART_STATE_CHANGE));
    }

    @Test
    public void awayAppRecordsNoMoreThanOnceARecordingInterval() throws Exception {
        long t = now() - 600;
        app.fix(52.0, 5.0, 0f, t);
        app.fix(52.0, 5.0, 0f, t + 10);          // the app is bound: both are stored
        assertEquals(2, store.getPositionEventCount());

        app.service.onUnbind(new Intent());
        app.fix(52.0, 5.0, 0f, t + 20);          // the first one after the app went away
        app.fix(52.0, 5.0, 0f, t + 30);
        app.fix(52.0, 5.0, 0f, t + 79);
        assertEquals(3, store.getPositionEventCount());
        app.fix(52.0, 5.0, 0f, t + 80);          // 60 s after the last stored one
        assertEquals(4, store.getPositionEventCount());
        assertEquals(t + 80, store.getRecentPosition().getTimestamp());
    }
}
