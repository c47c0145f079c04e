/*
 * Converts the per-user record Bundles of one transfer into entries of a vital-data map that the
 * caller passes in. add uses the profile to pick a list key, a date key and a key prefix, then
 * appends one map per user index. Within each map, itemName names every measured value and date
 * rewrites the start date. Repeated calls for the same profile append to the same list, so one map
 * can gather records from several calls.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.LibraryManager;

import android.os.Bundle;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.OGSCDeviceCreator;

/**
 * Turns the records a session reports (a Bundle keyed by user index, each with "sequenceNo",
 * "startDate", "endDate" and one Bundle per item code holding "measurement" and "exponent") into
 * the manager's vital-data map: a list per kind of data, each record a map of named values.
 */
final class VitalDataConverter {
    static final String BLOOD_PRESSURE_LIST = "IXDADEXVitalDataBloodPressureKey";
    static final String WEIGHT_LIST = "IXDADEXVitalDataWeightKey";
    static final String PULSE_OXIMETER_LIST = "IXDADEXVitalDataPulseOximeterKey";
    static final String RECORD_LIST = "IXDADEXVitalDataRecordKey";

    private VitalDataConverter() {
    }

    /**
     * Appends to vitalData and never replaces: the profile's list is created on first use and
     * reused after, and every user Bundle in record adds one entry. A user key must be a decimal
     * number, or Integer.parseInt throws NumberFormatException and the entries already added stay
     * in the list.
     */
    static void add(HashMap<String, Object> vitalData, int profile, Bundle record) {
        String list;
        String dateKey;
        String prefix;
        switch (profile) {
            case OGSCDeviceCreator.PROFILE_BLP:
                list = BLOOD_PRESSURE_LIST;
                dateKey = "IXDADEXVitalDataMeasurementDateKey";
                prefix = "IXDADEXVitalData";
                break;
            // Weight records use their own prefix and a start-date key, so a weight entry's keys
            // read e.g. IXDADEXWeightDataUserIdKey instead of IXDADEXVitalDataUserIdKey.
            case OGSCDeviceCreator.PROFILE_WLP:
                list = WEIGHT_LIST;
                dateKey = "IXDADEXWeightDataStartDateKey";
                prefix = "IXDADEXWeightData";
                break;
            case OGSCDeviceCreator.PROFILE_PLXP:
                list = PULSE_OXIMETER_LIST;
                dateKey = "IXDADEXVitalDataMeasurementDateKey";
                prefix = "IXDADEXVitalData";
                break;
            // Any other profile still yields entries, under RECORD_LIST with the vital-data keys.
            default:
                list = RECORD_LIST;
                dateKey = "IXDADEXVitalDataMeasurementDateKey";
                prefix = "IXDADEXVitalData";
                break;
        }
        // The value under a list key is taken to be a list this method stored; anything else put
        // there makes the cast fail with ClassCastException.
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> entries = (ArrayList<HashMap<String, Object>>) vitalData.get(list);
        if (entries == null) {
            entries = new ArrayList<>();
            vitalData.put(list, entries);
        }
        for (String user : record.keySet()) {
            Bundle values = record.getBundle(user);
            // A key whose value is not a Bundle reads as null and is skipped, so only user entries
            // count.
            if (values == null) continue;
            HashMap<String, Object> entry = new HashMap<>();
            entry.put(prefix + "UserIdKey", Integer.parseInt(user));
            entry.put(prefix + "SequenceKey", values.getInt("sequenceNo"));
            // A missing startDate becomes an empty string (see date), so the date key is always
            // present.
            entry.put(dateKey, date(values.getString("startDate")));
            // Every value in the user Bundle that is itself a Bundle is treated as an item;
            // sequenceNo and startDate are not Bundles, so the null check below skips them.
            for (String code : values.keySet()) {
                Bundle item = values.getBundle(code);
                if (item == null) continue;
                // BigDecimal.valueOf(unscaled, scale) is unscaled × 10^-scale, so the scale is the
                // negated exponent: measurement 1234 with exponent -1 gives scale 1 and 123.4,
                // while exponent 2 gives scale -2, i.e. 123400. A missing measurement or exponent
                // reads as 0.
                BigDecimal value = BigDecimal.valueOf(item.getLong("measurement"), -item.getInt("exponent"));
                // Two codes with one name (e.g. 0006 and 000d) write the same key, and the one
                // iterated later wins.
                entry.put(prefix + itemName(code) + "Key", value);
            }
            entries.add(entry);
        }
    }

    /** The names of the session's item codes; other codes keep their number. */
    private static String itemName(String code) {
        switch (code) {
            case "0001": return "Systolic";
            case "0002": return "Diastolic";
            case "0003": return "Pulse";
            case "0010": return "MeanArterialPressure";
            case "0006": case "000d": return "IrregularHeartBeat";
            case "0007": case "000e": return "MovementDetect";
            case "0008": case "000f": return "CuffWrapDetect";
            case "0011": return "PulseRangeDetect";
            case "0012": return "MeasurementPositionDetect";
            case "0201": return "Weight";
            // An unknown code such as 0202 gives the key part Item0202.
            default: return "Item" + code;
        }
    }

    /** "yyyyMMddHHmmss" as "yyyy-MM-dd HH:mm:ss"; anything else is kept as given. */
    private static String date(String date) {
        if (date == null) return "";
        try {
            // New formatters are made on each call because SimpleDateFormat keeps state; Locale.US
            // keeps the digits ASCII. parse reads the leading text it can match and ignores the
            // rest, and lenient parsing rolls out-of-range fields over instead of failing, e.g.
            // month 13 becomes January of the next year.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(date));
        } catch (ParseException e) {
            // Only ParseException is caught, so text that cannot be read from its start is
            // returned unchanged.
            return date;
        }
    }
}
