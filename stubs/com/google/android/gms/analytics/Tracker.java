// Stand-in for Google Analytics' Tracker: the analytics service is not rebuilt here; it sends
// nothing.
package com.google.android.gms.analytics;

/**
 * Has no send method, unlike the real Tracker.
 */
public class Tracker {
}
