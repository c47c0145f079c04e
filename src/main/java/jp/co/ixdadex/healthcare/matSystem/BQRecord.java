/*
 * Collects named field values for one row in a LinkedHashMap that keeps insertion order. Every
 * read and write locks the map, so fields can be added from several threads, and getFields returns
 * an unmodifiable snapshot that later changes do not affect.
 */
package jp.co.ixdadex.healthcare.matSystem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One row of an error / tracking record: named fields in insertion order. A value is a String,
 * a number, a boolean, a nested BQRecord, or an array of BQRecords or Strings.
 */
public class BQRecord {

    private final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();

    /**
     * Sets a field; a later value under the same name replaces the earlier one.
     */
    public void putField(Object value, String name) {
        // A null name is ignored without notice; a null value is stored.
        if (name == null) {
            return;
        }
        synchronized (fields) {
            fields.put(name, value);
        }
    }

    /** Sets a UTC timestamp field, "yyyy-MM-dd HH:mm:ss.SSS UTC". */
    public void putFieldTimestamp(Calendar time, String name) {
        // A new formatter is made per call because SimpleDateFormat must not be shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        putField(format.format(time.getTime()), name);
    }

    /** Sets a local date-time field, "yyyy-MM-dd'T'HH:mm:ss.SSS" in the calendar's zone. */
    public void putFieldDateTime(Calendar time, String name) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        // The calendar's own zone is used, so the text shows that zone's wall-clock time and
        // carries no offset.
        format.setTimeZone(time.getTimeZone());
        putField(format.format(time.getTime()), name);
    }

    /**
     * Adds every field of another record to this one.
     */
    public void add(BQRecord other) {
        // Self-adding is skipped. The other record is copied under its own lock before this lock
        // is taken, so the two locks are never held at once.
        if (other == null || other == this) {
            return;
        }
        Map<String, Object> copy = other.getFields();
        synchronized (fields) {
            fields.putAll(copy);
        }
    }

    /** A snapshot of the fields, in insertion order. */
    public Map<String, Object> getFields() {
        synchronized (fields) {
            // The copy is made under the lock, so a concurrent putField cannot change it halfway.
            return Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }
    }
}
