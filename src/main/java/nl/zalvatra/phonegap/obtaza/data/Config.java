/*
 * Holds a fixed set of twelve integer and boolean tracking settings and moves them between three
 * forms: a JSON object, an Android Parcel, and a plain object with getters and setters. The JSON
 * constructor and toJSON use the same key names, so a Config built from toJSON() output equals the
 * original. writeToParcel and the Parcel constructor share one field order, and CREATOR relies on
 * it when rebuilding an instance. equals and hashCode cover all twelve fields, while
 * updateIntervalEquals compares locationUpdateInterval alone.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Config implements Parcelable {

    /**
     * The integer settings carry no unit in this class; each is stored, compared and serialized
     * exactly as given, with no range check in any constructor or setter.
     */
    protected int maxDaysToPersist;
    protected int locationUpdateInterval;
    protected int locationRecordingInterval;
    protected int dumbMinDrivingSpeed;
    protected int dumbMinDrivingDistance;
    protected int dumbMaxSecondsForSpeedAveraging;
    protected int driveTimeout;
    protected int stopTimeout;
    /**
     * Booleans are written to a Parcel as one byte each and to JSON as JSON booleans.
     */
    protected boolean smartLaunchForegroundAppOnSmartStateChange;
    /**
     * This is the only setting the JSON constructor treats as optional; it becomes 0 when the key
     * is absent.
     */
    protected int positionHistoryLogMax;

    protected boolean debugMode;
    protected boolean storeUpdatesWhenForegroundIsClosed;

    /**
     * Leaves every int at 0 and every boolean false until setters fill them in.
     */
    public Config() {
    }

    /**
     * Parameter order here is the same order used by writeToParcel, the Parcel constructor, toJSON
     * and toString, which makes it easier to check that they stay in step.
     */
    public Config(int maxDaysToPersist, int locationUpdateInterval, int locationRecordingInterval, int dumbMinDrivingSpeed, int dumbMinDrivingDistance, int dumbMaxSecondsForSpeedAveraging, int driveTimeout, int stopTimeout, boolean smartLaunchForegroundAppOnSmartStateChange, int positionHistoryLogMax, boolean debugMode, boolean storeUpdatesWhenForegroundIsClosed) {
        this.maxDaysToPersist = maxDaysToPersist;
        this.locationUpdateInterval = locationUpdateInterval;
        this.locationRecordingInterval = locationRecordingInterval;
        this.dumbMinDrivingSpeed = dumbMinDrivingSpeed;
        this.dumbMinDrivingDistance = dumbMinDrivingDistance;
        this.dumbMaxSecondsForSpeedAveraging = dumbMaxSecondsForSpeedAveraging;
        this.driveTimeout = driveTimeout;
        this.stopTimeout = stopTimeout;
        this.smartLaunchForegroundAppOnSmartStateChange = smartLaunchForegroundAppOnSmartStateChange;
        this.positionHistoryLogMax = positionHistoryLogMax;
        this.debugMode = debugMode;
        this.storeUpdatesWhenForegroundIsClosed = storeUpdatesWhenForegroundIsClosed;
    }

    /**
     * Every key except positionHistoryLogMax is required: getInt and getBoolean throw
     * JSONException when a key is missing or its value cannot be read as that type, so no partly
     * filled Config is built. For example, input without "positionHistoryLogMax" yields 0 for that
     * field, but input without "stopTimeout" throws.
     */
    public Config(JSONObject jsonObj) throws JSONException {
        this(
            jsonObj.getInt("maxDaysToPersist"),
            jsonObj.getInt("locationUpdateInterval"),
            jsonObj.getInt("locationRecordingInterval"),
            jsonObj.getInt("dumbMinDrivingSpeed"),
            jsonObj.getInt("dumbMinDrivingDistance"),
            jsonObj.getInt("dumbMaxSecondsForSpeedAveraging"),
            jsonObj.getInt("driveTimeout"),
            jsonObj.getInt("stopTimeout"),
            jsonObj.getBoolean("smartLaunchForegroundAppOnSmartStateChange"),
            jsonObj.optInt("positionHistoryLogMax", 0),
            jsonObj.getBoolean("debugMode"),
            jsonObj.getBoolean("storeUpdatesWhenForegroundIsClosed")
        );
    }

    public int getMaxDaysToPersist() {
        return maxDaysToPersist;
    }

    public void setMaxDaysToPersist(int maxDaysToPersist) {
        this.maxDaysToPersist = maxDaysToPersist;
    }

    public int getLocationUpdateInterval() {
        return locationUpdateInterval;
    }

    public void setLocationUpdateInterval(int locationUpdateInterval) {
        this.locationUpdateInterval = locationUpdateInterval;
    }

    public int getLocationRecordingInterval() {
        return locationRecordingInterval;
    }

    public void setLocationRecordingInterval(int locationRecordingInterval) {
        this.locationRecordingInterval = locationRecordingInterval;
    }

    public int getDumbMinDrivingSpeed() {
        return dumbMinDrivingSpeed;
    }

    public void setDumbMinDrivingSpeed(int dumbMinDrivingSpeed) {
        this.dumbMinDrivingSpeed = dumbMinDrivingSpeed;
    }

    public int getDumbMinDrivingDistance() {
        return dumbMinDrivingDistance;
    }

    public void setDumbMinDrivingDistance(int dumbMinDrivingDistance) {
        this.dumbMinDrivingDistance = dumbMinDrivingDistance;
    }

    public int getDumbMaxSecondsForSpeedAveraging() {
        return dumbMaxSecondsForSpeedAveraging;
    }

    public void setDumbMaxSecondsForSpeedAveraging(int dumbMaxSecondsForSpeedAveraging) {
        this.dumbMaxSecondsForSpeedAveraging = dumbMaxSecondsForSpeedAveraging;
    }

    public int getDriveTimeout() {
        return driveTimeout;
    }

    public void setDriveTimeout(int driveTimeout) {
        this.driveTimeout = driveTimeout;
    }

    public int getStopTimeout() {
        return stopTimeout;
    }

    public void setStopTimeout(int stopTimeout) {
        this.stopTimeout = stopTimeout;
    }

    public boolean getSmartLaunchForegroundAppOnSmartStateChange() {
        return smartLaunchForegroundAppOnSmartStateChange;
    }

    public void setSmartLaunchForegroundAppOnSmartStateChange(boolean smartLaunchForegroundAppOnSmartStateChange) {
        this.smartLaunchForegroundAppOnSmartStateChange = smartLaunchForegroundAppOnSmartStateChange;
    }

    public int getPositionHistoryLogMax() {
        return positionHistoryLogMax;
    }

    public void setPositionHistoryLogMax(int value) {
        this.positionHistoryLogMax = value;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean getStoreUpdatesWhenForegroundIsClosed() {
        return storeUpdatesWhenForegroundIsClosed;
    }

    public void setStoreUpdatesWhenForegroundIsClosed(boolean storeUpdatesWhenForegroundIsClosed) {
        this.storeUpdatesWhenForegroundIsClosed = storeUpdatesWhenForegroundIsClosed;
    }

    /**
     * Returning 0 marks the parcel as holding no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor below; a Parcel stores no field
        // names, so adding, removing or reordering a field here without the same change there
        // shifts every later value.
        dest.writeInt(this.maxDaysToPersist);
        dest.writeInt(this.locationUpdateInterval);
        dest.writeInt(this.locationRecordingInterval);
        dest.writeInt(this.dumbMinDrivingSpeed);
        dest.writeInt(this.dumbMinDrivingDistance);
        dest.writeInt(this.dumbMaxSecondsForSpeedAveraging);
        dest.writeInt(this.driveTimeout);
        dest.writeInt(this.stopTimeout);
        // A boolean goes in as a single byte, 1 for true and 0 for false.
        dest.writeByte(this.smartLaunchForegroundAppOnSmartStateChange ? (byte) 1 : (byte) 0);
        dest.writeInt(this.positionHistoryLogMax);
        dest.writeByte(this.debugMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.storeUpdatesWhenForegroundIsClosed ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reading an int where a byte was
     * written would corrupt this and every following field.
     */
    protected Config(Parcel in) {
        this.maxDaysToPersist = in.readInt();
        this.locationUpdateInterval = in.readInt();
        this.locationRecordingInterval = in.readInt();
        this.dumbMinDrivingSpeed = in.readInt();
        this.dumbMinDrivingDistance = in.readInt();
        this.dumbMaxSecondsForSpeedAveraging = in.readInt();
        this.driveTimeout = in.readInt();
        this.stopTimeout = in.readInt();
        // Any nonzero byte reads as true, matching the 1/0 encoding used when writing.
        this.smartLaunchForegroundAppOnSmartStateChange = in.readByte() != 0;
        this.positionHistoryLogMax = in.readInt();
        this.debugMode = in.readByte() != 0;
        this.storeUpdatesWhenForegroundIsClosed = in.readByte() != 0;
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild Config objects from a
     * Parcel, so the name and modifiers must stay as they are.
     */
    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel source) {
            return new Config(source);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    @Override
    public String toString() {
        // Lists all twelve fields by name; intended for logging, not for parsing back.
        return "Config{" +
                "maxDaysToPersist=" + maxDaysToPersist +
                ", locationUpdateInterval=" + locationUpdateInterval +
                ", locationRecordingInterval=" + locationRecordingInterval +
                ", dumbMinDrivingSpeed=" + dumbMinDrivingSpeed +
                ", dumbMinDrivingDistance=" + dumbMinDrivingDistance +
                ", dumbMaxSecondsForSpeedAveraging=" + dumbMaxSecondsForSpeedAveraging +
                ", driveTimeout=" + driveTimeout +
                ", stopTimeout=" + stopTimeout +
                ", smartLaunchForegroundAppOnSmartStateChange=" + smartLaunchForegroundAppOnSmartStateChange +
                ", positionHistoryLogMax=" + positionHistoryLogMax +
                ", debugMode=" + debugMode +
                ", storeUpdatesWhenForegroundIsClosed=" + storeUpdatesWhenForegroundIsClosed +
                '}';
    }

    /**
     * Always writes all twelve keys, including positionHistoryLogMax when it is 0, so passing the
     * result to the JSON constructor recreates an equal Config.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject eventJson = new JSONObject();

        eventJson.put("maxDaysToPersist", maxDaysToPersist);
        eventJson.put("locationUpdateInterval", locationUpdateInterval);
        eventJson.put("locationRecordingInterval", locationRecordingInterval);
        eventJson.put("dumbMinDrivingSpeed", dumbMinDrivingSpeed);
        eventJson.put("dumbMinDrivingDistance", dumbMinDrivingDistance);
        eventJson.put("dumbMaxSecondsForSpeedAveraging", dumbMaxSecondsForSpeedAveraging);
        eventJson.put("driveTimeout", driveTimeout);
        eventJson.put("stopTimeout", stopTimeout);
        eventJson.put("smartLaunchForegroundAppOnSmartStateChange", smartLaunchForegroundAppOnSmartStateChange);
        eventJson.put("positionHistoryLogMax", positionHistoryLogMax);
        eventJson.put("debugMode", debugMode);
        eventJson.put("storeUpdatesWhenForegroundIsClosed", storeUpdatesWhenForegroundIsClosed);

        return eventJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals a plain Config,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Config config = (Config) o;

        // Checks each field in turn and returns false at the first mismatch; the order of the
        // checks does not affect the result.
        if (getMaxDaysToPersist() != config.getMaxDaysToPersist()) return false;
        if (getLocationUpdateInterval() != config.getLocationUpdateInterval()) return false;
        if (getLocationRecordingInterval() != config.getLocationRecordingInterval()) return false;
        if (getDumbMinDrivingSpeed() != config.getDumbMinDrivingSpeed()) return false;
        if (getDumbMinDrivingDistance() != config.getDumbMinDrivingDistance()) return false;
        if (getDumbMaxSecondsForSpeedAveraging() != config.getDumbMaxSecondsForSpeedAveraging())
            return false;
        if (getDriveTimeout() != config.getDriveTimeout()) return false;
        if (getStopTimeout() != config.getStopTimeout()) return false;
        if (getDebugMode() != config.getDebugMode()) return false;
        if (getStoreUpdatesWhenForegroundIsClosed() != config.getStoreUpdatesWhenForegroundIsClosed())
            return false;
        if (getPositionHistoryLogMax() != config.getPositionHistoryLogMax()) return false;
        return getSmartLaunchForegroundAppOnSmartStateChange() == config.getSmartLaunchForegroundAppOnSmartStateChange();

    }

    /**
     * Looks only at locationUpdateInterval; two Configs that differ in any other field still
     * return true here, e.g. both with interval 5 but different stopTimeout.
     */
    public boolean updateIntervalEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Config config = (Config) o;

        return getLocationUpdateInterval() == config.getLocationUpdateInterval();

    }

    @Override
    public int hashCode() {
        // Folds fields in with the usual multiply by 31 step, using the same fields as equals so
        // equal objects share a hash. Example: with every field zero the result is 0; with only
        // storeUpdatesWhenForegroundIsClosed true it is 1; with only debugMode true it is 31; with
        // only positionHistoryLogMax set to 1 it is 961. Large values simply wrap around in int
        // arithmetic.
        int result = getMaxDaysToPersist();
        result = 31 * result + getLocationUpdateInterval();
        result = 31 * result + getLocationRecordingInterval();
        result = 31 * result + getDumbMinDrivingSpeed();
        result = 31 * result + getDumbMinDrivingDistance();
        result = 31 * result + getDumbMaxSecondsForSpeedAveraging();
        result = 31 * result + getDriveTimeout();
        result = 31 * result + getStopTimeout();
        // Each boolean adds 1 for true and 0 for false before the next multiplication.
        result = 31 * result + (getSmartLaunchForegroundAppOnSmartStateChange() ? 1 : 0);
        result = 31 * result + getPositionHistoryLogMax();
        result = 31 * result + (getDebugMode() ? 1 : 0);
        result = 31 * result + (getStoreUpdatesWhenForegroundIsClosed() ? 1 : 0);
        return result;
    }
}
