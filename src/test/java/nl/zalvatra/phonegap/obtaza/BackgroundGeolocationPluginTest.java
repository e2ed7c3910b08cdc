/*
 * Exercises the BackgroundGeolocation plug-in end to end through AppHarness, which plays both the
 * JS page and the Android system around MainActivity. Most tests configure and start the service
 * first, then feed simulated GPS fixes or plug-in actions and read the outcome back through
 * getRecordedEvents, getMostRecentPosition or shadowed system services. Fixes and idleFor advance
 * the main looper's clock, which is what lets timers, state timeouts and setTimeout callbacks
 * fire. Other tests check what the plug-in hands to Android: service start and stop,
 * notifications, started activities and the boot broadcast.
 */
package nl.zalvatra.phonegap.obtaza;

import static nl.obtaza.mobile.AppHarness.BG;
import static nl.obtaza.mobile.AppHarness.config;
import static nl.obtaza.mobile.AppHarness.idleFor;
import static nl.obtaza.mobile.AppHarness.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import nl.obtaza.mobile.AppHarness;
import nl.obtaza.mobile.AppHarness.Call;
import nl.obtaza.mobile.MainActivity;
import nl.obtaza.mobile.R;
import nl.zalvatra.phonegap.obtaza.data.Config;
import nl.zalvatra.phonegap.obtaza.data.EventList;
import nl.zalvatra.phonegap.obtaza.data.EventsDatabaseHelper;

