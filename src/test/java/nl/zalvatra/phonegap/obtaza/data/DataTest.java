/*
 * Checks that the data classes survive an android.os.Parcel round trip, that PositionBlobList
 * keeps only its newest positions up to its cap, and that GPSCorrect.correctGpsDate moves only
 * dates inside the rolled-over window. Robolectric supplies a working Parcel on the JVM. The tests
 * share nothing but the roundTrip and position helpers.
 */
package nl.zalvatra.phonegap.obtaza.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;

/** Parcel round trips, the position history's cap and the GPS week rollover correction. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Writes the value and reads it back through the type's CREATOR; rewinding to position 0 first
     * is what lets the creator read from the start rather than past the written data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Sets every field to a value that is not a default, so a field dropped or swapped in the
     * parcel code shows up in toString or toJSON; only timestamp and latitude vary between calls.
     */
    private static Position position(int timestamp, double latitude) {
        Position position = new Position();
        position.setId(4);
        position.setTimestamp(timestamp);
        position.setLatitude(latitude);
        position.setLongitude(5.1);
        position.setSpeed(13.5);
        position.setBearing(90f);
        position.setAccuracy(3f);
        position.setProvider("gps");
        position.setSatellites(7);
        position.setMaxDaysToPersist(2);
        return position;
    }

    @Test
    public void configEventPositionAndEventListSurviveAParcel() throws Exception {
        Config config = new Config(7, 1000, 60000, 5, 100, 15, 120, 60, true, 3, false, true);
        assertEquals(config, roundTrip(config, Config.CREATOR));
        RoadLinkConfig roadLink = new RoadLinkConfig("rl.example:80", false, "7", "driver", "secret", "", "HW1", "android", "15", "2.14.5", 1, 11, 21);
        // The expected value goes through toJSON and the JSON constructor, so this also checks
        // that the parcel copy matches a config rebuilt from its JSON.
        assertEquals(new RoadLinkConfig(new JSONObject(roadLink.toJSON().toString())), roundTrip(roadLink, RoadLinkConfig.CREATOR));

        Event event = new Event(1700000000, Event.EVENT_TYPE_SMART_STATE_CHANGE, true, false, "[[1]]");
        event.setId(9);
        event.setLatitude(52.1);
        // A null provider checks that the parcel code copes with a null string.
        event.setProvider(null);
        assertEquals(event.toString(), roundTrip(event, Event.CREATOR).toString());

        Position position = position(1700000001, 52.2);
        Position copy = roundTrip(position, Position.CREATOR);
        assertEquals(position.toString(), copy.toString());
        // Compares the JSON output as well as toString, so the copy must agree in both renderings.
        assertEquals(position.toJSON().toString(), copy.toJSON().toString());

        ArrayList<BaseEvent> events = new ArrayList<>();
        events.add(position);
        events.add(event);
        // A mixed list must come back with each element as its own subclass and in order, which
        // the JSON keys "position" at index 0 and "stateChange" at index 1 confirm.
        EventList list = roundTrip(new EventList(events, true), EventList.CREATOR);
        assertEquals(new EventList(events, true).toString(), list.toString());
        assertEquals("stateChange", list.getEvents().get(1).getJSONKey());
        assertEquals("position", list.getEvents().get(0).getJSONKey());
    }

    @Test
    public void positionHistoryKeepsTheNewestUpToItsCap() throws Exception {
        // With a cap of 2, three adds leave only 52.2 and 52.3, oldest first; element 0 of each
        // blob array is the latitude.
        PositionBlobList history = new PositionBlobList(2);
        history.addPosition(position(1, 52.1));
        history.addPosition(position(2, 52.2));
        history.addPosition(position(3, 52.3));
        JSONArray blobs = history.toJson();
        assertEquals(2, blobs.length());
        assertEquals(52.2, blobs.getJSONArray(0).getDouble(0), 0);
        assertEquals(52.3, blobs.getJSONArray(1).getDouble(0), 0);

        // A cap of 0 keeps nothing at all.
        PositionBlobList none = new PositionBlobList(0);
        none.addPosition(position(1, 52.1));
        assertEquals(0, none.toJson().length());
    }

    /**
     * Truncates to int because correctGpsDate takes and returns int seconds.
     */
    private static int seconds(String instant) {
        return (int) Instant.parse(instant).getEpochSecond();
    }

    @Test
    public void gpsDatesInTheRolledOverWeeksMoveOn1024WeeksAndTheLeapSeconds() {
        // 1024 weeks is 7168 days, and 7168 × 86400 gives 619,315,200 seconds.
        int weeks1024 = 7168 * 86400;
        // 32 leap seconds then, 37 after the correction
        assertEquals(seconds("2000-06-15T12:00:00Z") + weeks1024 + 5, GPSCorrect.correctGpsDate(seconds("2000-06-15T12:00:00Z")));
        // January 2006 already has its leap second: 33
        assertEquals(seconds("2006-01-15T12:00:00Z") + weeks1024 + 4, GPSCorrect.correctGpsDate(seconds("2006-01-15T12:00:00Z")));
        // before week 1024 and from week 2048 on, dates stay
        assertEquals(seconds("1999-08-01T12:00:00Z"), GPSCorrect.correctGpsDate(seconds("1999-08-01T12:00:00Z")));
        assertEquals(seconds("2019-09-01T12:00:00Z"), GPSCorrect.correctGpsDate(seconds("2019-09-01T12:00:00Z")));
    }
}
