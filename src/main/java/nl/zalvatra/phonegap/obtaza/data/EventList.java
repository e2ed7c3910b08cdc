/*
 * Carries one batch of BaseEvent objects of any subtype together with a flag that tells whether it
 * is the final batch, and turns it into a Parcel or a JSON object. toJSON asks each event for its
 * type, its JSON key and its JSON body, and adds a position object only when the key is
 * "stateChange". The list and the flag are written to a Parcel in that order and read back the
 * same way.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventList implements Parcelable {
    /**
     * Held by reference as passed to the constructor or setter, with no copy; toJSON needs it
     * non-null and free of null entries.
     */
    private ArrayList<BaseEvent> events;

    private boolean isLastBatch;

    public EventList(ArrayList<BaseEvent> events, boolean isLastBatch) {
        this.events = events;
        this.isLastBatch = isLastBatch;
    }

    public ArrayList<BaseEvent> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<BaseEvent> events) {
        this.events = events;
    }

    public boolean isLastBatch() {
        return isLastBatch;
    }

    public void setLastBatch(boolean isLastBatch) {
        this.isLastBatch = isLastBatch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element through Parcel's generic value writer, so every element
        // must be a type a Parcel can hold, such as a Parcelable like Event.
        dest.writeList(this.events);
        dest.writeByte(this.isLastBatch ? (byte) 1 : (byte) 0);
    }

    protected EventList(Parcel in) {
        this.events = new ArrayList<BaseEvent>();
        // The class loader is used to find each element's class and its CREATOR while reading.
        in.readList(this.events, BaseEvent.class.getClassLoader());
        this.isLastBatch = in.readByte() != 0;
    }

    public static final Parcelable.Creator<EventList> CREATOR = new Parcelable.Creator<EventList>() {
        @Override
        public EventList createFromParcel(Parcel source) {
            return new EventList(source);
        }

        @Override
        public EventList[] newArray(int size) {
            return new EventList[size];
        }
    };

    @Override
    public String toString() {
        return "EventList{" + "events=" + events + ", isLastBatch=" + isLastBatch + '}';
    }

    /**
     * Produces {"events":[...], "isLastBatch":flag}. For an Event, an entry looks like
     * {"eventType":..., "stateChange":{...}, "position":{...}}.
     */
    public JSONObject toJSON() {
        JSONObject rootJson = new JSONObject();

        JSONArray events = new JSONArray();

        for (BaseEvent event : this.events) {
            try {
                JSONObject eventJson = new JSONObject();

                eventJson.put("eventType", event.getEventType());
                // The event's own key names this nested object, so subtypes with different keys
                // yield different shapes.
                eventJson.put(event.getJSONKey(), event.toJSON());

                // Only entries keyed "stateChange" get a position; entries with any other key have
                // none.
                if (event.getJSONKey().equals("stateChange")) {
                    eventJson.put("position", event.positionToJSON());
                }

                // Added only after every put has succeeded, so an event whose conversion throws
                // JSONException is left out entirely instead of being added half-built.
                events.put(eventJson);
            } catch (JSONException ignored) {
            }
        }

        try {
            rootJson.put("events", events);
            rootJson.put("isLastBatch", this.isLastBatch);
        } catch (JSONException ignored) {
        }

        return rootJson;
    }
}
