package nl.zalvatra.phonegap.obtaza;

import android.content.Context;
import android.content.SharedPreferences;

import nl.zalvatra.phonegap.obtaza.data.Config;
import nl.zalvatra.phonegap.obtaza.data.RoadLinkConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the plugin's state in one private preferences file. The file survives restarts, so the
 * boot receiver can read it.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "background_geolocation_prefs";

    private static final String PREF_CONFIG = "config";
    private static final String PREF_ROAD_LINK_CONFIG = "road_link_config";
    private static final String PREF_SERVICE_ENABLED = "service_enabled";

    /**
     * Shorthand to get shared preferences
     * @param context Application context
     */
    public static SharedPreferences getPreferences(Context context) {
        // Only this app can read the file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Checks if our service should be running
     * @param preferences Instance of shared preferences
     */
    public static boolean isServiceEnabled(SharedPreferences preferences) {
        return preferences.getBoolean(PREF_SERVICE_ENABLED, false);
    }

    /**
     * Remember if our service should be running
     * @param preferences Instance of shared preferences
     * @param serviceEnabled whether the service should be running
     */
    public static void setServiceEnabled(SharedPreferences preferences, boolean serviceEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SERVICE_ENABLED, serviceEnabled);
        // apply makes the value visible to later reads at once, but writes it to disk
        // asynchronously.
        editor.apply();
    }

    /**
     * Get the config
     * @param preferences Instance of shared preferences
     * @return the stored config, or null if it could not be parsed
     */
    public static Config getConfig(SharedPreferences preferences) {
        try {
            // With no stored config, Config is built from an empty JSON object instead of
            // returning null.
            JSONObject jsonConfig = new JSONObject(preferences.getString(PREF_CONFIG, "{}"));
            return new Config(jsonConfig);
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * set the config
     * @param preferences Instance of shared preferences
     * @param config config object
     */
    public static void setConfig(SharedPreferences preferences, Config config) {
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // If serialisation throws, the editor holds no change, so apply keeps the previously
            // stored config.
            editor.putString(PREF_CONFIG, config.toJSON().toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Get the road link config
     *
     * @param preferences Instance of shared preferences
     * @return the stored road link config, or null if it could not be parsed
     */
    public static RoadLinkConfig getRoadLinkConfig(SharedPreferences preferences) {
        try {
            // Falls back to an empty JSON object when nothing is stored, as getConfig does.
            JSONObject jsonConfig = new JSONObject(preferences.getString(PREF_ROAD_LINK_CONFIG, "{}"));
            return new RoadLinkConfig(jsonConfig);
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * set the road link config
     * @param preferences Instance of shared preferences
     * @param roadLinkConfig config object
     */
    public static void setRoadLinkConfig(SharedPreferences preferences, RoadLinkConfig roadLinkConfig) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_ROAD_LINK_CONFIG, roadLinkConfig.toJSON().toString());
        editor.apply();
    }
}
