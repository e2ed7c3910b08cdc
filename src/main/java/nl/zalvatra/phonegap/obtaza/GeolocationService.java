/*
 * Runs a foreground Android service that listens for network and GPS location updates, stores each
 * position in a local database, hands it to a RoadLinkClient and infers driving and stopped states
 * from GPS fixes. onStartCommand supplies a Config, which must arrive before listening can start.
 * onLocationChanged then records each Position and, for GPS fixes only, averages recent speeds to
 * flip the "dumb" driving flag. Delayed runnables on mTimerHandler promote those changes to
 * "smart" states, or force a stop after a GPS gap. Each state change is saved as an Event carrying
 * a JSON snapshot of recent positions. A bound client talks to the service through Messenger
 * messages and receives updates only after it registers its reply Messenger.
 */
package nl.zalvatra.phonegap.obtaza;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import nl.zalvatra.phonegap.obtaza.data.BaseEvent;
import nl.zalvatra.phonegap.obtaza.data.Config;
import nl.zalvatra.phonegap.obtaza.data.Event;
import nl.zalvatra.phonegap.obtaza.data.EventsDatabaseHelper;
import nl.zalvatra.phonegap.obtaza.data.Position;
import nl.zalvatra.phonegap.obtaza.data.PositionBlobList;
import nl.zalvatra.phonegap.obtaza.data.RoadLinkConfig;
import nl.zalvatra.phonegap.obtaza.roadLinkClient.IRoadLinkClientDelegate;
import nl.zalvatra.phonegap.obtaza.roadLinkClient.RoadLinkClient;
import nl.obtaza.mobile.R;

/**
 * Acts both as the LocationListener passed to every location request and as the delegate handed to
 * RoadLinkClient, whose showToast and logAndToast callbacks are implemented below.
 */
public class GeolocationService extends Service implements LocationListener , IRoadLinkClientDelegate {

    /**
     * One speed sample with the second it applies to. onLocationChanged keeps a time window of
     * these in mSpeeds and compares their average against the minimum driving speed.
     */
    class Speed {
        public double speed;
        public int timestamp;

        public Speed(double speed, int timestamp){
            this.speed = speed;
            this.timestamp = timestamp;
        }
    }

    private static final String TAG = "GeolocationService";
    private RoadLinkClient mRoadLinkClient;

    /**
     * Epoch milliseconds of the last message handled by IncomingHandler. It is static, so every
     * instance shares it. wantToSkipPositionForForegroundProcessing starts filtering positions
     * once more than 70 seconds pass without a client message.
     */
    public static long lastBackendMessage = new Date().getTime();

    private LocationManager mLocationManager;
    private GpsStatus.Listener mGpsStatusListener;
    private GnssStatus.Callback mStatusCallback;
    private boolean mGpsActive;
    /**
     * Holds the last GPS status passed through sendGpsStatus, seeded on older platforms from the
     * provider's enabled state. Together with mLastFixes it suppresses repeated identical reports.
     */
    private boolean mGPSProviderEnabled = false;
    private Config mConfig = null;
    private boolean mListening = false;
    private boolean mClientBound = false;
    private Messenger mClient;
    /**
     * Provider name mapped to the second-based timestamp of that provider's last inserted
     * position. savePosition reads it to throttle background saves separately for each provider.
     */
    private HashMap<String, Number> mLastPositionSaveTimestamps = new HashMap<String, Number>();
    private EventsDatabaseHelper mDatabaseHelper;
    /**
     * Reference point for the minimum-distance test before dumb driving is declared. A value of 0
     * means no reference yet, and the next GPS fix only becomes the reference.
     */
    private double mLastPositionLongitude = 0;
    private double mLastPositionLatitude = 0;
    /**
     * Whether the client was bound at the last saved position. It starts true, so the first save
     * after start is never throttled.
     */
    private boolean mClientWasBound = true;
    /**
     * Unix seconds of the last stopped and driving transitions. These are persisted through
     * saveTimeStamp and restored in startListening, so event timestamps survive a service restart.
     */
    private int mStoppedTimestamp;
    private int mDrivingTimestamp;
    private PositionBlobList mPositionsHistory;
    private ArrayList<Speed> mSpeeds = new ArrayList<Speed>();
    /**
     * The dumb flag follows the averaged GPS speed directly. The smart flag changes only after a
     * timer confirms the dumb state, or through forceSmartDrivingState.
     */
    private boolean mDrivingDumb = false;
    private boolean mDrivingSmart = false;
    private Handler mTimerHandler = new Handler();
    private Handler mToastHandler = new Handler();
    /**
     * Satellite fix count from the last GPS status sent to the client, used with
     * mGPSProviderEnabled to drop duplicates.
     */
    private int mLastFixes;
    /**
     * Latest position from onLocationChanged, from any provider. saveEvent attaches it to every
     * event, so it is null for events saved before the first fix.
     */
    private Position lastLocationChangedPosition;
    private HashMap<String, Runnable> mTimeoutRunnables = new HashMap<String, Runnable>();
    private Handler mTimeoutHandler = new Handler();
    /**
     * Position last passed through savePositionAndUpdate's filter. It is the baseline for the time
     * and distance checks in the background filter.
     */
    private Position lastSavedPosition;
    /**
     * Last speed a Location actually reported. It is copied into fixes without a speed so the
     * averaging never sees a missing value.
     */
    private float lastKnownSpeed = 0f;
    /**
     * Set and cleared by MSG_ON_PAUSE and MSG_ON_RESUME. stoppedSmartDetected treats a paused
     * client like an unbound one when deciding whether to launch the app.
     */
    private boolean paused = false;

    /**
     * Binding alone is not enough. mClient is filled only by MSG_REGISTER_EVENT_HANDLER, so
     * between onBind and registration every sendToClient call returns false.
     */
    protected boolean isClientBound() {
        return mClientBound && mClient != null;
    }

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
     * the timers and location callbacks while the screen is off.
     */
    private PowerManager.WakeLock cpuWakeLock;

