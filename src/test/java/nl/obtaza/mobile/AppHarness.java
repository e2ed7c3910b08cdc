package nl.obtaza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.zalvatra.phonegap.obtaza.GeolocationService;

/**
 * Plays the Android system's and the JS page's part around the app: launches MainActivity, calls
 * the plug-ins that Cordova built from config.xml, and creates and binds the service they start.
 */
public class AppHarness {
    public static final String BG = "BackgroundGeolocation";

    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final PluginManager plugins;
    public GeolocationService service;
    public IBinder binder;
    /** Whether the user has granted the location permissions when start runs. */
    public boolean locationPermitted = true;

    /** A JS callback that records what the plug-in answers. */
    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Call() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public synchronized PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        /** The last answer's message as JSON text, or null before any. */
        public synchronized String message() {
            return results.isEmpty() ? null : last().getMessage();
        }

        public synchronized boolean ok() {
            return last() != null && last().getStatus() == PluginResult.Status.OK.ordinal();
        }
    }

    public AppHarness() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugins = ((CordovaWebView) appView.get(activity)).getPluginManager();
    }

    /** JS's exec(plugin, action, args); the looper runs what the call posts. */
    public Call exec(String plugin, String action, Object... args) throws Exception {
        Call call = new Call();
        plugins.getPlugin(plugin).execute(action, new JSONArray(Arrays.asList(args)), call);
        idle();
        return call;
    }

    public static Object[] config(int recordingIntervalMs, boolean smartLaunch) {
        // maxDaysToPersist, update and recording interval, dumb min speed and distance, speed
        // averaging seconds, drive and stop timeout, smart launch, history max, debug, store
        return new Object[]{7, 1000, recordingIntervalMs, 5, 100, 15, 120, 60, smartLaunch, 3, false, true};
    }

    public Call configureAndStart(Object[] config) throws Exception {
        exec(BG, "configure", config);
        return start();
    }

    /** start, playing the system: it creates and binds the service that the plug-in starts. */
    public Call start() throws Exception {
        if (locationPermitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        service = Robolectric.buildService(GeolocationService.class).create().get();
        binder = service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeolocationService.class), binder);
        Call start = exec(BG, "start");
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        until(() -> start.last() != null);          // start answers from a Timer thread
        return start;
    }

    /** Runs the main looper while answers come back from other threads, up to 10 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Runs the main looper for the given real milliseconds. */
    public static void pause(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** updateRoadLinkConfig's 13 values, for a Road Link server on this machine. */
    public static Object[] roadLinkConfig(int port, String password, int rideId) {
        return new Object[]{"127.0.0.1:" + port, false, "7", "driver", password, "", "HW1", "android",
                "15", "2.14.5", 1, 11, rideId};
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The GPS device: one fix at the given unix second, then a second passes. */
    public void fix(double latitude, double longitude, float speed, long unixSeconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(unixSeconds * 1000);
        location.setAccuracy(5);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        location.setExtras(extras);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        idleFor(1);
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
