/*
 * Bridges Cordova JavaScript actions to a background location service and passes the service's
 * events back to the page. The execute method routes each action name to a handler. configure
 * saves a Config to preferences and builds the start intent. start launches the service (as a
 * foreground service on Android O and later), binds to it and waits for the binding. Once bound,
 * commands go to the service as Messenger messages; replies either reach a handler made for that
 * one call or reach IncomingHandler, which forwards updates, GPS status and log lines to the
 * single callback stored by registerEventHandler.
 */
package nl.zalvatra.phonegap.obtaza;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import nl.zalvatra.phonegap.obtaza.data.BaseEvent;
import nl.zalvatra.phonegap.obtaza.data.Config;
import nl.zalvatra.phonegap.obtaza.data.EventList;
import nl.zalvatra.phonegap.obtaza.data.Position;
import nl.zalvatra.phonegap.obtaza.data.RoadLinkConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocationPlugin extends CordovaPlugin {

    public static final String TAG = "BackgroundGeolocation";

    /**
     * Action names that JavaScript passes to execute; each one maps to one do* handler there.
     */
    public static final String ACTION_CLEAR_TIMEOUT = "clearTimeout";
    public static final String ACTION_CONFIGURE = "configure";
    public static final String ACTION_DELETE_ALL_RECORDED_EVENTS = "deleteAllRecordedEvents";
    public static final String ACTION_DELETE_EVENTS = "deleteEvents";
    public static final String ACTION_FORCE_SMART_DRIVING_STATE = "forceSmartDrivingState";
    public static final String ACTION_GET_MOST_RECENT_POSITION = "getMostRecentPosition";
    public static final String ACTION_GET_RECORDED_EVENTS = "getRecordedEvents";
    public static final String ACTION_IS_GPS_ENABLED = "isGPSEnabled";
    public static final String ACTION_IS_RUNNING = "isRunning";
    public static final String ACTION_ON_PAUSE = "onPause";
    public static final String ACTION_ON_RESUME = "onResume";
    public static final String ACTION_OPEN_LOCATION_SETTINGS = "openLocationSettings";
    public static final String ACTION_REGISTER_EVENT_HANDLER = "registerEventHandler";
    public static final String ACTION_SET_TIMEOUT = "setTimeout";
    public static final String ACTION_SHOW_IN_FOREGROUND = "showInForeground";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_TRIGGER_DRIVING = "triggerDriving";
    public static final String ACTION_TRIGGER_STOPPED = "triggerStopped";
    public static final String ACTION_UPDATE_ROAD_LINK_CONFIG = "updateRoadLinkConfig";
    public static final String ACTION_UPDATE_ROAD_LINK_CONFIG_RIDE_ID = "updateRoadLinkConfigRideId";

    /**
     * Compared with the class names of running services in isServiceRunning, so it must match
     * GeolocationService's fully qualified name exactly.
     */
    public static final String SERVICE = "nl.zalvatra.phonegap.obtaza.GeolocationService";

    /** Messenger for communicating with the service */
    protected Messenger mService = null;

    /**
     * True from onServiceConnected until onServiceDisconnected or unbindFromService; every message
     * sender checks it and returns silently when it is false.
     */
    protected boolean mBound;

    /**
     * Loaded in pluginInitialize; it stays null before that, and inDebugMode treats null as not in
     * debug mode.
     */
    protected SharedPreferences mPreferences;

    /**
     * Set by registerEventHandler and kept open so one JavaScript callback gets many results;
     * while it is null, every event and client log line is dropped.
     */
    protected CallbackContext mEventCallbackContext = null;

    /** Stored intent extras until the service is ready @see {@link #startOrConfigureService()} */
    protected Intent mUpdateServiceIntent = null;

    /**
     * Passed as replyTo when registering for events and in both road link updates, so messages
     * from the service for those requests land in IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.

    /**
     * Logs the start to logcat; the copy meant for the client is dropped, because no event
     * callback can be registered yet.
     */
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        logLocalAndToClient("Init BackgroundGeolocation");

        mPreferences = PreferencesHelper.getPreferences(getActivity());
    }

    /**
     * Only unbinds; the service is not stopped here, so a started service keeps running after the
     * plugin is destroyed.
     */
    @Override
    public void onDestroy() {
        unbindFromService();
    }

    private Activity getActivity() {
        return cordova.getActivity();
    }

    /**
     * Builds a fresh intent with no extras; callers that need a config must attach it themselves.
     */
    private Intent getServiceIntent() {
        return new Intent(getActivity(), GeolocationService.class);
    }

    /**
     * Callers set mUpdateServiceIntent first: doConfigure builds it, and doStart checks it is not
     * null. An intent that has a "config" key holding null is refused, while an intent with no
     * "config" key at all is sent.
     */
    private void startOrConfigureService() {

        if (mUpdateServiceIntent != null
                && mUpdateServiceIntent.hasExtra("config")
                && mUpdateServiceIntent.getParcelableExtra("config")==null) {
            Log.w(TAG, "Config intent extra should not be null, this would start the service in an unusable state. Not starting it now.");
            return;
        }

        // Android requires a service started with startForegroundService to call startForeground
        // soon afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // foreground service needed here to start service
            getActivity().startForegroundService(mUpdateServiceIntent);
        } else {
            getActivity().startService(mUpdateServiceIntent);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, even when startOrConfigureService
     * declined to start it. The connection completes later, in mConnection.onServiceConnected.
     */
    private void bindToService() {
        getActivity().bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindFromService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException in Android, so
        // the flag guards against a stop before any start.
        if (!mBound) return;

        // Detach our existing connection.
        getActivity().unbindService(mConnection);
        mBound = false;

    }

    /**
     * Clearing the stored intent means a later start fails with "not configured" unless the
     * service is still running or configure is called again.
     */
    private void stopService() {
        Intent serviceIntent = new Intent(getActivity(), GeolocationService.class);
        getActivity().stopService(serviceIntent);

        mUpdateServiceIntent = null;
    }

    /**
     * Scans every running service and does not stop at the first match; the result only tells
     * whether some service with the SERVICE class name exists.
     */
    private boolean isServiceRunning() {
        boolean found = false;
        ActivityManager manager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SERVICE.equals(service.service.getClassName())) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The registration carries mMessenger as replyTo, which tells the service where to send the
     * event updates, GPS status and log lines handled by IncomingHandler.
     */
    private void registerEventHandler() throws RemoteException {
        if (!mBound) return;

        Message msg = Message.obtain(null, GeolocationService.MSG_REGISTER_EVENT_HANDLER);
        msg.replyTo = mMessenger;
        mService.send(msg);
    }

    /**
     * Created through the no-argument Handler constructor, so it runs on the looper of the thread
     * that creates the plugin. It handles only messages the service sends back through mMessenger.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GeolocationService.MSG_EVENT_UPDATE:
                    // Sends an empty OK result; the page receives a signal without data and must
                    // fetch events itself, for example through getRecordedEvents.
                    BackgroundGeolocationPlugin.this.sendUpdate();
                    break;
                case GeolocationService.MSG_GPS_STATUS_UPDATE:
                    BackgroundGeolocationPlugin.this.sendGpsStatus(msg.getData());
                    break;
                case GeolocationService.MSG_LOG:
                    // The service puts the text under the "msg" key; it reaches JavaScript as an
                    // event of type MSG through logToClient.
                    String logMsg = msg.getData().getString("msg");
                    BackgroundGeolocationPlugin.this.logToClient(logMsg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service binder so messages can be sent to it; registering right away means
            // updates flow from the moment of binding.
            mService = new Messenger(service);
            mBound = true;

            try {
                registerEventHandler();
            } catch (RemoteException e) {
                // Service is dead
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect all sender methods return without sending until a new binding
            // completes.
            mService = null;
            mBound = false;
        }
    };

    private JSONArray eventListToJSONArray(ArrayList<BaseEvent> events) {
        JSONArray result = new JSONArray();
        for(BaseEvent event : events) {
            try {
                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put("eventType", event.getEventType());
                jsonEvent.put(event.getJSONKey(), event.toJSON());
                result.put(jsonEvent);
                }
            catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * The service filters by the two bundle values: justDrivingEvents and a lower bound on the
     * event timestamp. The result goes back to replyTo as MSG_RETRIEVE_MESSAGES_RESULT.
     */
    private void retrieveMessages(Messenger replyTo, boolean justDrivingEvents, long timestampHigherThan) throws RemoteException {
        if (!mBound) return;

        Message msg = Message.obtain(null, GeolocationService.MSG_RETRIEVE_MESSAGES);

        Bundle bundle = new Bundle();
        bundle.putBoolean("justDrivingEvents", justDrivingEvents);
        bundle.putLong("timestampHigherThan", timestampHigherThan);
        msg.setData(bundle);

        msg.replyTo = replyTo;
        mService.send(msg);
    }

    /**
     * The reply to replyTo carries a Parcelable Position under "position", which may be null.
     */
    private void retrieveRecentPosition(Messenger replyTo) throws RemoteException {
        if (!mBound) return;

        Message msg = Message.obtain(null, GeolocationService.MSG_RETRIEVE_RECENT_POSITION);
        msg.replyTo = replyTo;
        mService.send(msg);
    }

    /**
     * Sends one boolean under "drivingState" and sets no replyTo, so no answer comes back.
     */
    private void forceSmartDrivingState(boolean state) throws RemoteException {
        if (!mBound) return;

        Message msg = Message.obtain(null, GeolocationService.MSG_FORCE_SMART_DRIVING_STATE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("drivingState", state);

        msg.setData(bundle);
        mService.send(msg);
    }

    /**
     * The service is given replyTo so it can signal the caller when the delay passes; ref names
     * the timer so that clearTimeout can address it later.
     */
    private void setTimeout(String ref, int delay, boolean repeat, Messenger replyTo ) throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_SET_TIMEOUT);
        Bundle bundle = new Bundle();
        bundle.putString("ref", ref);
        bundle.putInt("delay", delay);
        bundle.putBoolean("repeat", repeat);
        msg.setData(bundle);
        msg.replyTo = replyTo;
        mService.send(msg);
    }

    /**
     * Only the ref is sent; no reply is asked for.
     */
    private void clearTimeout(String ref ) throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_CLEAR_TIMEOUT);
        Bundle bundle = new Bundle();
        bundle.putString("ref", ref);
        msg.setData(bundle);
        mService.send(msg);
    }

    private void deleteEvents(int[] eventIds, Messenger replyTo) throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_DELETE_EVENTS);

        Bundle bundle = new Bundle();
        bundle.putIntArray("eventIds", eventIds);
        msg.setData(bundle);

        msg.replyTo = replyTo;
        mService.send(msg);
    }

    /**
     * org.json's optInt gives 0 for entries that are not numbers, so [3, "x"] becomes {3, 0}. Such
     * entries are still sent as id 0 and are not skipped.
     */
    private void deleteEvents(JSONArray eventIdsJSONArray, Messenger replyTo) throws RemoteException {
        int[] eventIds = new int[eventIdsJSONArray.length()];
        for(int i = 0; i < eventIdsJSONArray.length(); i++) {
            eventIds[i] = eventIdsJSONArray.optInt(i);
        }

        deleteEvents(eventIds, replyTo);
    }

    /**
     * The reply, MSG_DELETE_ALL_EVENTS_RESULT, carries a "deletionResult" boolean.
     */
    private void deleteAllRecordedEvents(Messenger replyTo) throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_DELETE_ALL_EVENTS);

        msg.replyTo = replyTo;
        mService.send(msg);
    }

    /**
     * Fire-and-forget messages: no bundle and no replyTo, so success is not confirmed by the
     * service.
     */
    private void showInForeground() throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_SHOW_IN_FOREGROUND);
        mService.send(msg);
    }

    private void triggerDriving() throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_TRIGGER_DRIVING);
        mService.send(msg);
    }

    private void triggerStopped () throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_TRIGGER_STOPPED);
        mService.send(msg);
    }

    /**
     * Copies every RoadLinkConfig field into the bundle under a key of its own name; the service
     * reads them back by these keys.
     */
    private void updateRoadLinkConfig(RoadLinkConfig roadLinkConfig, Messenger replyTo) throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_UPDATE_ROAD_LINK_CONFIG);

        Bundle bundle = new Bundle();
        bundle.putString("host",                roadLinkConfig.host);
        bundle.putBoolean("secureConnection",   roadLinkConfig.secureConnection);
        bundle.putString("companyId",           roadLinkConfig.companyId);
        bundle.putString("username",            roadLinkConfig.username);
        bundle.putString("password",            roadLinkConfig.password);
        bundle.putString("sessionId",           roadLinkConfig.sessionId);
        bundle.putString("hardwareCode",        roadLinkConfig.hardwareCode);
        bundle.putString("hardwareType",       roadLinkConfig.hardwareType);
        bundle.putString("os",                  roadLinkConfig.os);
        bundle.putString("mmxVersion",          roadLinkConfig.mmxVersion);
        bundle.putInt("userId",                 roadLinkConfig.userId);
        bundle.putInt("operatorId",             roadLinkConfig.operatorId);
        bundle.putInt("rideId",                 roadLinkConfig.rideId);

        // An empty host is used as the signal that background sending is off.
        if(roadLinkConfig.host.equals(""))
            showToast("Road Link: Config updated. No host. Background location sending is turned OFF");
        else
            showToast("Road Link: Config updated. Background location sending is turned ON");


        msg.setData(bundle);
        msg.replyTo = replyTo;

        mService.send(msg);
    }

    /**
     * Sends only the ride id; the plugin saves the full stored config itself before calling this.
     */
    private void updateRoadLinkConfigRideId(int rideId, Messenger replyTo) throws RemoteException {
        if (!mBound) return;
        Message msg = Message.obtain(null, GeolocationService.MSG_UPDATE_ROAD_LINK_CONFIG_RIDE_ID);

        Bundle bundle = new Bundle();
        bundle.putInt("rideId",  rideId);

        showToast("Road Link: config rideId updated to" + rideId);

        msg.setData(bundle);
        msg.replyTo = replyTo;

        mService.send(msg);
    }

    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        logLocalAndToClient("BackgroundGeolocation received:" + action);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackgroundGeolocationPlugin.this.showDebugToast(action);
            }
        });

        if (ACTION_CONFIGURE.equals(action)) {
            doConfigure(args, callbackContext);
            return true;
        } else if (ACTION_REGISTER_EVENT_HANDLER.equals(action)) {
            doRegisterEventHandler(callbackContext);
            return true;
        } else if (ACTION_IS_RUNNING.equals(action)) {
            doIsRunning(callbackContext);
            return true;
        } else if (ACTION_START.equals(action)) {
            doStart(callbackContext);
            return true;
        } else if (ACTION_STOP.equals(action)) {
            doStop(callbackContext);
            return true;
        } else if (ACTION_GET_RECORDED_EVENTS.equals(action)) {
            doGetRecordedEvents(args, callbackContext);
            return true;
        } else if (ACTION_GET_MOST_RECENT_POSITION.equals(action)) {
            doGetMostRecentPosition(callbackContext);
            return true;
        } else if (ACTION_DELETE_ALL_RECORDED_EVENTS.equals(action)) {
            doDeleteAllRecordedEvents(callbackContext);
            return true;
        } else if (ACTION_FORCE_SMART_DRIVING_STATE.equals(action)) {
            doForceSmartDrivingState(args, callbackContext);
            return true;
        } else if (ACTION_SET_TIMEOUT.equals(action)) {
            doSetTimeout(args, callbackContext);
            return true;
        } else if (ACTION_CLEAR_TIMEOUT.equals(action)) {
            doClearTimeout(args, callbackContext);
            return true;
        } else if (ACTION_SHOW_IN_FOREGROUND.equals(action)) {
            doShowInForeground(callbackContext);
            return true;
        } else if (ACTION_DELETE_EVENTS.equals(action)) {
            doDeleteEvents(args, callbackContext);
            return true;
        } else if (ACTION_TRIGGER_DRIVING.equals(action)) {
            doTriggerDriving(callbackContext);
            return true;
        } else if (ACTION_TRIGGER_STOPPED.equals(action)) {
            doTriggerStopped(callbackContext);
            return true;
        } else if (ACTION_IS_GPS_ENABLED.equals(action)) {
            doIsGPSEnabled(callbackContext);
            return true;
        } else if (ACTION_OPEN_LOCATION_SETTINGS.equals(action)) {
            doOpenLocationSettings(callbackContext);
            return true;
        } else if (ACTION_UPDATE_ROAD_LINK_CONFIG.equals(action)) {
            doUpdateRoadLinkConfig(args, callbackContext);
            return true;
        } else if (ACTION_UPDATE_ROAD_LINK_CONFIG_RIDE_ID.equals(action)) {
            doUpdateRoadLinkConfigRideId(args, callbackContext);
            return true;
        } else if (ACTION_ON_PAUSE.equals(action)) {
            doOnPause(args, callbackContext);
            return true;
        } else if (ACTION_ON_RESUME.equals(action)) {
            doOnResume(args, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Wraps the text as {"msg": text} and sends it as an event of type MSG; it is silently dropped
     * until an event callback is registered.
     */
    private void logToClient(String msg) {

        try {
            JSONObject payload = new JSONObject();
            payload.put("msg", msg);
            sendEvent("MSG", payload);


        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showToast(final String msg) {
    }

    /**
     * Does nothing outside debug mode; in debug mode it logs to the client and calls showToast.
     */
    private void logAndToast(final String msg) {
        if(inDebugMode()) {
            logToClient(msg);
            showToast(msg);
        }
    }

    /**
     * Despite its name it only forwards the text to the client, and only in debug mode.
     */
    private void showDebugToast(final String msg) {
        if(inDebugMode()) {
            logToClient(msg);
        }
    }

    /**
     * Reads the saved Config from preferences on every call, so a later configure changes the
     * result at once. It is false when preferences are not loaded or no config is saved.
     */
    private boolean inDebugMode() {
        if(mPreferences == null)
            return false;

        Config config = PreferencesHelper.getConfig(mPreferences);
        if(config==null)
            return false;

        return config.getDebugMode();
    }

    private void logAndShowDebugToast(final String msg) {
        if(inDebugMode()) {
            Log.d(TAG, msg);
            showDebugToast(msg);
        }
    }

    /**
     * Unlike the debug variants, this always writes to logcat and always tries the client,
     * whatever the debug mode.
     */
    private void logLocalAndToClient(String msg) {
        Log.d(TAG, msg);
        logToClient(msg);
    }


    /**
     * setKeepCallback(true) keeps the JavaScript event callback alive, so later results reach the
     * same function; without it Cordova would drop the callback after the first result.
     */
    private void sendUpdate() {
        if (mEventCallbackContext == null) return;
        PluginResult update = new PluginResult(PluginResult.Status.OK);
        update.setKeepCallback(true);
        mEventCallbackContext.sendPluginResult(update);
    }

    /**
     * Every event has the shape {"eventType": ..., "payload": ...}; a JSONException is only
     * printed, and a partly built event is still sent.
     */
    private void sendEvent(String eventType, JSONObject payload) {
        if (mEventCallbackContext == null) return;

        JSONObject event = new JSONObject();

        try {
            event.put("eventType", eventType);
            event.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult update = new PluginResult(PluginResult.Status.OK, event);
        update.setKeepCallback(true);
        mEventCallbackContext.sendPluginResult(update);
    }

    /**
     * The status and fixes values are copied as found in the bundle; if a key is missing,
     * org.json's put with null removes that key, so the event simply leaves it out.
     */
    private void sendGpsStatus(Bundle bundle) {
        if (mEventCallbackContext == null) return;

        JSONObject event = new JSONObject();
        try {
            event.put("eventType", "GPS_STATUS");
            event.put("status", bundle.get("status"));
            event.put("fixes", bundle.get("fixes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult update = new PluginResult(PluginResult.Status.OK, event);
        update.setKeepCallback(true);
        mEventCallbackContext.sendPluginResult(update);
    }

    private void doConfigure(JSONArray args, CallbackContext callbackContext) {

        Config config;

        try {
            // Positions 0–11 are ints, except 8, 10 and 11, which are booleans. Any missing or
            // mistyped entry reports an error and changes nothing, so a later start still needs a
            // configure that succeeded.
            config = new Config(
                    args.getInt(0),
                    args.getInt(1),
                    args.getInt(2),
                    args.getInt(3),
                    args.getInt(4),
                    args.getInt(5),
                    args.getInt(6),
                    args.getInt(7),
                    args.getBoolean(8),
                    args.getInt(9),
                    args.getBoolean(10),
                    args.getBoolean(11)
            );
        }
        catch(JSONException e) {
            callbackContext.error("Error configuring service");
            return;
        }

        // A fresh intent replaces any earlier one, so only the latest config is attached when the
        // service is next started.
        mUpdateServiceIntent = getServiceIntent();

        // Saving to preferences first lets inDebugMode and later road link updates read this
        // config even before the service runs.
        PreferencesHelper.setConfig(mPreferences, config);

        mUpdateServiceIntent.putExtra("config", config);

        // A running service receives the new config through another start request; if it is not
        // running, the intent waits for doStart.
        if(isServiceRunning()) {
            startOrConfigureService();
        }

        callbackContext.success();
    }

    /**
     * Does not answer the callback, so it stays pending and is reused for every later event; a
     * second registration replaces the first. Registration with the service itself happens on
     * binding.
     */
    private void doRegisterEventHandler(CallbackContext callbackContext) {
        mEventCallbackContext = callbackContext;
    }

    /**
     * Reports 1 or 0 instead of a boolean, which is what JavaScript receives.
     */
    private void doIsRunning(CallbackContext callbackContext) {
        callbackContext.success(isServiceRunning() ? 1 : 0);
    }

    private void doStart(final CallbackContext callbackContext) {

        // For a running service the stored intent is swapped for one with no config extra, so this
        // start request passes startOrConfigureService's check and sends no new config.
        if(isServiceRunning()) {
            mUpdateServiceIntent = getServiceIntent();
        }

        if (mUpdateServiceIntent == null) {
            callbackContext.error("Plugin is not configured, call configure() before starting the service.");
            return;
        }

        startOrConfigureService();

        // Bind to the service we just started to be able to send commands to it.
        bindToService();

        // Saved before the binding is confirmed, so the flag is true even when the wait below ends
        // in the error.
        PreferencesHelper.setServiceEnabled(mPreferences, true);


        // Poll until the service is bound (or give up after 100 attempts) before reporting back.
        final Timer waitForBound = new Timer();
        // The first check runs at once and then every 100 ms. Because timeout is decremented
        // before the test, the 100th check (about 9.9 seconds in) is the last chance before the
        // error; either outcome cancels the timer so the callback is answered once.
        waitForBound.schedule(new TimerTask() {
            private int timeout = 100;

            @Override
            public void run() {
                timeout--;
                if (mBound) {
                    waitForBound.cancel();
                    callbackContext.success();
                } else if (timeout == 0) {
                    waitForBound.cancel();
                    callbackContext.error("Backgroundservice did not bind in time");
                }
            }
        }, 0, 100);
    }

    /**
     * Unbinding comes first so mBound is false before the service goes away, and later commands
     * return without sending.
     */
    private void doStop(CallbackContext callbackContext) {
        // unbind from the service
        unbindFromService();

        stopService();

        // Stop recording the location (set sharedpreference)
        PreferencesHelper.setServiceEnabled(mPreferences, false);

        callbackContext.success();
    }

    /**
     * args[0] is the justDrivingEvents flag and args[1] is the timestamp lower bound. The reply
     * arrives on a handler made for this call, and it answers the callback once with the EventList
     * as JSON.
     */
    private void doGetRecordedEvents(JSONArray args, final CallbackContext callbackContext) {
        class MessagesHandler extends Handler
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GeolocationService.MSG_RETRIEVE_MESSAGES_RESULT:
                        logLocalAndToClient("MSG_RETRIEVE_MESSAGES_RESULT");
                        Bundle bundle = msg.getData();
                        // The bundle carries an app-defined Parcelable, and Bundle needs the app's
                        // class loader to rebuild it.
                        bundle.setClassLoader(getActivity().getClassLoader());
                        EventList eventList = bundle.getParcelable("results");
                        callbackContext.success(eventList.toJSON());
                        logAndToast("MSG_RETRIEVE_MESSAGES_RESULT sent to plugin");
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        Messenger replyTo = new Messenger(new MessagesHandler());

        // When the service is not bound, retrieveMessages returns without sending, so no reply
        // comes and this callback is never answered.
        try {
            logAndToast("retrieveMessages");
            retrieveMessages(replyTo, args.getBoolean(0), args.getLong(1));
        }
        catch (RemoteException | JSONException e) {
            callbackContext.error("Error sending message to service: " + e.getMessage());
        }
    }

    /**
     * Answers with the position as JSON or, when the service has none, with an empty string, so
     * JavaScript must test for both shapes.
     */
    private void doGetMostRecentPosition(final CallbackContext callbackContext) {
        class MessagesHandler extends Handler
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GeolocationService.MSG_RETRIEVE_RECENT_POSITION_RESULT:

                        Bundle bundle = msg.getData();
                        bundle.setClassLoader(getActivity().getClassLoader());
                        Position position = bundle.getParcelable("position");

                        if (position != null) {
                            callbackContext.success(position.toJSON());
                        } else {
                            callbackContext.success("");
                        }

                        logAndToast("MSG_RETRIEVE_RECENT_POSITION_RESULT sent to plugin");
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        Messenger replyTo = new Messenger(new MessagesHandler());

        try {
            retrieveRecentPosition(replyTo);
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service: " + e.getMessage());
        }
    }

    /**
     * args[0] must be a boolean; a missing or mistyped value gives its own error text, distinct
     * from a send failure.
     */
    private void doForceSmartDrivingState(JSONArray args, CallbackContext callbackContext) {
        try {
            forceSmartDrivingState(args.getBoolean(0));
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
            return;
        }
        catch (JSONException e) {
            callbackContext.error("Error forcing driving state, did you pass in a new driving state?");
            return;
        }

        callbackContext.success();
    }

    /**
     * args[0] is the ref, args[1] the delay and args[2] the repeat flag; all are read before any
     * message is built, so bad input sends nothing.
     */
    private void doSetTimeout(final JSONArray args, final CallbackContext callbackContext) {

        final String ref;
        final int delay;
        final boolean repeat;

        try {
            ref = args.getString(0);
            delay = args.getInt(1);
            repeat = args.getBoolean(2);
        }
        catch (JSONException e) {
            callbackContext.error("Error setting timeout");
            return;
        }

        // Every message from the service counts as one firing, whatever its what code. With repeat
        // true the callback stays open and fires each time; with repeat false the first firing
        // completes it.
        class TimeoutHandler extends Handler
        {
            @Override
            public void handleMessage(Message msg) {
                PluginResult update = new PluginResult(PluginResult.Status.OK);
                if (repeat) update.setKeepCallback(true);
                callbackContext.sendPluginResult(update);
            }
        };

        Messenger replyTo = new Messenger(new TimeoutHandler());

        try {
            setTimeout(ref, delay, repeat, replyTo);
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
        }

    }

    /**
     * A missing ref skips the send but still reports success.
     */
    private void doClearTimeout(JSONArray args, CallbackContext callbackContext) {
        try {
            clearTimeout(args.getString(0));
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
            return;
        }
        catch (JSONException e) {
            // The ref is not provided for clearTimeout
        }

        callbackContext.success();
    }

    /**
     * A send failure is ignored and success is always reported.
     */
    private void doShowInForeground(CallbackContext callbackContext) {
        try {
            showInForeground();
        } catch (RemoteException e) {
            // no worries
        }

        callbackContext.success();
    }

    /**
     * Success or error depends on the "deletionResult" boolean in the reply; Bundle.getBoolean
     * returns false when the key is missing, so such a reply becomes an error.
     */
    private void doDeleteEvents(JSONArray args, final CallbackContext callbackContext){

        class MessagesHandler extends Handler
        {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case GeolocationService.MSG_DELETE_EVENTS_RESULT:

                        Bundle bundle = msg.getData();
                        boolean deletionResult = bundle.getBoolean("deletionResult");

                        if (deletionResult) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("Error");
                        }

                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        Messenger replyTo = new Messenger(new MessagesHandler());
        try {
            deleteEvents(args, replyTo);
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
            return;
        }
    }

    /**
     * Same reply handling as doDeleteEvents, for MSG_DELETE_ALL_EVENTS_RESULT.
     */
    private void doDeleteAllRecordedEvents(final CallbackContext callbackContext) {

        class MessagesHandler extends Handler
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GeolocationService.MSG_DELETE_ALL_EVENTS_RESULT:

                        Bundle bundle = msg.getData();
                        boolean deletionResult = bundle.getBoolean("deletionResult");

                        if (deletionResult) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("Error");
                        }

                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        Messenger replyTo = new Messenger(new MessagesHandler());
        try {
            deleteAllRecordedEvents(replyTo);
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
            return;
        }
    }

    /**
     * Success is reported once the message is handed over or skipped while unbound; the service's
     * own handling is not awaited.
     */
    private void doTriggerDriving(CallbackContext callbackContext) {
        try {
            triggerDriving();
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
            return;
        }

        callbackContext.success();
    }

    private void doTriggerStopped(CallbackContext callbackContext) {
        try {
            triggerStopped();
        }
        catch (RemoteException e) {
            callbackContext.error("Error sending message to service.");
            return;
        }

        callbackContext.success();
    }

    /**
     * Checks only the GPS provider, so network-only location counts as disabled.
     */
    private void doIsGPSEnabled(CallbackContext callbackContext) {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        callbackContext.success(enabled ? 1 : 0);
    }

    /**
     * Reports success as soon as the settings screen is launched; it does not wait for the user to
     * return or for any change.
     */
    private void doOpenLocationSettings(CallbackContext callbackContext){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getActivity().startActivity(intent);
        callbackContext.success();
    }

    private void doUpdateRoadLinkConfig(JSONArray args, CallbackContext callbackContext) {
        // Replaces any stored intent with one carrying the saved config. Without a saved config
        // that extra is null, and startOrConfigureService does not start the service with it.
        mUpdateServiceIntent = getServiceIntent().putExtra("config", PreferencesHelper.getConfig(mPreferences));

        // Index 1 must be a boolean and indices 10 to 12 must be ints; all others are read as
        // strings. Any mismatch reports the JSONException text and saves nothing.
        RoadLinkConfig roadLinkConfig;

        try {
            roadLinkConfig = new RoadLinkConfig(
                args.getString(0),
                args.getBoolean(1),
                args.getString(2),
                args.getString(3),
                args.getString(4),
                args.getString(5),
                args.getString(6),
                args.getString(7),
                args.getString(8),
                args.getString(9),
                args.getInt(10),
                args.getInt(11),
                args.getInt(12)
            );
        }
        catch(JSONException e) {
            callbackContext.error("Road Link: Error updating Road Link config, " + e.toString());
            return;
        }

        // Saved before sending, so the new settings are kept in preferences even when the service
        // is unbound or the send fails.
        PreferencesHelper.setRoadLinkConfig(mPreferences, roadLinkConfig);

        // Send the config updates to the service
        try {
            // A send failure is only printed; the caller is still told the update succeeded.
            updateRoadLinkConfig(roadLinkConfig, mMessenger);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        callbackContext.success();
        showToast("Road Link: doUpdateConfig succeeded.");
    }

    private void doUpdateRoadLinkConfigRideId(JSONArray args, CallbackContext callbackContext) {

        // Rebuilds the stored intent from the saved config, as in doUpdateRoadLinkConfig.
        mUpdateServiceIntent = getServiceIntent().putExtra("config", PreferencesHelper.getConfig(mPreferences));
        int rideId = 0;

        try {
            rideId = args.getInt(0);
        }
        catch(JSONException e) {
            callbackContext.error("Road Link: Error updating Road Link config RideId, " + e.toString());
            return;
        }

        // Reads the saved road link config, replaces only its rideId and saves it again; every
        // other field keeps its stored value.
        RoadLinkConfig roadLinkConfig = PreferencesHelper.getRoadLinkConfig(mPreferences);
        roadLinkConfig.rideId = rideId;
        PreferencesHelper.setRoadLinkConfig(mPreferences, roadLinkConfig);

        // Send the config updates to the service
        try {
            // Sent after saving, so the stored ride id is updated even if the service never gets
            // the message.
            updateRoadLinkConfigRideId(rideId, mMessenger);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        callbackContext.success();
        showToast("Road Link: doUpdateConfigRideId succeeded. New RideId: " + rideId);
    }

    private void doOnPause(JSONArray args, CallbackContext callbackContext) {
        // Sends MSG_ON_PAUSE only while bound and connected; otherwise nothing happens. A send
        // failure is only logged.
        if(mBound) {
            if (mService != null) {
                Message msg = Message.obtain(null, GeolocationService.MSG_ON_PAUSE);
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void doOnResume(JSONArray args, CallbackContext callbackContext) {
        // Same conditions as doOnPause, with MSG_ON_RESUME.
        if(mBound) {
            if (mService != null) {
                Message msg = Message.obtain(null, GeolocationService.MSG_ON_RESUME);
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
