/*
 * Represents one recorded event: its type and timestamp, two driving flags, a position fix
 * (coordinates, speed, bearing, accuracy, provider, satellite count), a retention value and an
 * optional position history string. It overrides getEventType, getId, toJSON, positionToJSON and
 * getJSONKey from BaseEvent. EventList reads getJSONKey's "stateChange" to place toJSON output
 * under that key and, for that key, to add positionToJSON output as "position". writeToParcel and
 * the Parcel constructor share one field order that CREATOR depends on.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends BaseEvent implements Parcelable {
    /**
     * Stays 0 until setId is called; it is included in the Parcel and in both JSON forms.
     */
    protected long id;
    protected String eventType;
    /**
     * Held as an int, so it is serialized to JSON as a plain number.
     */
    protected int timestamp;
    protected boolean dumbDriving;
    protected boolean smartDriving;
    protected double longitude;
    protected double latitude;
    protected double speed;
    protected float bearing;
    protected float accuracy;
    protected String provider;
    protected int satellites;
    protected int maxDaysToPersist;
    protected String positionHistoryBlob;

    public Event() {
    }

    /**
     * Sets only type, time, flags and history; id, all position values and satellites stay 0 and
     * provider stays null until setters fill them.
     */
    public Event(int timestamp, String eventType, boolean dumbDriving, boolean smartDriving,
            String positionHistoryBlob) {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.dumbDriving = dumbDriving;
        this.smartDriving = smartDriving;
        this.positionHistoryBlob = positionHistoryBlob;
    }

    @Override
    public String getEventType() {
        return eventType;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public boolean isDumbDriving() {
        return dumbDriving;
    }

    public void setDumbDriving(boolean dumbDriving) {
        this.dumbDriving = dumbDriving;
    }

    public boolean isSmartDriving() {
        return smartDriving;
    }

    public void setSmartDriving(boolean smartDriving) {
        this.smartDriving = smartDriving;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getSatellites() {
        return satellites;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public int getMaxDaysToPersist() {
        return maxDaysToPersist;
    }

    public void setMaxDaysToPersist(int maxDaysToPersist) {
        this.maxDaysToPersist = maxDaysToPersist;
    }

    public String getPositionHistoryBlob() {
        return positionHistoryBlob;
    }

    public void setPositionHistoryBlob(String value) {
        positionHistoryBlob = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field, with longs, doubles,
        // floats, strings and bytes each read back by the matching reader.
        dest.writeLong(this.id);
        dest.writeString(this.eventType);
        dest.writeInt(this.timestamp);
        dest.writeByte(this.dumbDriving ? (byte) 1 : (byte) 0);
        dest.writeByte(this.smartDriving ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.speed);
        dest.writeFloat(this.bearing);
        dest.writeFloat(this.accuracy);
        // Parcel string writes accept null, and readString returns null for it, so a missing
        // provider or history survives the round trip.
        dest.writeString(this.provider);
        dest.writeInt(this.satellites);
        dest.writeInt(this.maxDaysToPersist);
        dest.writeString(this.positionHistoryBlob);
    }

    /**
     * Reads back in exactly the order writeToParcel used; a nonzero byte for either driving flag
     * reads as true.
     */
    protected Event(Parcel in) {
        this.id = in.readLong();
        this.eventType = in.readString();
        this.timestamp = in.readInt();
        this.dumbDriving = in.readByte() != 0;
        this.smartDriving = in.readByte() != 0;
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.speed = in.readDouble();
        this.bearing = in.readFloat();
        this.accuracy = in.readFloat();
        this.provider = in.readString();
        this.satellites = in.readInt();
        this.maxDaysToPersist = in.readInt();
        this.positionHistoryBlob = in.readString();
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public String toString() {
        return "Event{" + "id=" + id + ", eventType=" + eventType + ", timestamp=" + timestamp
                + ", dumbDriving=" + dumbDriving + ", smartDriving=" + smartDriving
                + ", longitude=" + longitude + ", latitude=" + latitude + ", speed=" + speed
                + ", bearing=" + bearing + ", accuracy=" + accuracy + ", provider='" + provider
                + '\'' + ", satellites=" + satellites + ", maxDaysToPersist=" + maxDaysToPersist
                + ", positionHistoryBlob=" + positionHistoryBlob + '}';
    }

    /**
     * Holds only id, time, both driving flags and the history string; the event type is added next
     * to this object by EventList, and position data goes through positionToJSON. JSONObject.put
     * with a null value removes the key, so a null positionHistoryBlob leaves that key out.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject eventJson = new JSONObject();

        eventJson.put("id", this.getId());
        eventJson.put("timestamp", this.getTimestamp());
        eventJson.put("dumbDriving", this.isDumbDriving());
        eventJson.put("smartDriving", this.isSmartDriving());
        // Always the opposite of smartDriving, e.g. smartDriving true gives smartStopped false; no
        // separate field backs it.
        eventJson.put("smartStopped", !this.isSmartDriving());
        eventJson.put("positionHistoryBlob", this.getPositionHistoryBlob());

        return eventJson;
    }

    @Override
    public JSONObject positionToJSON() throws JSONException {
        JSONObject eventJson = new JSONObject();

        eventJson.put("id", this.getId());
        eventJson.put("timestamp", this.getTimestamp());
        eventJson.put("provider", this.getProvider());

        JSONObject coords = new JSONObject();

        coords.put("longitude", this.getLongitude());
        coords.put("latitude", this.getLatitude());
        coords.put("speed", this.getSpeed());
        // The float bearing widens to double and is written under the key "heading", not
        // "bearing".
        coords.put("heading", this.getBearing());
        coords.put("satellites", this.getSatellites());

        eventJson.put("coords", coords);

        return eventJson;
    }

    /**
     * EventList compares this key with "stateChange" to decide whether to add a position object.
     */
    @Override
    public String getJSONKey() {
        return "stateChange";
    }
}
