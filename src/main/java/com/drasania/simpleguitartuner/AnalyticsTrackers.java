/*
 * Keeps one process-wide instance that hands out analytics trackers, building each one on first
 * request and caching it per Target. initialize must run before getInstance, which otherwise
 * throws. All three entry points are synchronized, so concurrent first calls still produce one
 * instance and one tracker per target.
 */
package com.drasania.simpleguitartuner;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one analytics Tracker a target, made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    /**
     * The application context is kept rather than the one passed in, so the long-lived singleton
     * never holds on to an activity.
     */
    private final Context mContext;
    private final Map<Target, Tracker> mTrackers = new EnumMap<>(Target.class);

    private AnalyticsTrackers(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call sets the instance up; every activity start calls it again.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(context);
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        Tracker tracker = mTrackers.get(target);
        if (tracker == null) {
            // Every target's tracker is built from the same ga_tracking_id string; the map only
            // makes sure each target gets back the same Tracker on every call.
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(mContext.getString(R.string.ga_tracking_id));
            mTrackers.put(target, tracker);
        }
        return tracker;
    }
}
