/*
 * Stores location fixes and other events in one SQLite table, telling them apart by event_type.
 * Rows go in through the insert methods, come back as Position and Event objects from the query
 * methods, and are removed by id, by time range, all at once, or by age. Every method opens the
 * database through the helper's getReadableDatabase or getWritableDatabase, and each read closes
 * its cursor before returning. insertPosition prunes rows past their keep limit after each insert,
 * while events are written with a limit of 0, which that pruning skips, so they stay until deleted
 * explicitly.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class EventsDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "EventsDatabaseHelper";


	public static final String DATABASE_NAME = "background_geolocation_events.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
	 * devices that already have the database file.
	 */
	public static final int DATABASE_VERSION = 2;
	private static final String EVENTS_TABLE = "event";

	public EventsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		// Timestamps are Unix seconds, which deleteOldEvents and getEvents rely on. Columns a row
		// type does not use stay NULL, such as the driving flags on position rows.
		String createEvent = "CREATE TABLE " + EVENTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "event_type TEXT, timestamp INTEGER, "
				+ "longitude TEXT, latitude TEXT, speed REAL, bearing REAL, accuracy REAL, provider TEXT, satellites REAL, "
				+ "dumb_driving INTEGER, smart_driving INTEGER, "
				+ "max_days_to_persist INTEGER, "
				+"position_history TEXT" +
				")";

		db.execSQL(createEvent);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Databases made at version 1 lack position_history, while new ones get it from onCreate.
		// The version check keeps the ALTER from running again on a later upgrade that starts at 2
		// or above.
		if (oldVersion < 2 && newVersion >= 2) {
			db.execSQL("ALTER TABLE " + EVENTS_TABLE + " " + " ADD position_history TEXT " + " DEFAULT ''");
		}
	}
	/**
	 * @return id of created position
	 */
	public long insertPosition(Position position){
		// SQLiteDatabase.insert returns -1 when the insert fails, and that value is passed on
		// unchanged.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("timestamp", position.getTimestamp());
		values.put("event_type", position.getEventType());
		values.put("longitude", position.getLongitude());
		values.put("latitude", position.getLatitude());
		values.put("speed", position.getSpeed());
		values.put("bearing", position.getBearing());
		values.put("accuracy", position.getAccuracy());
		values.put("provider", position.getProvider());
		values.put("satellites", position.getSatellites());
		// Only position rows carry a non-zero limit, so they are the only rows deleteOldEvents can
		// remove.
		values.put("max_days_to_persist", position.getMaxDaysToPersist());

		long id = db.insert(EVENTS_TABLE, null, values);

		// Pruning runs after every position insert, so the table is trimmed without a separate
		// schedule. It can also remove the row just inserted if that row's timestamp is already
		// older than its limit.
		deleteOldEvents();

		return id;
	}

	/**
	 * Writes an event without coordinates, so the position columns stay NULL.
	 */
	public long insertEvent(Event event){
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("timestamp", event.getTimestamp());
		values.put("event_type", event.getEventType());
		values.put("dumb_driving", event.isDumbDriving()?1:0);
		values.put("smart_driving", event.isSmartDriving()?1:0);
		// A limit of 0 exempts the row from deleteOldEvents.
		values.put("max_days_to_persist", 0);
		values.put("position_history", event.positionHistoryBlob);

		return db.insert(EVENTS_TABLE, null, values);
	}
	/**
	 * A null position falls back to the single-argument insert. Otherwise the row takes its
	 * timestamp and type from the event and only the fix values from the position. It sets no keep
	 * limit and does no pruning afterwards.
	 */
	public long insertEvent(Event event, Position position) {
		if(position == null) {
			return insertEvent(event);
		}

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("timestamp", event.getTimestamp());
		values.put("event_type", event.getEventType());

		values.put("dumb_driving", event.isDumbDriving()?1:0);
		values.put("smart_driving", event.isSmartDriving()?1:0);
		values.put("max_days_to_persist", 0);
		values.put("position_history",event.positionHistoryBlob);

		values.put("longitude", position.getLongitude());
		values.put("latitude", position.getLatitude());
		values.put("speed", position.getSpeed());
		values.put("bearing", position.getBearing());
		values.put("accuracy", position.getAccuracy());
		values.put("provider", position.getProvider());
		values.put("satellites", position.getSatellites());

		return db.insert(EVENTS_TABLE, null, values);
	}
	/**
	 * Returns up to limit position rows, oldest first, because they are sorted by timestamp
	 * ascending.
	 */
	public ArrayList<Position> getPositions(int limit){
		ArrayList<Position> collection = new ArrayList<>();

		SQLiteDatabase db = getReadableDatabase();

		String[] columns = null;
		String where = "event_type=?";
		String[] wargs = {BaseEvent.EVENT_TYPE_POSITION};
		String groupBy = null;
		String having = null;
		String orderBy = "timestamp ASC";

		// The limit goes in as text, since the last argument of query is the LIMIT clause.
		Cursor cur = db.query(EVENTS_TABLE, columns, where, wargs, groupBy, having, orderBy, String.valueOf(limit));

		while(cur.moveToNext()) {
			String event_type = cur.getString(cur.getColumnIndex(
					"event_type"));
			if(event_type.equals(BaseEvent.EVENT_TYPE_POSITION)){
				Position position = new Position();


				position.setId(cur.getLong(cur.getColumnIndex(
						"_id")));

				// Timestamps are stored in seconds, so they fit in an int.
				position.setTimestamp(cur.getInt(cur.getColumnIndex(
						"timestamp")));

				position.setLongitude(cur.getDouble(cur.getColumnIndex(
						"longitude")));

				position.setLatitude(cur.getDouble(
						cur.getColumnIndex("latitude")));

				position.setSpeed(cur.getDouble(cur.getColumnIndex(
						"speed")));

				position.setBearing(cur.getFloat(cur.getColumnIndex(
						"bearing")));

				position.setAccuracy(cur.getFloat(cur.getColumnIndex(
						"accuracy")));

				position.setProvider(
						cur.getString(cur.getColumnIndex("provider")));

				position.setSatellites(cur.getInt(
						cur.getColumnIndex("satellites")));

				collection.add(position);
			}

		}

		cur.close();

		return collection;
	}

	/**
	 * Sorting by timestamp descending with a limit of 1 picks the newest position. The method
	 * returns null when there are no position rows.
	 */
	public Position getRecentPosition() {
		SQLiteDatabase db = getReadableDatabase();

		String[] columns = null;
		String where = "event_type=?";
		String[] wargs = {BaseEvent.EVENT_TYPE_POSITION};
		String groupBy = null;
		String having = null;
		String orderBy = "timestamp DESC";

		Cursor cur = db.query(EVENTS_TABLE, columns, where, wargs, groupBy,
				having, orderBy, String.valueOf(1));

		if(!cur.moveToNext()){
			cur.close();
			return null;
		} else {
			Position position = new Position();

			position.setId(cur.getLong(cur.getColumnIndex(
					"_id")));

			position.setTimestamp(cur.getInt(
					cur.getColumnIndex("timestamp")));

			position.setLongitude(cur.getDouble(
					cur.getColumnIndex("longitude")));

			position.setLatitude(cur.getDouble(
					cur.getColumnIndex("latitude")));

			position.setSpeed(cur.getDouble(
					cur.getColumnIndex("speed")));

			position.setBearing(cur.getFloat(cur.getColumnIndex(
					"bearing")));

			position.setAccuracy(cur.getFloat(cur.getColumnIndex(
					"accuracy")));

			position.setProvider(
					cur.getString(cur.getColumnIndex("provider")));

			position.setSatellites(cur.getInt(cur.getColumnIndex(
					"satellites")));

			cur.close();

			return position;
		}
	}
	/**
	 * With justDrivingEvents false the filter keeps only positions; with true it keeps every other
	 * type. The loop then builds a Position or an Event for each row. Only rows strictly newer
	 * than thanEpoch come back, oldest first, at most countLimit of them.
	 */
	public EventList getEvents(boolean justDrivingEvents, long thanEpoch,
							   int countLimit) throws Exception {

		ArrayList<BaseEvent> collection = new ArrayList<>();

		SQLiteDatabase db = getReadableDatabase();

		String[] columns = null;

		// justDrivingEvents selects everything that is not a position
		String where = "event_type" + (justDrivingEvents?"!":"") + "=?"
				+  " AND " + "timestamp" + ">?";
		// thanEpoch is in milliseconds while rows hold seconds. For example, 1600000000500 becomes
		// "1600000000", which matches timestamps from 1600000001 up.
		String[] wargs = {BaseEvent.EVENT_TYPE_POSITION,
				(thanEpoch/1000) + ""};
		String groupBy = null;
		String having = null;
		String orderBy = "timestamp ASC";

		// This count uses the same filter as the limited query below, so the result can tell the
		// caller whether more matching rows remain.
		long totalCount = DatabaseUtils.queryNumEntries(db, EVENTS_TABLE, where, wargs);

		Cursor cursor = db.query(EVENTS_TABLE, columns, where, wargs, groupBy,
				having, orderBy, String.valueOf(countLimit));

		while(cursor.moveToNext()){
			String event_type = cursor.getString(cursor.getColumnIndex(
					"event_type"));

			if(event_type.equals(BaseEvent.EVENT_TYPE_POSITION)){

				Position position = new Position();

				position.setId(cursor.getLong(cursor.getColumnIndex(
						"_id")));

				position.setTimestamp(cursor.getInt(
						cursor.getColumnIndex("timestamp")));

				position.setLongitude(cursor.getDouble(
						cursor.getColumnIndex("longitude")));

				position.setLatitude(cursor.getDouble(
						cursor.getColumnIndex("latitude")));

				position.setSpeed(cursor.getDouble(
						cursor.getColumnIndex("speed")));

				position.setBearing(cursor.getFloat(
						cursor.getColumnIndex("bearing")));

				position.setAccuracy(cursor.getFloat(
						cursor.getColumnIndex("accuracy")));

				position.setProvider(
						cursor.getString(cursor.getColumnIndex("provider")));

				position.setSatellites(cursor.getInt(
						cursor.getColumnIndex("satellites")));

				collection.add(position);

			} else {
				Event event = new Event();

				event.setId(cursor.getLong(cursor.getColumnIndex(
						"_id")));

				event.setEventType(event_type);

				event.setTimestamp(cursor.getInt(
						cursor.getColumnIndex("timestamp")));

				event.setDumbDriving(cursor.getInt(cursor.getColumnIndex(
						"dumb_driving")) == 1);

				event.setSmartDriving(cursor.getInt(cursor.getColumnIndex(
						"smart_driving")) == 1);

				event.setPositionHistoryBlob(cursor.getString(
						cursor.getColumnIndex("position_history"))
				);


				event.setLongitude(cursor.getDouble(
						cursor.getColumnIndex("longitude")));

				event.setLatitude(cursor.getDouble(
						cursor.getColumnIndex("latitude")));

				event.setSpeed(cursor.getDouble(
						cursor.getColumnIndex("speed")));

				event.setBearing(cursor.getFloat(
						cursor.getColumnIndex("bearing")));

				event.setAccuracy(cursor.getFloat(
						cursor.getColumnIndex("accuracy")));

				event.setProvider(cursor.getString(
						cursor.getColumnIndex("provider")));

				event.setSatellites(cursor.getInt(
						cursor.getColumnIndex("satellites")));

				collection.add(event);
			}

		}

		// totalCount counts the rows that match, so the flag is true when this page holds them all.
		boolean allEntriesFetched = totalCount <= cursor.getCount();

		cursor.close();

		return new EventList(collection, allEntriesFetched);
	}


	/**
	 * Fetches pages of 25 rows.
	 */
	public EventList getEvents(boolean justDrivingEvents, long thanEpoch) throws Exception {
		return this.getEvents(justDrivingEvents, thanEpoch, 25);
	}

	/**
	 * Deletes by the object's id alone, so the row with that id is removed whatever its type.
	 */
	public void deleteEvent(BaseEvent event){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(EVENTS_TABLE, "_id=?", new String[]
				{String.valueOf(event.getId())});
	}

	/**
	 * Builds one placeholder per id. For example, ids {4, 9, 12} give "_id IN (?,?,?)" with the
	 * ids passed as string arguments.
	 */
	public boolean deleteEvents(int[] ids){
		SQLiteDatabase db = getWritableDatabase();
		String sqlArgs = "";
		ArrayList<String> idStrings = new ArrayList<>();
		for(int i=0; i<ids.length; i++){
			if(i!=0) sqlArgs += ',';
			sqlArgs += '?';
			idStrings.add(String.valueOf(ids[i]));
		}

		String where = "_id IN (" + sqlArgs + ")";

		String[] whereArgs = idStrings.toArray(new
				String[idStrings.size()]);

		// Counting the matching rows first lets the return value show whether every matched row
		// was deleted. Ids with no row are not counted, so they do not make the result false.
		long count = DatabaseUtils.queryNumEntries(db, EVENTS_TABLE, where,
				whereArgs);

		int deleted = db.delete(EVENTS_TABLE, where, whereArgs);

		return deleted == count;
	}

	/**
	 * Returns true when the number of deleted rows equals the row count taken just before the
	 * delete.
	 */
	public boolean deleteAllEvents(){
		SQLiteDatabase db = getWritableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, EVENTS_TABLE);
		int deleted = db.delete(EVENTS_TABLE, null, null);

		return deleted == count;
	}
	/**
	 * Removes position rows whose timestamp lies between from and till, both ends included, and
	 * returns the number removed. The bounds are in seconds.
	 */
	public int deletePositionsFromTill(int from, int till){
		SQLiteDatabase db = getWritableDatabase();
		String where = "event_type=?" +
				" AND " + "timestamp" + ">=" + from +
				" AND " + "timestamp" + "<=" + till;
		String[] wargs = {BaseEvent.EVENT_TYPE_POSITION};
		return db.delete(EVENTS_TABLE, where, wargs);
	}
	public void deleteOldEvents(){
		SQLiteDatabase db = getWritableDatabase();

		// Rows with a limit of 0 are kept. For the others, julianday() gives the current time in
		// days and the row's Unix-seconds timestamp is converted the same way. For example, a row
		// with a limit of 7 whose timestamp is 8 days old gives a difference of about 8 and is
		// deleted.
		String oldEventsWhere = "max_days_to_persist" + " != 0 AND julianday() - julianday(datetime(" +        "timestamp" +", 'unixepoch')) > " + "max_days_to_persist";

		db.delete(EVENTS_TABLE, oldEventsWhere, null);
	}
	/**
	 * COUNT yields one row, so the loop returns on its first pass. -1 only comes back if the
	 * cursor has no row at all.
	 */
	public int getPositionEventCount() {
		SQLiteDatabase db = getWritableDatabase();

		String[] columns = {"COUNT(event_type)"};
		String where = "event_type=?";
		String[] wargs = {BaseEvent.EVENT_TYPE_POSITION};

		Cursor cur = db.query(EVENTS_TABLE, columns, where, wargs, null,
				null, null, null );

		while (cur.moveToNext()) {
			int count = cur.getInt(0);
			cur.close();
			return count;
		}
		cur.close();
		return -1;
	}
}
