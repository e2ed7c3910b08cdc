/*
 * Turns a Position plus operator and ride ids into a "Pos" message, converting the timestamp to an
 * ISO-style string with a zone offset and the speed to another unit.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkProtocol;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.zalvatra.phonegap.obtaza.data.Position;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePosition extends RequestBase {
    public static String type = "Pos";

    public String Mom;
    public Double Lat;
    public Double Lon;
    public Double Spd;
    public float Dir;
    public Integer OpId;
    public Integer RideId;

    public StorePosition(Position position, int operatorId, int rideId) {
        super.RequestBase();

        // Date takes milliseconds, so the timestamp is scaled by the long 1000L, which treats it
        // as seconds.
        Date momObj = new Date(position.getTimestamp() * 1000L);
        // ZZZZZ writes the offset with a colon, taken from the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        this.Mom = sdf.format(momObj); /* "2014-02-14T14:31:38+01:00", */
        this.Lat = position.getLatitude();
        this.Lon = position.getLongitude();
        // The 3.6 factor turns metres per second into kilometres per hour, so 10.0 becomes 36.0.
        this.Spd = position.getSpeed() * 3.6;
        this.Dir = position.getBearing();
        this.OpId = operatorId;
        this.RideId = rideId;
    }

    public JSONObject toJSON() {
        JSONObject JSON = new JSONObject();
        try {
            JSON.put("Id", this.Id);
            JSON.put("type", StorePosition.type);
            JSON.put("Mom", this.Mom);
            JSON.put("Lat", this.Lat);
            JSON.put("Lon", this.Lon);
            JSON.put("Spd", this.Spd);
            JSON.put("Dir", this.Dir);
            JSON.put("OpId", this.OpId);
            JSON.put("RideId", this.RideId);
            // Ignition is always sent as 1.
            JSON.put("Ignition", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON;
    }
}
