/*
 * Exercises EventsDatabaseHelper on the Robolectric application's database. The tests cover
 * getEvents paging by a from value and page size, the split between positions and driving events
 * by its boolean flag, pruning by maxDaysToPersist when a position is inserted, and the bounds of
 * deletePositionsFromTill.
 */
package nl.zalvatra.phonegap.obtaza.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The store's paging, split and deletion bounds. */
@RunWith(RobolectricTestRunner.class)
public class EventsDatabaseHelperTest {
    private final EventsDatabaseHelper store = new EventsDatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Stores a minimal Position with only timestamp, provider and maxDaysToPersist set, and
     * returns the row id from insertPosition.
     */
    private long position(int timestamp, int maxDaysToPersist) {
        Position position = new Position();
        position.setTimestamp(timestamp);
        position.setProvider("gps");
        position.setMaxDaysToPersist(maxDaysToPersist);
        return store.insertPosition(position);
    }

    /**
     * Anything that is not a Position is cast to Event, so any other BaseEvent subclass would
     * throw ClassCastException here.
     */
    private List<Integer> timestamps(EventList list) {
        List<Integer> timestamps = new ArrayList<>();
        for (BaseEvent event : list.getEvents()) {
            timestamps.add(event instanceof Position ? ((Position) event).getTimestamp() : ((Event) event).getTimestamp());
        }
        return timestamps;
    }

    @Test
    public void justDrivingEventsSplitsTheRowsAndIsLastBatchTellsTheLastPage() throws Exception {
        for (int t = 100; t <= 400; t += 100) {
            position(t, 0);
        }
        store.insertEvent(new Event(250, Event.EVENT_TYPE_DUMB_STATE_CHANGE, true, false, "[]"));

        // The false flag leaves out the Event at 250. From 100_999 skips the row at 100, and the
        // page size of 2 stops after 300.
        EventList positions = store.getEvents(false, 100_999, 2);
        assertEquals(List.of(200, 300), timestamps(positions));
        // Not the last batch, because the row at 400 is still beyond this page.
        assertFalse(positions.isLastBatch());
        // From 300_000 leaves out 300, so the row that ended the first page is not returned again.
        EventList rest = store.getEvents(false, 300_000, 2);
        assertEquals(List.of(400), timestamps(rest));
        assertTrue(rest.isLastBatch());

        // The two-argument form with true returns only the state change, as an Event.
        EventList driving = store.getEvents(true, 0);
        assertEquals(List.of(250), timestamps(driving));
        assertTrue(driving.getEvents().get(0) instanceof Event);
        assertTrue(driving.isLastBatch());
    }

    @Test
    public void oldPositionsArePrunedAfterTheirDaysAndEventsKept() {
        // Epoch seconds, the unit in which these timestamps are stored.
        int now = (int) (System.currentTimeMillis() / 1000);
        int day = 24 * 60 * 60;
        position(now - 8 * day, 7);
        store.insertEvent(new Event(now - 30 * day, Event.EVENT_TYPE_SMART_STATE_CHANGE, true, true, "[]"));
        position(now - 6 * day, 7);              // inserting prunes the older position
        // One position left, and it is the 6-day-old one, so the 8-day-old row went past its 7
        // days.
        assertEquals(1, store.getPositionEventCount());
        assertEquals(now - 6 * day, store.getRecentPosition().getTimestamp());
        assertTrue(store.deleteAllEvents());
        assertEquals(0, store.getPositionEventCount());
    }

    @Test
    public void deletePositionsFromTillTakesBothBoundsAndOnlyPositions() throws Exception {
        for (int t = 10; t <= 50; t += 10) {
            position(t, 0);
        }
        store.insertEvent(new Event(30, Event.EVENT_TYPE_DUMB_STATE_CHANGE, true, false, "[]"));
        // Both bounds are inclusive: 20, 30 and 40 go, three rows, while the Event at 30 stays.
        assertEquals(3, store.deletePositionsFromTill(20, 40));
        assertEquals(List.of(10, 50), timestamps(store.getEvents(false, 0)));
        assertEquals(List.of(30), timestamps(store.getEvents(true, 0)));
    }
}
