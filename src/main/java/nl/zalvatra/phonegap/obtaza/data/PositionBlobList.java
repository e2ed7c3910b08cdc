package nl.zalvatra.phonegap.obtaza.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds at most maxCount position blob objects.
 * If more are added the oldest ones are dropped.
 * E.g.
 * <code>
 * PositionBlobList list = new PositionBlobList(2);
 * list.addPosition(position1);
 * list.addPosition(position2);
 * list.addPosition(position3);
 * </code>
 * position1 is dropped
 * position2 and position3 are stored
 */
public class PositionBlobList {

    private int maxCount = 0;
    private ArrayList<JSONArray> positionBlobs;

    public PositionBlobList(int maxCount) {
        this.maxCount = maxCount;
        positionBlobs = new ArrayList<>(maxCount);
    }

    /**
     * Adds the position's blob to the list unless maxCount is 0.
     */
    public void addPosition(Position pos) {
        // With maxCount 0 nothing is ever stored, and toJson returns an empty array.
        if (maxCount == 0) return;

        if (positionBlobs.size() >= maxCount) {
            // Eviction happens before conversion, so a failed conversion still drops the oldest
            // entry.
            positionBlobs.remove(0); // remove oldest
        }

        try {
            JSONArray blob = toJsonArrayOfValues(pos);
            positionBlobs.add(blob);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (JSONArray positionBlob : positionBlobs) {
            json.put(positionBlob);
        }
        return json;
    }

    /**
     * Values are positional: latitude, longitude, speed, time text, provider, bearing, satellites,
     * accuracy. Any reader of the blob must use this same order.
     */
    private JSONArray toJsonArrayOfValues(Position pos) throws JSONException {
        JSONArray blob = new JSONArray();
        blob.put(pos.getLatitude());
        blob.put(pos.getLongitude());
        blob.put(pos.getSpeed());
        // Uses the device's default time zone and locale, then appends the raw seconds in
        // parentheses.
        blob.put(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ"
        ).format(new Date(
                pos.getTimestamp() * 1000L )) + " (" + pos.getTimestamp()+ ')');
        blob.put(pos.getProvider());
        blob.put(pos.getBearing());
        blob.put(pos.getSatellites());
        blob.put(pos.getAccuracy());

        return blob;
    }
}
