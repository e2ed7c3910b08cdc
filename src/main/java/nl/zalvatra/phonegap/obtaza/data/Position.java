/*
 * Holds one location fix and converts it three ways: from an Android Location when a fix arrives,
 * to and from a Parcel so it can be put in a Bundle or Intent, and to the JSON object the JS side
 * reads. The Location constructor fills every field except id and maxDaysToPersist, which stay 0
 * until their setters are called. The Parcel pair writes and reads all ten fields in one fixed
 * order, and CREATOR is how Android rebuilds a Position from a Parcel. toJSON and positionToJSON
 * give the same object, which leaves out accuracy and maxDaysToPersist.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location fix. Its JSON key is "position", and its JSON has the shape that
 * Event.positionToJSON gives a position.
 */
public class Position extends BaseEvent implements Parcelable {
    /**
     * Returned by getId and exported as "id"; the Location constructor leaves it 0.
     */
    protected long id;
    /**
     * Unix seconds, not the milliseconds that Location.getTime gives.
     */
    protected int timestamp;
    protected double longitude;
    protected double latitude;
    protected double speed;
    protected float bearing;
    protected float accuracy;
    protected String provider;
    /**
     * Stays 0 when the fix has no extras or no "satellites" extra.
     */
    protected int satellites;
    /**
     * Carried through a Parcel and toString but never exported to JSON, and never set from a
     * Location.
     */
    protected int maxDaysToPersist;

    /**
     * Fields stay at 0 or null until set.
     */
    public Position() {
    }

    /**
     * The fix's time, in unix seconds, is corrected for the GPS week rollover. The satellite count
     * comes from the fix's "satellites" extra where present.
     */
    public Position(Location location) {
        // Divides the millisecond time as a long before the int cast, so e.g. 1700000000123 ms
        // becomes 1700000000 s before the correction.
        this.timestamp = GPSCorrect.correctGpsDate((int) (location.getTime() / 1000));
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        // Location gives speed as a float; it widens to this double without loss.
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
        this.accuracy = location.getAccuracy();
        this.provider = location.getProvider();
        // getExtras can return null, so the check keeps a fix without extras from throwing here.
        Bundle extras = location.getExtras();
        if (extras != null) {
            this.satellites = extras.getInt("satellites", 0);
        }
    }

    @Override
    public String getEventType() {
        return EVENT_TYPE_POSITION;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must mirror Position(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.timestamp);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.speed);
        dest.writeFloat(this.bearing);
        dest.writeFloat(this.accuracy);
        // writeString accepts null and readString gives null back, so a missing provider survives
        // the round trip.
        dest.writeString(this.provider);
        dest.writeInt(this.satellites);
        dest.writeInt(this.maxDaysToPersist);
    }

    /**
     * A Parcel keeps no field names, so a read out of writeToParcel's order would silently put
     * values in the wrong fields.
     */
    protected Position(Parcel in) {
        this.id = in.readLong();
        this.timestamp = in.readInt();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.speed = in.readDouble();
        this.bearing = in.readFloat();
        this.accuracy = in.readFloat();
        this.provider = in.readString();
        this.satellites = in.readInt();
        this.maxDaysToPersist = in.readInt();
    }

    /**
     * Android's Parcelable contract needs this public static CREATOR to rebuild a Position, for
     * example when one is taken back out of a Bundle.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    @Override
    public String toString() {
        return "Position{" + "id=" + id + ", timestamp=" + timestamp + ", longitude=" + longitude
                + ", latitude=" + latitude + ", speed=" + speed + ", bearing=" + bearing
                + ", accuracy=" + accuracy + ", provider='" + provider + '\'' + ", satellites="
                + satellites + ", maxDaysToPersist=" + maxDaysToPersist + '}';
    }

    /**
     * The same JSON as positionToJSON.
     */
    @Override
    public JSONObject toJSON() {
        return positionToJSON();
    }

    /**
     * bearing is exported under the name "heading", as in Event. A put failure is only printed,
     * and the partly filled object is still returned.
     */
    @Override
    public JSONObject positionToJSON() {
        JSONObject positionJson = new JSONObject();
        try {
            // id and timestamp are always present; provider is dropped from the object when null,
            // since JSONObject.put removes a key whose value is null.
            positionJson.put("id", this.getId());
            positionJson.put("timestamp", this.getTimestamp());
            positionJson.put("provider", this.getProvider());

            // Coordinates go in a nested "coords" object; accuracy is not exported at all.
            JSONObject coords = new JSONObject();
            // put throws JSONException for a NaN or infinite double, which skips the rest of
            // coords and leaves "coords" out of the returned object.
            coords.put("longitude", this.getLongitude());
            coords.put("latitude", this.getLatitude());
            coords.put("speed", this.getSpeed());
            coords.put("heading", this.getBearing());
            coords.put("satellites", this.getSatellites());

            positionJson.put("coords", coords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return positionJson;
    }

    @Override
    public String getJSONKey() {
        return "position";
    }
}
