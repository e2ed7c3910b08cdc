package nl.zalvatra.phonegap.obtaza.data;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must also implement the Parcelable methods (writeToParcel, describeContents) and
 * provide a CREATOR, so events can travel in Intents and Bundles.
 */
public abstract class BaseEvent implements Parcelable {

    public static String EVENT_TYPE_POSITION = "Position";
    public static String EVENT_TYPE_DUMB_STATE_CHANGE = "DumbDrivingStateChange";
    public static String EVENT_TYPE_SMART_STATE_CHANGE = "SmartDrivingStateChange";

    /**
     * Constructor
     */
    public BaseEvent() {

    }

    /**
     * Get the event id
     */
    abstract public long getId();

    /**
     * Get the type of event
     */
    abstract public String getEventType();

    /**
     * Get the key to use in the event json
     */
    abstract public String getJSONKey();

    /**
     * Get the position of the event as json
     */
    abstract public JSONObject positionToJSON() throws JSONException;

    /**
     * Convert the event to json
     */
    abstract public JSONObject toJSON() throws JSONException;
}
