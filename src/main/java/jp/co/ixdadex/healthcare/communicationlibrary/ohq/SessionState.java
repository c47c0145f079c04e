package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.os.Bundle;

/**
 * The Class SessionState.
 */
class SessionState {
    
    /** unique identification information for this class */
    static final String TAG = "d";
    
    /** The module id. */
    String moduleId = "007_002_00003";

    /** The pending bundle. */
    Bundle pendingBundle = null;

    /** The sent bundle. */
    Bundle sentBundle = null;

    /** The counters. */
    Counters counters = new Counters();

    /** The timings. */
    Timings timings = new Timings();

    /** The last time. */
    long lastTime = 0;

    /**
     * Gets the unique identification information for this class.
     *
     * @return the tag
     */
    static String getTag() {
        return TAG;
    }

    /**
     * The Class Counters.
     */
    static final class Counters {

        /** The success count. */
        int successCount = 0;

        /** The failure count. */
        int failureCount = 0;
    }

    /**
     * The Class Timings.
     */
    static final class Timings {

        /** The start time. */
        long startTime = 0;

        /** The stop time. */
        long endTime = 0;

        /** The sum time. */
        long sumTime = 0;

        /** The max time. */
        long maxTime = 0;

        /** The interval. */
        long intervalMs = 20;
    }
}
