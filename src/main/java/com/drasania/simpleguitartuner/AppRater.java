/*
 * Counts launches in a private preferences file and records the time of the first one; once a
 * launch meets both thresholds, the three-button dialog appears. Rate and No thanks each set a
 * flag that makes every later app_launched return before it touches the counters. Later has no
 * listener and only dismisses the dialog, so the next launch, with a higher count, asks again.
 */
package com.drasania.simpleguitartuner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks for a rating once the app has been launched often enough over enough days. Rate and
 * No thanks end the asking; Later leaves it for a later launch.
 */
public class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DATE_FIRST_LAUNCH = "date_firstlaunch";

    public static final int DAYS_UNTIL_PROMPT = 3;
    public static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // The count is written before the check, so the launch that shows the dialog is included:
        // a stored 6 becomes 7 and meets the threshold.
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);

        long dateFirstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
        // Zero marks a first launch that was never recorded; the current time is stored once and
        // kept from then on.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong(KEY_DATE_FIRST_LAUNCH, dateFirstLaunch);
        }
        // commit writes synchronously, so the updated count is stored even if the dialog below is
        // shown.
        editor.commit();

        // Both limits are inclusive; 3 days is 3 × 86,400,000 = 259,200,000 ms, and 24L keeps the
        // product in long arithmetic.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is committed before the store intent starts, so opening the
                        // store cannot lead to a second prompt.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