    /**
     * Command to the service to register a client, receiving callbacks from the
     * service.  The Message's replyTo field must be a Messenger of the client
     * where callbacks should be sent.
     */
    static final int MSG_REGISTER_EVENT_HANDLER = 1;
    /**
     * Message to client for event updates
     */
    static final int MSG_EVENT_UPDATE = 2;
    /**
     * Command to service to delete event
     */
    static final int MSG_DELETE_EVENT = 10;
    /**
     * Command to service to delete events
     */
    static final int MSG_DELETE_EVENTS = 11;
    /**
     * Response to by service with result of MSG_DELETE_EVENTS
     */
    static final int MSG_DELETE_EVENTS_RESULT = 12;
    /**
     * Command to service to delete all events
     */
    static final int MSG_DELETE_ALL_EVENTS = 17;
    /**
     * Response to by service with result of MSG_DELETE_ALL_EVENTS
     */
    static final int MSG_DELETE_ALL_EVENTS_RESULT = 18;
    /**
     * Command for service to offer timeout
     */
    static final int MSG_SET_TIMEOUT = 13;
    /**
     * Command to service to clear timeout
     */
    static final int MSG_CLEAR_TIMEOUT = 15;
    /**
     * Message to client when a timeout fires
     */
    static final int MSG_TIMEOUT_CALL = 14;
    /**
     * Event code for dumb driving state
     */
    static final int MSG_EVENT_DRIVING_DUMB = 3;
    /**
     * Event code for smart driving state
     */
    static final int MSG_EVENT_DRIVING_SMART = 4;
    /**
     * Event code for dumb stopped state
     */
    static final int MSG_EVENT_STOPPED_DUMB = 5;
    /**
     * Event code for smart stopped state
     */
    static final int MSG_EVENT_STOPPED_SMART = 6;
    /**
     * Command for service to deliver messages
     */
    static final int MSG_RETRIEVE_MESSAGES = 7;
    /**
     * Response to client for MSG_RETRIEVE_MESSAGES result
     */
    static final int MSG_RETRIEVE_MESSAGES_RESULT = 8;
    /**
     * Command to service to retrieve most recent position
     */
    static final int MSG_RETRIEVE_RECENT_POSITION = 26;
    /**
     * Response to client for MSG_RETRIEVE_RECENT_POSITION result
     */
    static final int MSG_RETRIEVE_RECENT_POSITION_RESULT = 27;
    /**
     * Command to service for forcing driving smart states
     */
    static final int MSG_FORCE_SMART_DRIVING_STATE = 9;
    /**
     * Command to service for driving detection
     */
    static final int MSG_TRIGGER_DRIVING = 100;
    /**
     * Command to service for stopped detection
     */
    static final int MSG_TRIGGER_STOPPED = 101;
    /**
     * Message to client containing the current gps status
     */
    static final int MSG_GPS_STATUS_UPDATE = 19;
    /**
     * Message to client containing log information
     */
    static final int MSG_LOG = 20;
    /**
     * Command to show this app as foreground app
     */
    static final int MSG_SHOW_IN_FOREGROUND = 16;
    /**
     * Message to service for updating the road link configuration
     */
    static final int MSG_UPDATE_ROAD_LINK_CONFIG = 21;
    /**
     * Message to service for updating only the ride id of the road link configuration
     */
    static final int MSG_UPDATE_ROAD_LINK_CONFIG_RIDE_ID = 22;
    /**
     * Message to service for pausing loop processes
     */
    static final int MSG_ON_PAUSE = 23;
    /**
     * Message to service for resuming loop processes
     */
    static final int MSG_ON_RESUME = 24;

    /**
     * Create and initialize members needed on create
     */
    private void initialize() {
        // Called from onCreate before RoadLinkClient is built, because that constructor receives
        // mDatabaseHelper.
        mDatabaseHelper = new EventsDatabaseHelper(getApplicationContext());
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns false until onStartCommand has delivered a Config, so early messages are never
     * logged to logcat.
     */
    private boolean inDebugMode() {
        if (mConfig == null) {
            return false;
        }
        return mConfig.getDebugMode();
    }

    /**
     * Despite its name, this shows no Toast. It wraps the text in a MSG_LOG bundle for the
     * registered client and silently drops it when no client is registered.
     */
    @Override
    public void showToast(final String msg) {
        try {
            Bundle headerBundle = new Bundle();
            headerBundle.putString("msg", msg);
            sendToClient(MSG_LOG, headerBundle);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Same client forwarding as showToast, plus a logcat line when debug mode is on.
     */
    @Override
    public void logAndToast(final String msg) {
        if(inDebugMode()) {
            Log.d(TAG, msg);
        }
        try {
            Bundle headerBundle = new Bundle();
            headerBundle.putString("msg", msg);
            sendToClient(MSG_LOG, headerBundle);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * The only method that raises a real Toast. It runs on mToastHandler's looper, only in debug
     * mode, and skips texts containing the two listed substrings.
     */
    private void showDebugToast(final String msg) {
        if(inDebugMode() && !msg.contains("getRecordedEvents") && !msg.contains("deleteEvents")) {
            mToastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Combines all three outputs: logcat in debug mode, a MSG_LOG to the client, and a debug
     * Toast.
     */
    private void logAndShowDebugToast(final String msg) {
        if(inDebugMode()) {
            Log.d(TAG, msg);
        }
        try {
            Bundle headerBundle = new Bundle();
            headerBundle.putString("msg", msg);
            sendToClient(MSG_LOG, headerBundle);
        } catch (RemoteException e){
            e.printStackTrace();
        }
        showDebugToast(msg);
    }

    /**
     * Only records the flag; location listening and timers keep running while paused.
     */
    private void onPause() {
        paused = true;
    }

    private void onResume() {
        paused = false;
    }

    /**
     * GnssStatus.Callback exists only from API 24 (N), so older devices fall back to the
     * deprecated GpsStatus.Listener. stopListening uses the same test to pick which registration
     * to undo.
     */
    private boolean useGpsInsteadOfGnss() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Requires mConfig to be set, as every branch reads it. The mListening guard makes repeated
     * calls no-ops, which is why onStartCommand calls stopListening first when the config changes.
     */
    private void startListening () {
        if (mListening) {
            return;
        }

        // Must exist before location updates are requested, because onLocationChanged adds every
        // position to it, and before any state change, which stores a snapshot of it, even when
        // listening is aborted below. It is recreated, and so emptied, on every start.
        mPositionsHistory = new PositionBlobList(mConfig.getPositionHistoryLogMax());

        // Aborts only when neither fine nor coarse location is granted. Either one is enough to
        // continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            logAndToast("Missing location permission, abort startListening");
            return;
        }

        // From Android 10 (Q), updates while the app is in the background need
        // ACCESS_BACKGROUND_LOCATION, so listening is refused without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            logAndToast("Missing ACCESS_BACKGROUND_LOCATION location permission, abort startListening");
            return;
        }

        // getSavedTimeStamp returns 0 when nothing was stored yet, so events created before the
        // first transition carry timestamp 0.
        mStoppedTimestamp = getSavedTimeStamp(false);
        mDrivingTimestamp = getSavedTimeStamp(true);

        // Arms the smart-stopped timer for the drive timeout in seconds; for example, a timeout of
        // 300 gives 300000 ms. If no dumb driving is detected in that time, stoppedSmartDetected
        // fires and records a smart stopped event. drivingDetected cancels this timer.
        mTimerHandler.removeCallbacks(mSmartStoppedRunnable);
        long stopTimeout = mConfig.getDriveTimeout()*1000;
        logAndToast("start smart stopped handler (" + stopTimeout + " milliseconds)");
        mTimerHandler.postDelayed(mSmartStoppedRunnable, stopTimeout);

        // The network provider may be missing on some devices, so its failure is only logged. The
        // GPS request below is not wrapped, so its exception leaves mListening false.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    mConfig.getLocationUpdateInterval(),
                    0,
                    this);
        }catch(Exception e){
            logAndToast("Failed to requestLocationUpdates for NETWORK_PROVIDER: " + e.getMessage());
        }

        // A minimum distance of 0 makes updates purely time-based, so stationary fixes still
        // arrive and can pull the speed average down.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                mConfig.getLocationUpdateInterval(),
                0,
                this);

        // Set only after both requests, so a failed GPS request lets a later startListening try
        // again.
        mListening = true;

        // Both timers start here and are pushed back by every GPS fix in onLocationChanged.
        // Without fixes they fire, forcing a stop or re-requesting updates.
        scheduleGPSFixLostTimeout();
        startHack();

        // On older platforms the provider's enabled state seeds mGPSProviderEnabled, which
        // sendGpsStatus then uses for duplicate suppression.
        if(useGpsInsteadOfGnss()) {
            // GpsStatusListener is deprecated in favor of GnssStatus.Callback
            mGPSProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mGpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int i) {
                    if (mLocationManager == null) {
                        Log.w(TAG, "onGpsStatusChanged: mLocationManager == null");
                        sendGpsStatus(false, 0);
                        return;
                    }
                    // Passing null asks the framework for a fresh GpsStatus object instead of
                    // filling an existing one.
                    GpsStatus status = mLocationManager.getGpsStatus(null);
                    if (status == null) {
                        Log.w(TAG, "onGpsStatusChanged: gpsStatus == null");
                        sendGpsStatus(false, 0);
                        return;
                    }
                    Iterable<GpsSatellite> satellites = status.getSatellites();
                    if (satellites == null) {
                        Log.w(TAG, "onGpsStatusChanged: satellites == null");
                        sendGpsStatus(false, 0);
                        return;
                    }
                    // Counts only satellites used in the current fix, not all visible ones, so the
                    // reported number can be lower than the number in view.
                    int fixes = 0;
                    for (GpsSatellite sat : satellites) {
                        if (sat.usedInFix()) {
                            fixes++;
                        }
                    }
                    // Started and stopped events also update mGpsActive, which satellite-status
                    // events reuse as their status because they carry no on/off state of their
                    // own.
                    switch (i) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            mGpsActive = true;
                            sendGpsStatus(true, fixes);
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            mGpsActive = false;
                            sendGpsStatus(false, fixes);
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            logAndShowDebugToast("GPS first fix");
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            sendGpsStatus(mGpsActive, fixes);
                            break;
                    }
                }
            };
            mLocationManager.addGpsStatusListener(mGpsStatusListener);
        } else {
            // Start and stop callbacks report 0 fixes; only satellite updates carry a real fix
            // count.
            mStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    Log.v(TAG, "GnssStatus.Callback onStarted");
                    mGpsActive = true;
                    sendGpsStatus(true, 0);
                }