/** Each job of the "BackgroundGeolocation" plug-in, from MainActivity's plug-in instance. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationPluginTest {
    private AppHarness app;

    @Before
    public void launch() throws Exception {
        app = new AppHarness();
    }

    /**
     * false answers the stored positions and true the driving-state changes, as the tests below
     * read them; timestamp 0 asks for events from the start.
     */
    private JSONObject events(boolean justDriving) throws Exception {
        Call call = app.exec(BG, "getRecordedEvents", justDriving, 0);
        return new JSONObject(call.message());
    }

    /** Drives north from 52.0 at 20 m/s, a fix every 5 s, from the given unix second. */
    private void drive(int fixes, long from) {
        // Fix i sits at 52.0 + i*0.001 at second from + 5i, e.g. the third at 52.002 and from +
        // 10; fix advances the looper 1 s, then 5 more pass here.
        for (int i = 0; i < fixes; i++) {
            app.fix(52.0 + i * 0.001, 5.0, 20f, from + i * 5);
            idleFor(5);
        }
    }

    @Test
    public void configureSavesTheConfigOrAnswersAnError() throws Exception {
        assertTrue(app.exec(BG, "configure", config(60000, false)).ok());
        Config saved = PreferencesHelper.getConfig(PreferencesHelper.getPreferences(app.app));
        // The saved Config equals the twelve config() values in order, which pins the argument
        // order configure reads.
        assertEquals(new Config(7, 1000, 60000, 5, 100, 15, 120, 60, false, 3, false, true), saved);

        Object[] mistyped = config(60000, false);
        // Slot 8 holds the smart launch flag; a string there makes configure fail as a whole.
        mistyped[8] = "yes";
        Call call = app.exec(BG, "configure", mistyped);
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.last().getStatus());
        assertEquals("Error configuring service", call.last().getStrMessage());
    }

    @Test
    public void startRunsTheConfiguredServiceOrAsksForConfigure() throws Exception {
        Call unconfigured = app.exec(BG, "start");
        assertEquals("Plugin is not configured, call configure() before starting the service.",
                unconfigured.last().getStrMessage());
        Object[] mistyped = config(60000, false);
        mistyped[8] = "yes";
        app.exec(BG, "configure", mistyped);
        // A failed configure leaves the plug-in unconfigured, so start gives the same answer as
        // before any configure.
        assertEquals(unconfigured.message(), app.exec(BG, "start").message());

        app.exec(BG, "configure", config(60000, false));
        app.exec(BG, "updateRoadLinkConfig", AppHarness.roadLinkConfig(1, "secret", 21));
        assertTrue(app.start().ok());               // still with the configured config
        // start records the service as enabled, the flag the boot test below relies on.
        assertTrue(PreferencesHelper.isServiceEnabled(PreferencesHelper.getPreferences(app.app)));
        assertNotNull(shadowOf(app.service).getLastForegroundNotification());
    }

    @Test
    public void stopUnbindsStopsAndDisables() throws Exception {
        app.configureAndStart(config(60000, false));
        assertTrue(app.exec(BG, "stop").ok());
        // stop both stops the service and unbinds its connection, and clears the enabled flag.
        assertEquals(GeolocationService.class.getName(),
                shadowOf(app.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app.app).getUnboundServiceConnections().size());
        assertFalse(PreferencesHelper.isServiceEnabled(PreferencesHelper.getPreferences(app.app)));
    }

    @Test
    public void isRunningAnswersOneOrZero() throws Exception {
        // Answers are the strings "1" and "0", decided by whether the activity manager lists the
        // service as running.
        assertEquals("0", app.exec(BG, "isRunning").message());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app.app, GeolocationService.class);
        shadowOf(app.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertEquals("1", app.exec(BG, "isRunning").message());
    }

    @Test
    public void registeredHandlerReceivesUpdatesGpsStatusAndLogLines() throws Exception {
        // Registered before start so the handler sees the service's start-up log line.
        Call handler = app.exec(BG, "registerEventHandler");
        app.configureAndStart(config(60000, false));
        assertEquals(1, handler.results.stream().filter(result ->
                result.getMessage().contains("start smart stopped handler")).count());
        // Clearing keeps only what the fix and the GNSS start push.
        handler.results.clear();
        app.fix(52.0, 5.0, 0f, now());
        shadowOf(app.app.getSystemService(LocationManager.class)).simulateGnssStatusStarted();
        AppHarness.idle();

        boolean update = false, gps = false, log = false;
        for (PluginResult result : handler.results) {
            // Every push keeps the callback, so one registration goes on receiving events.
            assertTrue(result.getKeepCallback());
            String message = result.getMessage();
            // A plain "OK" string marks an event update; GPS status and log lines arrive as JSON
            // objects.
            update |= message.equals("\"OK\"");
            gps |= message.equals("{\"eventType\":\"GPS_STATUS\",\"status\":true,\"fixes\":0}");
            log |= message.contains("\"eventType\":\"MSG\"");
        }
        assertTrue(update && gps && log);
    }

    @Test
    public void trackingStoresFixesAndADrivingStateChange() throws Exception {
        app.configureAndStart(config(60000, false));
        drive(3, now() - 100);

        JSONArray positions = events(false).getJSONArray("events");
        // Each of the three fixes is stored as a position.
        assertEquals(3, positions.length());
        assertEquals(52.002, positions.getJSONObject(2).getJSONObject("position")
                .getJSONObject("coords").getDouble("latitude"), 1e-9);
        JSONObject change = events(true).getJSONArray("events").getJSONObject(0);
        assertEquals("DumbDrivingStateChange", change.getString("eventType"));
        assertTrue(change.getJSONObject("stateChange").getBoolean("dumbDriving"));
        // The change carries the second fix's position, at 52.001.
        assertEquals(52.001, change.getJSONObject("position").getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    @Test
    public void getRecordedEventsAnswersStoredRowsAfterTheTimestamp() throws Exception {
        app.configureAndStart(config(60000, false));
        long from = now() - 100;
        drive(2, from);

        // The timestamp argument is in milliseconds while stored timestamps are seconds: (from +
        // 1)*1000 excludes the fix at from and keeps the one at from + 5.
        JSONObject answer = new JSONObject(app.exec(BG, "getRecordedEvents", false, (from + 1) * 1000).message());
        assertEquals(1, answer.getJSONArray("events").length());
        assertEquals(from + 5, answer.getJSONArray("events").getJSONObject(0)
                .getJSONObject("position").getLong("timestamp"));
        // The single event fits in one batch, so this is also the last.
        assertTrue(answer.getBoolean("isLastBatch"));
    }

    @Test
    public void getMostRecentPositionAnswersTheNewestOrEmpty() throws Exception {
        app.configureAndStart(config(60000, false));
        // With no stored fix the answer is an empty JSON string, not null or an empty object.
        assertEquals("\"\"", app.exec(BG, "getMostRecentPosition").message());
        drive(2, now() - 100);
        JSONObject position = new JSONObject(app.exec(BG, "getMostRecentPosition").message());
        // The newest is the second fix; provider and satellite count come through from the
        // harness's Location.
        assertEquals(52.001, position.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals("gps", position.getString("provider"));
        assertEquals(7, position.getJSONObject("coords").getInt("satellites"));
    }

    @Test
    public void deleteEventsDeleteOneAndDeleteAllRecordedEvents() throws Exception {
        app.configureAndStart(config(60000, false));
        drive(2, now() - 100);
        long first = events(false).getJSONArray("events").getJSONObject(0).getJSONObject("position").getLong("id");
        // Counted first, so the checks below can show which kind each delete touched.
        int changes = events(true).getJSONArray("events").length();

        Call deleted = app.exec(BG, "deleteEvents", first);
        assertEquals(1, deleted.results.size());    // the service's answer, only
        assertTrue(deleted.ok());
        assertEquals(1, events(false).getJSONArray("events").length());
        // Deleting a position by id leaves the driving-state changes alone.
        assertEquals(changes, events(true).getJSONArray("events").length());
        // Reads the driving-state rows straight from the database to get a Parcelable event to
        // delete.
        EventList events = new EventsDatabaseHelper(app.app).getEvents(true, 0);

        Bundle deleteOne = new Bundle();
        // The service takes a single event as a Parcelable under "event", sent to its binder
        // through a Messenger.
        deleteOne.putParcelable("event", events.getEvents().get(0));
        Message message = Message.obtain(null, GeolocationService.MSG_DELETE_EVENT);
        message.setData(deleteOne);
        new Messenger(app.binder).send(message);
        AppHarness.idle();
        // Exactly one state change was removed.
        assertEquals(changes - 1, events(true).getJSONArray("events").length());

        Call deletedAll = app.exec(BG, "deleteAllRecordedEvents");
        assertEquals(1, deletedAll.results.size());
        assertTrue(deletedAll.ok());
        // deleteAllRecordedEvents empties both lists.
        assertEquals(0, events(false).getJSONArray("events").length());
        assertEquals(0, events(true).getJSONArray("events").length());
    }

    @Test
    public void forcedAndTriggeredStatesBecomeEvents() throws Exception {
        app.configureAndStart(config(60000, false));
        assertTrue(app.exec(BG, "triggerDriving").ok());
        assertTrue(app.exec(BG, "triggerStopped").ok());
        assertTrue(app.exec(BG, "forceSmartDrivingState", true).ok());
        app.exec(BG, "triggerStopped");
        // The list below expects three dumb changes, then a smart one once 121 s of looper time
        // have passed.
        idleFor(121);

        JSONArray changes = events(true).getJSONArray("events");
        String[] types = {"DumbDrivingStateChange", "DumbDrivingStateChange", "DumbDrivingStateChange", "SmartDrivingStateChange"};
        // dumbDriving is read from every change, the smart one included, and only the first is
        // true.
        boolean[] dumbDriving = {true, false, false, false};
        assertEquals(types.length, changes.length());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], changes.getJSONObject(i).getString("eventType"));
            assertEquals(dumbDriving[i], changes.getJSONObject(i).getJSONObject("stateChange").getBoolean("dumbDriving"));
        }
        // Without its boolean argument the action answers ERROR.
        Call missing = app.exec(BG, "forceSmartDrivingState");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.last().getStatus());
    }

    @Test
    public void triggersWithoutLocationPermissionStillBecomeEvents() throws Exception {
        // No permission is granted, so the service runs without location access.
        app.locationPermitted = false;
        app.configureAndStart(config(60000, false));
        assertTrue(app.exec(BG, "triggerDriving").ok());
        assertEquals("DumbDrivingStateChange", events(true).getJSONArray("events").getJSONObject(0).getString("eventType"));
    }

    @Test
    public void setTimeoutCallsBackUntilCleared() throws Exception {
        app.configureAndStart(config(60000, false));
        // setTimeout takes a name, a delay in milliseconds and whether to repeat.
        Call once = app.exec(BG, "setTimeout", "once", 1000, false);
        Call repeating = app.exec(BG, "setTimeout", "tick", 1000, true);
        idleFor(3);
        // In 3 s the one-shot fires once and releases its callback, while the repeating one fires
        // each second and keeps it.
        assertEquals(1, once.results.size());
        assertFalse(once.last().getKeepCallback());
        assertEquals(3, repeating.results.size());
        assertTrue(repeating.last().getKeepCallback());

        assertTrue(app.exec(BG, "clearTimeout", "tick").ok());
        idleFor(3);
        // After clearTimeout the count stays at 3.
        assertEquals(3, repeating.results.size());

        Call replaced = app.exec(BG, "setTimeout", "twice", 1000, true);
        Call replacing = app.exec(BG, "setTimeout", "twice", 1000, true);
        // Reusing a name replaces the earlier timer, so neither callback fires once the name is
        // cleared.
        app.exec(BG, "clearTimeout", "twice");
        Call pending = app.exec(BG, "setTimeout", "pending", 1000, true);
        // onDestroy cancels the timer still pending, so none of the three callbacks hears
        // anything.
        app.service.onDestroy();
        idleFor(3);
        assertEquals(0, replaced.results.size() + replacing.results.size() + pending.results.size());
    }

    @Test
    public void showInForegroundNotifiesOrLaunchesTheApp() throws Exception {
        app.configureAndStart(config(60000, false));
        NotificationManager notifications = app.app.getSystemService(NotificationManager.class);
        // Without overlay permission the plug-in posts a notification whose full-screen intent
        // opens MainActivity.
        assertTrue(app.exec(BG, "showInForeground").ok());
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(attention ->
                attention.fullScreenIntent != null && MainActivity.class.getName().equals(
                        shadowOf(attention.fullScreenIntent).getSavedIntent().getComponent().getClassName())));

        // With overlay permission the plug-in starts MainActivity directly instead.
        ShadowSettings.setCanDrawOverlays(true);
        app.exec(BG, "showInForeground");
        assertEquals(MainActivity.class.getName(),
                shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void isGPSEnabledAndOpenLocationSettings() throws Exception {
        LocationManager locationManager = app.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Answers mirror the GPS provider's enabled state as "1" or "0".
        assertEquals("1", app.exec(BG, "isGPSEnabled").message());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("0", app.exec(BG, "isGPSEnabled").message());

        assertTrue(app.exec(BG, "openLocationSettings").ok());
        // The settings screen is started from the activity, not the application.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pausedAppIsLaunchedOnSmartStopResumedIsNot() throws Exception {
        // Overlay permission allows the direct launch that the paused case expects.
        ShadowSettings.setCanDrawOverlays(true);
        app.configureAndStart(config(60000, true));
        // While the app is resumed, a smart stop launches nothing.
        app.exec(BG, "onResume");
        app.exec(BG, "forceSmartDrivingState", true);
        app.exec(BG, "triggerStopped");
        idleFor(121);
        assertNull(shadowOf(app.app).getNextStartedActivity());

        // After onPause the same sequence starts MainActivity, as smart launch is on.
        app.exec(BG, "onPause");
        app.exec(BG, "forceSmartDrivingState", true);
        app.exec(BG, "triggerStopped");
        idleFor(121);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foregroundNotificationShowsTheIconAndOpensTheApp() throws Exception {
        app.configureAndStart(config(60000, false));
        Notification notification = shadowOf(app.service).getLastForegroundNotification();
        // The foreground notification uses the app's status-bar icon and opens MainActivity when
        // tapped.
        assertEquals(R.drawable.ic_stat_backgroundgeolocation, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void bootRestartsTheEnabledServiceWithTheStoredConfig() throws Exception {
        app.exec(BG, "configure", config(60000, false));
        // configure alone does not enable the service, so boot starts nothing.
        app.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.idle();
        assertNull(shadowOf(app.app).getNextStartedService());

        PreferencesHelper.setServiceEnabled(PreferencesHelper.getPreferences(app.app), true);
        app.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.idle();
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(GeolocationService.class.getName(), started.getComponent().getClassName());
        // The boot start carries the stored Config under "config", compared by equals.
        assertEquals(PreferencesHelper.getConfig(PreferencesHelper.getPreferences(app.app)),
                started.getParcelableExtra("config"));
    }

    @Test
    public void removedTaskStartsDummyActivityWhichFinishes() throws Exception {
        app.configureAndStart(config(60000, false));
        // Removing the task starts DummyActivity, which finishes as soon as it is created.
        app.service.onTaskRemoved(new Intent());
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(DummyActivity.class, started).create().get().isFinishing());
    }
}
