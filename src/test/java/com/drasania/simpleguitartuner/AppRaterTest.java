/*
 * Drives AppRater under Robolectric by writing its preferences directly, then checks whether each
 * launch shows the dialog. The keys used here must match AppRater's private names, because the
 * tests skip the class to set up a launch history.
 */
package com.drasania.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity activity;

    @Before
    public void host() {
        // MainAbout serves only as an AppCompat host for the support AlertDialog.
        activity = Robolectric.buildActivity(MainAbout.class).setup().get();
    }

    /**
     * The stored count is one below what app_launched sees, since it adds 1; the first-launch time
     * is set daysAgo whole days back.
     */
    private void launchedBefore(long launches, long daysAgo) {
        activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /** Launches once; the rate dialog if that launch showed one, else null. */
    private AlertDialog launch() {
        // Clearing the shadow's record first means any dialog found afterwards came from this
        // launch.
        ShadowDialog.reset();
        AppRater.app_launched(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets the work posted by the click, such as the dismissal, finish
        // before the next launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksOnlyAfterEnoughLaunchesAndDays() {
        // The first launch stores count 1 and the current time, which the next line checks to
        // within 5 s.
        assertNull(launch());
        assertEquals(System.currentTimeMillis(), activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("date_firstlaunch", 0), 5000);
        // 5 stored + 1 = 6 launches over 4 days is too few; 13 launches over 2 days is too recent;
        // exactly 7 launches at exactly 3 days is the inclusive boundary and asks.
        launchedBefore(AppRater.LAUNCHES_UNTIL_PROMPT - 2, AppRater.DAYS_UNTIL_PROMPT + 1);
        assertNull(launch());
        launchedBefore(AppRater.LAUNCHES_UNTIL_PROMPT + 5, AppRater.DAYS_UNTIL_PROMPT - 1);
        assertNull(launch());
        launchedBefore(AppRater.LAUNCHES_UNTIL_PROMPT - 1, AppRater.DAYS_UNTIL_PROMPT);
        assertTrue(launch() != null);
    }

    @Test
    public void laterAsksAgainAndNoThanksStopsAsking() {
        // 8 launches over 4 days asks; Later leaves the flag unset, so launch 9 asks again, and No
        // thanks stops the asking without starting the store activity.
        launchedBefore(AppRater.LAUNCHES_UNTIL_PROMPT, AppRater.DAYS_UNTIL_PROMPT + 1);
        click(launch(), DialogInterface.BUTTON_NEUTRAL);
        click(launch(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(launch());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