                @Override
                public void onStopped() {
                    Log.v(TAG, "GnssStatus.Callback onStopped");
                    mGpsActive = false;
                    sendGpsStatus(false, 0);
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                        logAndShowDebugToast("GPS first fix");
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    int satelliteCount = status.getSatelliteCount();
                    int fixes = 0;
                    for (int i = 0; i < satelliteCount; i++) {
                        if (status.usedInFix(i)) {
                            fixes++;
                        }
                    }
                    // The receiver counts as active whenever it sees at least one satellite, even
                    // with 0 satellites used in a fix.
                    boolean active = satelliteCount > 0;
                    sendGpsStatus(active, fixes);
                }
            };
            mLocationManager.registerGnssStatusCallback(mStatusCallback, null);
        }
    }

    /**
     * Removes updates from both providers and the matching status listener, and stops the fix-lost
     * and restart timers. The smart driving and stopped timers stay armed; cleanUp removes those
     * separately.
     */
    private void stopListening() {
        if (!mListening) {
            return;
        }

        mLocationManager.removeUpdates(this);
        if(useGpsInsteadOfGnss()) {
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        } else {
            mLocationManager.unregisterGnssStatusCallback(mStatusCallback);
        }
        mListening = false;
        mTimerHandler.removeCallbacks(mGPSFixLostRunnable);
        stopHack();
    }

    /**
     * Returns false without sending when no client is registered. A RemoteException from a dead
     * client propagates to the caller.
     */
    private boolean sendToClient(int what, Bundle data) throws RemoteException {
        if(!isClientBound()) {
            return false;
        }
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        mClient.send(msg);
        return true;
    }

    private boolean sendToClient(int what) throws RemoteException {
        if(!isClientBound()) {
            return false;
        }
        Message msg = Message.obtain(null, what);
        mClient.send(msg);
        return true;
    }

    /**
     * Inform the clients something happed
     */
    private void sendUpdate() {
        // A RemoteException is ignored here, because a missed update notice only delays the
        // client's next refresh.
        try {
            sendToClient(MSG_EVENT_UPDATE);
        } catch (RemoteException e) {

        }
    }

    /**
     * Two filters apply. First, a repeat of the last status and fix count is dropped; after
     * sending true with 5, another true with 5 is skipped but true with 6 passes. Second, a status
     * that disagrees with whether the GPS provider is enabled is dropped, so with GPS disabled,
     * true is never sent.
     */
    private void sendGpsStatus(boolean status, int fixes) {
        if (mGPSProviderEnabled == status && fixes == mLastFixes) {
            return;
        }
        // Only report a status that matches whether the GPS provider is enabled
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) != status) {
            return;
        }
        // mGPSProviderEnabled is updated before sending and mLastFixes after it, so a send that
        // throws still records the status but not the fix count.
        try {
            Log.v(TAG, "Send sendGpsStatus status: " + status + " fixes: " + fixes);
            mGPSProviderEnabled = status;
            Bundle headerBundle = new Bundle();
            headerBundle.putBoolean("status", status);
            headerBundle.putInt("fixes", fixes);
            sendToClient(MSG_GPS_STATUS_UPDATE, headerBundle);
            mLastFixes = fixes;
        } catch (RemoteException e ) {

        }
    }

    /**
     * Returns true to drop a position. Filtering starts only after at least one position was saved
     * and more than 70000 ms have passed since the last client message. Position timestamps are in
     * seconds here.
     */
    private boolean wantToSkipPositionForForegroundProcessing(Position position) {
        // Epoch milliseconds, the same unit as lastBackendMessage.
        long now = new Date().getTime();
        // only filter positions if the app hasnt responded for at least 70 seconds
        if(lastSavedPosition != null && now - lastBackendMessage > 70000) {
            // skip when positions are added in less than a minute after the last one
            if (position.getTimestamp() - 60 < lastSavedPosition.getTimestamp()) {
                return true;
            } else {

                // Once the one-minute gap is met, a config that forbids storing while the
                // foreground app is closed drops every remaining position.
                if(!mConfig.getStoreUpdatesWhenForegroundIsClosed()) {
                    return true;
                }

                // Distance in metres from the last saved position. A position is dropped when not
                // dumb driving and below the minimum driving speed, and it is under 40 m away, or
                // under 100 m when its speed is exactly 0.
                double distance = distanceBetweenCoords(lastSavedPosition.getLongitude(), lastSavedPosition.getLatitude(),
                        position.getLongitude(), position.getLatitude());

                // skip slow positions close to the last saved one when not driving
                if (!mDrivingDumb && position.getSpeed() < mConfig.getDumbMinDrivingSpeed() &&
                (distance < 40 || (position.getSpeed() == 0 && distance < 100))) {
                    return true;
                }

                // Reaching here means the position passed every filter and is kept.
                logAndToast("store Position to send later");
            }
        }
        return false;
    }


    /**
     * The background filter applies only while the RoadLinkClient lacks a valid configuration.
     * With a valid one, every position goes on to savePosition and sendPositionToRl.
     */
    private void savePositionAndUpdate(Position position) {
        showToast("savePositionAndUpdate");
        if (!mRoadLinkClient.hasValidConfiguration()) {
            if(wantToSkipPositionForForegroundProcessing(position)) {
                return;
            }
        }

        // Updated before savePosition, whose own per-provider throttle may still skip the database
        // insert. The position is sent to the RoadLinkClient either way.
        lastSavedPosition = position;

        savePosition(position);
        mRoadLinkClient.sendPositionToRl(position);
        sendUpdate();
    }

    private void saveEventAndUpdate(Event event) {
        showToast("saveEventAndUpdate");
        saveEvent(event);
        sendUpdate();
    }

    /**
     * Replies to the Messenger that asked, not to mClient, so an unregistered requester still gets
     * results. Any failure, including database errors, is caught and only logged.
     */
    private void sendLatestEvents(boolean justDrivingEvents, long timestampHigherThan, Messenger client){
        try {
            Message msg = Message.obtain(null, MSG_RETRIEVE_MESSAGES_RESULT);
            Bundle headerBundle = new Bundle();
            headerBundle.putParcelable("results", mDatabaseHelper.getEvents(justDrivingEvents, timestampHigherThan));
            msg.setData(headerBundle);
            client.send(msg);
            logAndToast("sendLatestEvents messages sent");
            // The reply has already been sent. Only a full request, not a driving-only one, then
            // records its timestamp threshold on the RoadLinkClient.
            if(mRoadLinkClient == null){
                return;
            }
            if(!justDrivingEvents) {
                mRoadLinkClient.timestampHigherThanIsProcessed = timestampHigherThan;
            }
        }catch (Exception e){
            logAndToast("sendLatestEvents RemoteException");
            // We always have to trap RemoteException (DeadObjectException
            // is thrown if the target Handler no longer exists)
        }
    }

    /**
     * When the database holds no position, the reply still goes out with an empty bundle, and the
     * client must check for a missing "position" key.
     */
    private void sendRecentPosition(Messenger client){
        try {
            Message msg = Message.obtain(null, MSG_RETRIEVE_RECENT_POSITION_RESULT);
            Bundle headerBundle = new Bundle();
            Position recentPosition = mDatabaseHelper.getRecentPosition();
            if(recentPosition != null) {
                headerBundle.putParcelable("position", recentPosition);
            }
            msg.setData(headerBundle);
            client.send(msg);
            logAndToast("sendRecentPosition messages sent");
        }catch (Exception e){
            logAndToast("sendRecentPosition RemoteException");
            // We always have to trap RemoteException (DeadObjectException
            // is thrown if the target Handler no longer exists)
        }
    }

    /**
     * Delay is in milliseconds. The fired message carries only MSG_TIMEOUT_CALL, without the ref.
     * A repeating timeout reposts itself with the same delay until clearTimeout removes it, and
     * entries stay in mTimeoutRunnables after a one-shot timeout fires.
     */
    private void setTimeout(String ref, int delay, boolean repeat, final Messenger client) {
        Runnable runTimeout = new Runnable() {
            @Override
            public void run() {
                showToast("fire timeout: " + ref);
                try {
                    client.send(Message.obtain(null,MSG_TIMEOUT_CALL));
                } catch(RemoteException e) {

                }
                // The closure captures repeat and delay, so each rescheduling uses the values from
                // the original request.
                if(repeat) {
                    showToast("reschedule timeout: " + ref);
                    mTimeoutHandler.postDelayed(this, delay);
                }
            }
        };

        // A timeout set again under the same ref replaces the earlier one.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnables.get(ref));
        // Stored under its ref so clearTimeout and a later setTimeout with the same ref can find
        // and remove the pending runnable.
        mTimeoutRunnables.put(ref, runTimeout);
        mTimeoutHandler.postDelayed(runTimeout, delay);
        showToast("start timeout: " + ref);
    }

    /**
     * Removes both the pending post and the map entry. An unknown ref removes nothing.
     */
    private void clearTimeout(String ref) {
        showToast("clear timeout: " + ref);
        mTimeoutHandler.removeCallbacks(mTimeoutRunnables.get(ref));
        mTimeoutRunnables.remove(ref);
    }

    /**
     * Driving codes take mDrivingTimestamp and stopped codes take mStoppedTimestamp; smart codes
     * map to the smart event type and the rest to the dumb type. For example,
     * MSG_EVENT_STOPPED_SMART yields mStoppedTimestamp with a smart state change.
     */
    private void sendCurrentEvent(int msgCode){
        int timestamp = (msgCode == MSG_EVENT_DRIVING_DUMB || msgCode == MSG_EVENT_DRIVING_SMART) ? mDrivingTimestamp : mStoppedTimestamp;
        String type = (msgCode == MSG_EVENT_DRIVING_SMART || msgCode == MSG_EVENT_STOPPED_SMART) ? Event.EVENT_TYPE_SMART_STATE_CHANGE : Event.EVENT_TYPE_DUMB_STATE_CHANGE;

        // Snapshot of the bounded position history at this moment. The event also records both
        // flags as they stand, so callers must update the flags before calling.
        String positions = mPositionsHistory.toJson().toString();
        Event event = new Event(timestamp, type, mDrivingDumb, mDrivingSmart, positions);
        saveEventAndUpdate(event);
    }


    /**
     * Launch intent for this app's own package, used both for relaunching and as the notification
     * tap target.
     */
    private Intent getAppIntent() {
        String packageName = getPackageName();
        return getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * From Android 10 (Q), a background service cannot start an activity unless the app may draw
     * overlays. Without that permission it posts a full-screen-intent notification instead and
     * returns. Otherwise it starts the activity directly.
     */
    private void launchApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = getAppIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // From Android 12 (S), a PendingIntent must state its mutability, so
                // FLAG_IMMUTABLE is added there.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                                (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                                PendingIntent.FLAG_UPDATE_CURRENT);


                // The "foreground" channel is also created by onStartCommand at high importance.
                // prepareChannel creates a channel only once, so whichever call comes first fixes
                // its importance, and the MIN passed here has no effect afterward.
                Notification notification = getNotificationBuilder(
                        this,
                        "foreground",
                        NotificationManager.IMPORTANCE_MIN
                )
                        .setSmallIcon(R.drawable.ic_stat_backgroundgeolocation)
                        .setContentIntent(pendingIntent)
                        .setContentTitle("Fleet Tracker")
                        .setContentText("Fleet Tracker heeft uw aandacht nodig")
                        .setAutoCancel(true)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

                // A random id in the range 0 to Integer.MAX_VALUE makes each call post a new
                // notification instead of replacing the previous one.
                notificationManager.notify((int) Math.round(Math.random() * Integer.MAX_VALUE), notification);
                return;
            }
        }
        // Starting directly is allowed below Q, or on Q and later when overlay permission is
        // granted.
        Intent intent = getAppIntent();
        startActivity(intent);
    }

    /**
     * Returns the database insert id, or 0 when the position is skipped.
     */
    private long savePosition(final Position position) {
        // Last saved timestamp for this position's provider, or null for a provider not seen
        // before.
        Number timestamp = mLastPositionSaveTimestamps.get(position.getProvider());
        boolean isForeground = isClientBound();

        // Only save Position if Timestamp + Config.locationRecordingInterval > lastPerProviderTimestamp
        // Always save if client (foreground app) is in foreground
        // Dont save  Position that are less the minimumRecordingInterval if the app is in background
        // This prevents excessive recording in case providers are set up with high accuracy and / or fast update intervals
        if(!isForeground && !mClientWasBound && timestamp != null &&
                position.getTimestamp() - timestamp.intValue() < mConfig.getLocationRecordingInterval() / 1000) {
            return 0;
        }

        // Updated only when saving, so the first save after unbinding still goes through.
        mClientWasBound = isForeground;

        // The retention limit is stamped on each position at insert time, so a later config change
        // does not alter rows already stored.
        position.setMaxDaysToPersist(mConfig.getMaxDaysToPersist());
        long insertId = mDatabaseHelper.insertPosition(position);
        // Records the timestamp only after an insert, so skipped positions do not move the
        // throttle window.
        mLastPositionSaveTimestamps.put(position.getProvider(), position.getTimestamp());
        showToast("position saved");
        return insertId;
    }

    /**
     * The event is stored together with the last position seen by onLocationChanged, which may be
     * null.
     */
    private long saveEvent(Event event) {
        long insertId = mDatabaseHelper.insertEvent(event, lastLocationChangedPosition);
        showToast("event saved");

        return insertId;
    }

    private void updateLastPosition(Position position) {
        mLastPositionLongitude = position.getLongitude();
        mLastPositionLatitude = position.getLatitude();
    }

    private int getCurrentUnixTimestamp() {
        return (int) (System.currentTimeMillis()/1000);
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in metres. For
     * example, two points differing only by 0.001 degrees of latitude give about 111 m.
     */
    private double distanceBetweenCoords(double long1, double lat1, double long2, double lat2) {
        int r = 6371;//Radius of earth in km
        // Differences and latitudes are converted from degrees to radians before the trigonometry.
        double lat = (lat2 - lat1) * Math.PI / 180;
        double lon = (long2 - long1) * Math.PI / 180;
        double a =
                Math.sin(lat / 2) * Math.sin(lat / 2) +
                        Math.sin(lon / 2) * Math.sin(lon / 2) *
                                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
                ;
        // Central angle in radians; multiplying by the radius gives kilometres, and the return
        // scales that to metres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = r * c; // Distance in km
        return d * 1000;
    }

    /**
     * Does nothing if already dumb driving. Otherwise it sets the flag, persists the timestamp,
     * records a dumb driving event and cancels the smart-stopped timer. Unless already smart
     * driving, it then arms the smart-driving timer.
     */
    private void drivingDetected(int timestamp) {
        showDebugToast("dumb driving");
        showToast("driving detected");
        // check if we are alrady driving
        if(mDrivingDumb) {
            showToast("but already dumb driving");
            return;
        }
        showToast("now dumb driving");
        // remember we are driving
        mDrivingDumb = true;
        // remember timestamp
        mDrivingTimestamp = timestamp;
        saveTimeStamp(true, timestamp);
        // send
        sendCurrentEvent(MSG_EVENT_DRIVING_DUMB);

        // if we destected driving, cancel stopped timeout
        mTimerHandler.removeCallbacks(mSmartStoppedRunnable);

        // When smart driving is already true, no new smart-driving timer is needed.
        if(mDrivingSmart) {
            showToast("already smart driving");
            return;
        }
        mTimerHandler.removeCallbacks(mSmartDrivingRunnable);
        // Seconds already spent driving, measured from the possibly earlier position timestamp, so
        // the smart timer waits only for the rest of the stop timeout.
        int secondsSinceDriving = getCurrentUnixTimestamp() - mDrivingTimestamp;
        // For example, a stop timeout of 120 s with driving detected 10 s ago gives 110000 ms. The
        // floor of 1 ms fires the timer at once when the timeout is already exceeded.
        long smartDrivingTimeout = Math.max(1, (mConfig.getStopTimeout() - secondsSinceDriving) * 1000);
        showToast("start smart driving handler (" + smartDrivingTimeout + " milliseconds)");
        mTimerHandler.postDelayed(mSmartDrivingRunnable, smartDrivingTimeout);
    }

    private void drivingDetected() {
       drivingDetected(getCurrentUnixTimestamp());
    }

    /**
     * Sets both flags and records a smart driving event without checking the previous state, so
     * each call saves another event.
     */
    private void drivingSmartDetected() {
        showDebugToast("smart driving");

        showToast("drivingSmartDetected");
        mDrivingSmart = true;
        mDrivingDumb = true;
        sendCurrentEvent(MSG_EVENT_DRIVING_SMART);
    }

    /**
     * Mirror of drivingDetected. It returns early unless dumb driving, clears the flag, persists
     * the stop time, records the event and cancels the smart-driving timer. It then arms
     * smart-stopped only if smart driving is still true.
     */
    private void stoppedDetected(int timestamp) {
        showDebugToast("dumb stopped");

        showToast("stopped detected");

        // check if we are not already stopped
        if(!mDrivingDumb) {
            showToast("but already dumb stopped");
            return;
        }

        showToast("now dumb stopped");

        mDrivingDumb = false;

        mStoppedTimestamp = timestamp;
        saveTimeStamp(false, timestamp);

        sendCurrentEvent(MSG_EVENT_STOPPED_DUMB);

        // if we detected stopping, cancel smart driving timeout
        mTimerHandler.removeCallbacks(mSmartDrivingRunnable);

        // When smart driving is already false, there is nothing for a smart-stopped timer to
        // confirm.
        if(!mDrivingSmart) {
            showToast("already smart stopped");
            return;
        }

        mTimerHandler.removeCallbacks(mSmartStoppedRunnable);
        // The drive timeout is reduced by seconds already stopped; for example, 300 s minus 20 s
        // gives 280000 ms, never below 1 ms.
        int secondsSinceStopped = getCurrentUnixTimestamp() - mStoppedTimestamp;
        long smartStoppedTimeout = Math.max(1, (mConfig.getDriveTimeout() - secondsSinceStopped) * 1000);
        showToast("start smart stopped handler (" + smartStoppedTimeout + " milliseconds)");
        mTimerHandler.postDelayed(mSmartStoppedRunnable, smartStoppedTimeout);
    }

    /**
     * Stores the time under the "driving" or "stopped" key in the "timestamp" preferences file
     * that getSavedTimeStamp reads.
     */
    private void saveTimeStamp(boolean driving, int timestamp) {
        // Private to the app. commit writes synchronously so the value is on disk before
        // returning.
        SharedPreferences sharedpreferences = getSharedPreferences("timestamp", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(driving ? "driving" : "stopped", timestamp);
        editor.commit();
    }

    /**
     * Returns 0 when the key was never written.
     */
    private int getSavedTimeStamp(boolean driving) {
        SharedPreferences sharedpreferences = getSharedPreferences("timestamp", MODE_PRIVATE);
        return sharedpreferences.getInt(driving ? "driving" : "stopped", 0);
    }

    private void stoppedDetected() {
        stoppedDetected(getCurrentUnixTimestamp());
    }

    /**
     * Posted by drivingDetected once the remaining stop timeout elapses, and cancelled by
     * stoppedDetected and forceSmartDrivingState.
     */
    private Runnable mSmartDrivingRunnable = new Runnable() {
        public void run() {
            showToast("trigger smart driving from runnable");
            drivingSmartDetected();
        }
    };

    /**
     * Posted by startListening and stoppedDetected, and cancelled by drivingDetected and
     * forceSmartDrivingState.
     */
    private Runnable mSmartStoppedRunnable = new Runnable() {
        public void run() {
            showToast("trigger smart stopped from runnable");
            stoppedSmartDetected();
        }
    };

    /**
     * Fires when no GPS fix arrived within the window set by scheduleGPSFixLostTimeout. It acts
     * only while driving in either sense; when only the smart flag is set, stoppedDetected returns
     * early because the dumb flag is already false.
     */
    private Runnable mGPSFixLostRunnable = new Runnable() {
        public void run() {
            if(!mDrivingDumb && !mDrivingSmart) {
                return;
            }
            logAndShowDebugToast("GPS fix lost, stopping");
            stoppedDetected();
        }
    };

    /**
     * Re-requests location updates and then re-arms itself. Because each GPS fix cancels and
     * reposts it, it runs repeatedly only while GPS fixes are absent.
     */
    private Runnable mRestartHackRunnable = new Runnable() {
        public void run() {
            logAndShowDebugToast("restarted from runnable");
            restartGPSListening();
            startHack();
        }
    };

    /**
     * Clears both flags and records a smart stopped event. The app is launched only when the
     * config asks for it and the client is unbound, unregistered or paused.
     */
    private void stoppedSmartDetected() {
        showDebugToast("smart stopped");
        mDrivingSmart = false;
        mDrivingDumb = false;
        sendCurrentEvent(MSG_EVENT_STOPPED_SMART);

        Log.d(TAG, "stoppedSmartDetected mConfig.getSmartLaunchForegroundAppOnSmartStateChange(): " + mConfig.getSmartLaunchForegroundAppOnSmartStateChange() + ", isClientBound: " + isClientBound() + ", paused: " + paused);

        if(mConfig.getSmartLaunchForegroundAppOnSmartStateChange() && (!isClientBound() || paused)) {
            Log.d(TAG, "stoppedSmartDetected launchApp()");
            launchApp();
        } else {
            Log.d(TAG, "stoppedSmartDetected not launching app");
        }
    }

    /**
     * Changes both flags without saving an event or timestamp, and cancels both smart timers so a
     * pending promotion cannot overwrite the forced state.
     */
    private void forceSmartDrivingState(boolean drivingState) {

        mDrivingSmart = drivingState;
        mDrivingDumb = drivingState;

        mTimerHandler.removeCallbacks(mSmartDrivingRunnable);
        mTimerHandler.removeCallbacks(mSmartStoppedRunnable);

        // While forced driving, the fix-lost timer can still end the state if GPS fixes stop.
        if (drivingState) {
            scheduleGPSFixLostTimeout();
        }

        // Clearing the reference makes the next GPS fix the new distance baseline instead of
        // comparing against a point from before the forced change.
        mLastPositionLongitude = 0;
        mLastPositionLatitude = 0;
    }

    /**
     * Session cleanups required during onDestroy and stopService
     */
    private void cleanUp() {
        // Called from both onDestroy and stopService. stopListening returns at once if not
        // listening, so running it twice is harmless.
        mRoadLinkClient.shutdown();
        mTimerHandler.removeCallbacks(mSmartDrivingRunnable);
        mTimerHandler.removeCallbacks(mSmartStoppedRunnable);
        mTimeoutHandler.removeCallbacksAndMessages(null);
        // Also removes the location updates, status listener, fix-lost timer and restart timer.
        stopListening();
    }

    /**
     * The service enters the foreground before anything else, as Android requires soon after a
     * foreground-service start. The wake lock is created only when none is held.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        showToast("onCreate");
        createAndShowForegroundNotification();
        if(cpuWakeLock == null || !cpuWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fleettracker.location:gps_service");
            cpuWakeLock.acquire();
        }
        initialize();
        // The service is both the context and the delegate for RoadLinkClient, receiving its
        // showToast and logAndToast calls.
        mRoadLinkClient = new RoadLinkClient(this, mDatabaseHelper, this);
    }

    /**
     * Returns the Messenger binder for IncomingHandler. The client must still send
     * MSG_REGISTER_EVENT_HANDLER before it receives any pushed messages.
     */
    @Override
    public IBinder onBind(Intent intent) {
        showToast("onBind " + intent);
        mClientBound = true;
        return mMessenger.getBinder();
    }

    /**
     * Only restores the flag; mClient was cleared in onUnbind, so the client must register again.
     */
    @Override
    public void onRebind(Intent intent) {
        showToast("onRebind " + intent);
        // Bind is called after onUnbind
        mClientBound = true;
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        showToast("onUnbind " + intent);
        mClient = null;
        mClientBound = false;
        // allow rebinding
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each start refreshes the foreground notification and ensures the "foreground" channel exists
     * at high importance. Listening restarts only when a different Config arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showToast("onStartCommand " + startId + ", " + intent);
        createAndShowForegroundNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(this, "foreground", NotificationManager.IMPORTANCE_HIGH);
        }
        // Config is compared with equals, so a start with identical settings leaves listening and
        // timers untouched.
        if(intent != null && intent.hasExtra("config")) {
            Config newConfig = intent.getParcelableExtra("config");
            if(newConfig != null && !newConfig.equals(mConfig)) {
                showDebugToast("config different");
                mConfig = newConfig;
                // stopListening is required here because startListening ignores calls while
                // already listening.
                if (mListening) {
                    // Restart listening for location / gps changes
                    stopListening();
                }
                startListening();
            } else {
                showDebugToast("config the same");
            }
        }
        // Reads mConfig without a null check. The recording interval is divided by 1000, the same
        // scaling savePosition applies against second-based Position timestamps.
        mRoadLinkClient.setLocationRecordingIntervalSeconds(mConfig.getLocationRecordingInterval()/1000);

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    private void createAndShowForegroundNotification() {
        // A fixed id, so repeated calls from onCreate and onStartCommand update the same ongoing
        // notification.
        final int geolocationNotificationId = 875134;
        final String notificationChannelId = "nl.obtaza.mobile.location.CHANNEL_ID_FOREGROUND";
        NotificationCompat.Builder builder = getNotificationBuilder(
                this,
                notificationChannelId,
                NotificationManager.IMPORTANCE_LOW
        );

        Intent intent = getAppIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                        (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.FLAG_UPDATE_CURRENT);


        builder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_backgroundgeolocation)
                .setContentIntent(pendingIntent)
                .setContentTitle("Fleet Tracker")
                .setContentText("Fleet Tracker is running in the background");

        // Promotes the service to the foreground with this ongoing notification, which keeps it
        // running while the app is in the background.
        startForeground(geolocationNotificationId, builder.build());
    }

    /**
     * Public and static, so other code can build notifications on the same channels. From Android
     * 8 (O) it ensures the channel exists before the builder uses it.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Creates a channel only if none exists under that id, so the name, description and importance
     * given on first creation stay in place.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = "Fleet Tracker is running in background";

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);

                // Configure the notification channel.
                nChannel.setDescription(description);
                nChannel.setShowBadge(false);

                nm.createNotificationChannel(nChannel);
            }
        }
    }

    /**
     * Releases the wake lock before cleanUp, and only if it is still held, since release on an
     * unheld lock would throw.
     */
    @Override
    public void onDestroy(){
        showToast("onDestroy");
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        cleanUp();
        super.onDestroy();
    }

    /**
     * Runs cleanUp before the normal Context.stopService call made through this service as a
     * context.
     */
    @Override
    public boolean stopService(Intent name) {
        showToast("stopService" + name);
        cleanUp();
        return super.stopService(name);
    }

    /**
     * Starts DummyActivity when the user swipes the app's task away. NEW_TASK is required when
     * starting an activity from a non-activity context.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent dummyIntent = new Intent(this, DummyActivity.class);
        dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dummyIntent);
    }

    /**
     * Every position from any provider is added to the history and passed to
     * savePositionAndUpdate. Only GPS fixes then feed the driving logic: speed averaging, the
     * distance check and the dumb state changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        showToast("onLocationChanged" + location.toString());

        // Fixes without a speed reuse the last reported one; for example, after a fix at 12.0, a
        // speedless fix also counts as 12.0.
        if(location.hasSpeed()) {
            lastKnownSpeed = location.getSpeed();
        } else {
            location.setSpeed(lastKnownSpeed);
        }

        // Unix seconds, replaced below by the position's own time unless that lies in the future.
        int timestamp = getCurrentUnixTimestamp();
        Position position = new Position(location);
        // The history is updated before saving so that any event created during this call includes
        // this position.
        lastLocationChangedPosition = position;
        mPositionsHistory.addPosition(position);
        savePositionAndUpdate(position);

        // only track dumb driving when gps provider
        if(!position.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // Non-GPS positions leave the timers and speed window untouched.
            return;
        }
        // A GPS fix delays both the fix-lost stop and the restart timer, so these act only after a
        // real GPS gap.
        scheduleGPSFixLostTimeout();
        stopHack();
        startHack();

        // Both values are only sent to the client as MSG_LOG text.
        showToast("mLastPositionLongitude: " + mLastPositionLongitude);
        showToast("mLastPositionLatitude: " + mLastPositionLatitude);

        // when mlastpositionlongitude is 0, we don't know yet if we are driving
        if(mLastPositionLongitude == 0 || mLastPositionLatitude == 0) {
            // the last location is registered, so the next time we calculate
            showToast("Last location is zero, only update the last location");
            // A coordinate of exactly 0 is treated as unset, so the first GPS fix only becomes the
            // reference point.
            updateLastPosition(position);
            return;
        }

        // use the position timestamp when it is not in the future
        if(position.getTimestamp() <= timestamp) {
            // A position timestamp later than the current second is ignored, keeping the window
            // arithmetic below from using future times.
            timestamp = position.getTimestamp();
        }

        // remove all recent speed samples that have expired
        while(mSpeeds.size() > 0 && timestamp - mSpeeds.get(0).timestamp > mConfig.getDumbMaxSecondsForSpeedAveraging()) {
            // Drops samples older than the averaging window. With a 30 s window and samples at
            // 100, 110 and 125, a new sample at 135 removes 100 (35 s) and keeps 110 (25 s).
            mSpeeds.remove(0);
        }

        // add current
        mSpeeds.add(new Speed(position.getSpeed(), timestamp));

        // calculate the average speed
        double totalSpeed = 0;
        // Plain average over the remaining samples, newest included, so the list is never empty
        // here.
        for (Speed speed: mSpeeds) {
            totalSpeed += speed.speed;
        }

        // For example, a minimum of 5 with samples 3, 4 and 9 averages 5.33, which counts as
        // driving. A low average only matters when currently dumb driving.
        if(totalSpeed / mSpeeds.size() < mConfig.getDumbMinDrivingSpeed()) {
            if(!mDrivingDumb) {
                return;
            }
            stoppedDetected(timestamp);
        }
        else {

            // Already driving, so a high average needs no action.
            if (mDrivingDumb) {
                return;
            }

            // The reference point moves only here and at the first fix, so distance builds up
            // across several fast fixes until it reaches the minimum.
            double distance = distanceBetweenCoords(mLastPositionLongitude, mLastPositionLatitude,
                    position.getLongitude(), position.getLatitude());

            // A high average speed alone is not enough; for example, with a 100 m minimum, a fix
            // 60 m from the reference is ignored.
            if (distance < mConfig.getDumbMinDrivingDistance()) {
                return;
            }
            // The passing fix becomes the new reference, and its timestamp becomes the driving
            // start.
            updateLastPosition(position);
            drivingDetected(timestamp);
        }
    }

    /**
     * Re-armed on each GPS fix. The delay is half the smaller of the two timeouts, converted from
     * seconds; a drive timeout of 300 and a stop timeout of 120 give 60000 ms.
     */
    private void scheduleGPSFixLostTimeout() {
        mTimerHandler.removeCallbacks(mGPSFixLostRunnable);
        long timerTimeout = Math.min(mConfig.getDriveTimeout(), mConfig.getStopTimeout()) * 500;
        showToast("start gps fix timeout timer (" + timerTimeout + " milliseconds)");
        mTimerHandler.postDelayed(mGPSFixLostRunnable, timerTimeout);
    }

    /**
     * Created when the service is constructed, so messages run on that thread's looper, the same
     * one the timers use.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Any client message, known or not, resets the 70-second window that turns on the
            // background position filter.
            lastBackendMessage = new Date().getTime();

            switch (msg.what) {
                case MSG_UPDATE_ROAD_LINK_CONFIG:{
                    Bundle headerBundle = msg.getData();

                    // Builds the full RoadLinkClient configuration from the message bundle.
                    RoadLinkConfig roadLinkConfig = new RoadLinkConfig(headerBundle.getString("host"), headerBundle.getBoolean("secureConnection"),
                            headerBundle.getString("companyId"), headerBundle.getString("username"),
                            headerBundle.getString("password"), headerBundle.getString("sessionId"),
                            headerBundle.getString("hardwareCode"), headerBundle.getString("hardwareType"),
                            headerBundle.getString("os"), headerBundle.getString("mmxVersion"), headerBundle.getInt("userId"),
                            headerBundle.getInt("operatorId"), headerBundle.getInt("rideId")
                            );

                    mRoadLinkClient.setConfig(roadLinkConfig);

                    break;
                }

                // Only toggles paused; no listening or timers change.
                case MSG_ON_PAUSE:{
                    onPause();
                    break;
                }

                case MSG_ON_RESUME:{
                    onResume();
                    break;
                }

                case MSG_UPDATE_ROAD_LINK_CONFIG_RIDE_ID: {
                    Bundle headerBundle = msg.getData();
                    mRoadLinkClient.setConfigRideId(headerBundle.getInt("rideId"));
                    break;
                }

                case MSG_REGISTER_EVENT_HANDLER:
                    showToast("MSG_REGISTER_EVENT_HANDLER");
                    // The reply Messenger becomes the target for pushed updates. This is what
                    // isClientBound waits for after onBind.
                    mClient = msg.replyTo;
                    break;
                case MSG_RETRIEVE_MESSAGES:
                    logAndToast("MSG_RETRIEVE_MESSAGES");
                    Bundle headerBundle = msg.getData();
                    // Missing keys default to all events and a threshold of 0.
                    sendLatestEvents(headerBundle.getBoolean("justDrivingEvents",
                            false),
                            headerBundle.getLong("timestampHigherThan", 0),
                            msg.replyTo);
                    break;
                // Manual triggers go through the same duplicate guards as detected changes, using
                // the current second as the timestamp.
                case MSG_TRIGGER_DRIVING:
                    drivingDetected();
                    break;
                case MSG_TRIGGER_STOPPED:
                    stoppedDetected();
                    break;
                case MSG_SET_TIMEOUT:
                    Bundle timeoutHeaderBundle = msg.getData();
                    // The timeout's fire messages go to this message's replyTo, not to the
                    // registered client.
                    setTimeout(timeoutHeaderBundle.getString("ref"),
                            timeoutHeaderBundle.getInt("delay"),
                            timeoutHeaderBundle.getBoolean("repeat"),
                            msg.replyTo);
                    break;
                case MSG_CLEAR_TIMEOUT:
                    Bundle clearTimeoutHeaderBundle = msg.getData();
                    clearTimeout(clearTimeoutHeaderBundle.getString("ref"));
                    break;
                case MSG_DELETE_EVENT:
                    Bundle deleteEventHeaderBundle = msg.getData();
                    // The bundle needs the app's class loader to unparcel the app-defined event
                    // class.
                    deleteEventHeaderBundle.setClassLoader(GeolocationService.this.getClassLoader());

                    mDatabaseHelper.deleteEvent((BaseEvent) deleteEventHeaderBundle.getParcelable("event"));
                    break;
                case MSG_DELETE_EVENTS:
                    Bundle deleteEventsHeaderBundle = msg.getData();
                    // The boolean result goes back to the sender's replyTo. A failed send is
                    // ignored.
                    boolean deletionResult = mDatabaseHelper.deleteEvents(deleteEventsHeaderBundle.getIntArray("eventIds"));
                    Message result = Message.obtain(null, MSG_DELETE_EVENTS_RESULT);
                    Bundle deleteEventsResultBundle = new Bundle();
                    deleteEventsResultBundle.putBoolean("deletionResult", deletionResult);
                    result.setData(deleteEventsResultBundle);
                    try {
                        msg.replyTo.send(result);
                    } catch (RemoteException e) { }

                    break;
                case MSG_DELETE_ALL_EVENTS:
                    // Same reply pattern as MSG_DELETE_EVENTS, without any ids.
                    boolean deletionAllResult = mDatabaseHelper.deleteAllEvents();
                    Message allResult = Message.obtain(null, MSG_DELETE_ALL_EVENTS_RESULT);
                    Bundle deleteAllEventResultBundle = new Bundle();
                    deleteAllEventResultBundle.putBoolean("deletionResult", deletionAllResult);
                    allResult.setData(deleteAllEventResultBundle);
                    try {
                        msg.replyTo.send(allResult);
                    } catch (RemoteException e) { }

                    break;
                // A missing "drivingState" key reads as false and forces the stopped state.
                case MSG_FORCE_SMART_DRIVING_STATE:
                    Bundle forceSmartDrivingStateHeaderBundle = msg.getData();
                    forceSmartDrivingState(forceSmartDrivingStateHeaderBundle.getBoolean("drivingState"));
                    break;
                case MSG_RETRIEVE_RECENT_POSITION:
                    sendRecentPosition(msg.replyTo);
                    break;
                // Uses the same launch path as the smart stopped state, including the notification
                // fallback.
                case MSG_SHOW_IN_FOREGROUND:
                    launchApp();
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }

    /**
     * The binder returned by onBind. All client commands arrive through it.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Re-armed on each GPS fix and each time it fires. The delay is half the drive timeout in
     * milliseconds; for example, 300 gives 150000 ms.
     */
    private void startHack() {
        mTimerHandler.removeCallbacks(mRestartHackRunnable);
        long timerTimeout = mConfig.getDriveTimeout() * 500;
        showToast("start restart hack timout timer (" + timerTimeout + " milliseconds)");
        mTimerHandler.postDelayed(mRestartHackRunnable, timerTimeout);
    }

    /**
     * Drops every request for this listener, network included, then re-requests both providers
     * with the same interval. Status listeners and mListening are left as they are.
     */
    private void restartGPSListening() {
        mLocationManager.removeUpdates(this);
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    mConfig.getLocationUpdateInterval(),
                    0,
                    this);
        } catch(Exception e) {
            // the network provider may not be available
        }

        // Unlike the network request, a failure here is not caught.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                mConfig.getLocationUpdateInterval(),
                0,
                this);
    }

    /**
     * Cancels only the restart timer; the fix-lost timer stays armed.
     */
    private void stopHack() {
        mTimerHandler.removeCallbacks(mRestartHackRunnable);
    }

    /**
     * Provider on/off changes reach the client through the status listeners instead.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // NOP (to avoid errors)
    }

    @Override
    public void onProviderEnabled(String provider) {
        // NOP (to avoid errors)
    }

    /**
     * Only logs and shows a debug Toast for the out-of-service and temporarily-unavailable states.
     * Other status values are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status)
        {
            case LocationProvider.OUT_OF_SERVICE:
                logAndShowDebugToast(provider + " Out of service");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                logAndShowDebugToast(provider + " Temp. unavailable");
                break;
            default:
                break;

        }
    }
}
