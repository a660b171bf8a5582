// Stand-in for Crashlytics: the crash-reporting service is not rebuilt here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has no members, unlike the real Crashlytics, which offers log and logException.
 */
public class Crashlytics extends Kit {
}
