/*
 * Defines the SQLite schema for one table named "event": the table name, its CREATE TABLE
 * statement, and in EventEntry the column names, which match Event's fields by name.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.provider.BaseColumns;

public final class EventContract {

    public static final String TABLE_NAME = "event";

    /**
     * Built from the EventEntry constants, so changing a constant's value changes the schema too.
     * The primary key is BaseColumns' _ID, and AUTOINCREMENT keeps SQLite from reusing ids of
     * deleted rows. Longitude and latitude are declared TEXT and satellites REAL, which differ
     * from Event's double and int field types.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            EventEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            EventEntry.COLUMN_NAME_EVENT_TYPE + " TEXT, " +
            EventEntry.COLUMN_NAME_TIMESTAMP + " INTEGER, " +
            EventEntry.COLUMN_NAME_LONGITUDE + " TEXT, " +
            EventEntry.COLUMN_NAME_LATITUDE + " TEXT, " +
            EventEntry.COLUMN_NAME_SPEED + " REAL, " +
            EventEntry.COLUMN_NAME_BEARING + " REAL, " +
            EventEntry.COLUMN_NAME_ACCURACY + " REAL, " +
            EventEntry.COLUMN_NAME_PROVIDER + " TEXT, " +
            EventEntry.COLUMN_NAME_SATELLITES + " REAL, " +
            EventEntry.COLUMN_NAME_DUMB_DRIVING + " INTEGER, " +
            EventEntry.COLUMN_NAME_SMART_DRIVING + " INTEGER, " +
            EventEntry.COLUMN_NAME_MAX_DAYS_TO_PERSIST + " INTEGER, " +
            EventEntry.COLUMN_NAME_POSITION_HISTORY + " TEXT)";

    public EventContract() {}

    /**
     * Holds only column-name constants; BaseColumns supplies the _ID name used as the primary key.
     */
    public static abstract class EventEntry implements BaseColumns {
        public static final String COLUMN_NAME_EVENT_TYPE = "event_type";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_DUMB_DRIVING = "dumb_driving";
        public static final String COLUMN_NAME_SMART_DRIVING = "smart_driving";
        public static final String COLUMN_NAME_MAX_DAYS_TO_PERSIST = "max_days_to_persist";
        public static final String COLUMN_NAME_BEARING = "bearing";
        public static final String COLUMN_NAME_ACCURACY = "accuracy";
        public static final String COLUMN_NAME_PROVIDER = "provider";
        public static final String COLUMN_NAME_SATELLITES = "satellites";
        public static final String COLUMN_NAME_POSITION_HISTORY = "position_history";
    }
}
