/*
 * Runs MainActivity under Robolectric with microphone permission granted by default and a
 * Microphone object supplying the recorded samples. Most tests start the activity, wait for one
 * buffer, then call the activity's mListener directly with the recorder, so the reading is
 * processed on the test thread and the views can be checked at once. Static display settings on
 * MainActivity are changed in place. stopRecording tears the activity down after each test and
 * requires the recording thread to have ended.
 */
package com.drasania.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Microphone microphone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private MainActivity start(Function<AudioRecord, short[]> signal) {
        // The Microphone is created first, so its signal is in place before setup() runs the
        // activity through onResume, where recording starts.
        microphone = new Microphone(signal);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    private MainActivity startSilent() {
        // Every read returns an empty buffer; tests that use it expect awaitBuffer to return false
        // and the tuner to show nothing.
        return start(record -> new short[0]);
    }

    @After
    public void stopRecording() throws InterruptedException {
        // Tests that tear down early, such as tunesATone, set controller to null, so the call that
        // follows the test does nothing.
        if (controller == null) return;
        controller.pause().stop().destroy();
        controller = null;
        microphone.close();
        // The thread is found by name and given up to 5 s to end; if it is still alive, pausing
        // left recording running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AudioRecorder Thread")) {
                thread.join(5000);
                assertFalse("the recording thread outlives pause", thread.isAlive());
            }
        }
    }

    private void hear() throws InterruptedException {
        // Waits until the recorder has been read, then runs the listener synchronously, so the
        // assertions that follow see the processed buffer.
        assertTrue(microphone.awaitBuffer());
        activity.mListener.onPeriodicNotification(microphone.record);
    }

    private String tunerText() {
        ImageView guitar = (ImageView) activity.findViewById(R.id.ivGuitar);
        // Layer 1 of the guitar picture is the TunerValueDrawable that holds the displayed text.
        return ((TunerValueDrawable) ((LayerDrawable) guitar.getDrawable()).getDrawable(1)).getTunerValue();
    }

    private ImageView view(int id) {
        return (ImageView) activity.findViewById(id);
    }

    private int needle() {
        ImageView tuner = view(R.id.ivGuitarTuner);
        // Integer.MIN_VALUE marks a hidden needle, so it can never pass for a real level such as
        // 0, the in-tune reading.
        return tuner.getVisibility() == View.VISIBLE ? tuner.getDrawable().getLevel() : Integer.MIN_VALUE;
    }

    private void chooseInstrument(int itemId) {
        ((Toolbar) activity.findViewById(R.id.mainToolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void startsRecordingAndCountsTheLaunch() throws InterruptedException {
        startSilent();
        // Silent input never delivers a buffer, but recording must still have started.
        assertFalse(microphone.awaitBuffer());
        // The test expects devices with fewer than 4 cores to record at 22050 Hz and all others at
        // 44100 Hz.
        assertEquals(CpuRate.getNumCores() < 4 ? 22050 : 44100, microphone.record.getSampleRate());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.record.getRecordingState());
        // A count of 1 shows that the start went through AppRater.app_launched.
        assertEquals(1, app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
        assertNotNull(view(R.id.ivGuitar).getDrawable());
    }

    @Test
    public void launchAsksForARatingOnceDueAndRateOpensTheStore() {
        // A stored count of 6, with the first launch exactly 3 days ago, makes this start the
        // seventh launch and meets both inclusive limits.
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", AppRater.LAUNCHES_UNTIL_PROMPT - 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - AppRater.DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000).commit();
        startSilent();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI carries the app's own package name.
        assertEquals("market://details?id=com.drasania.simpleguitartuner", store.getDataString());

        // After Rate the flag is set, so a further launch shows no dialog.
        ShadowDialog.reset();
        AppRater.app_launched(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPermissionAsksAndClosesOnDenial() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startSilent();
        // The request uses the activity's own code, and the result below must carry the same code
        // to be handled.
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error_failed_initialize_audio), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // When recording is refused, the launch is not counted toward the rating prompt.
        assertEquals(0, app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
    }

    @Test
    public void grantAfterAskingStartsRecordingOnResume() throws InterruptedException {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start(Microphone.tone(110));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Recording is expected to begin on resume after the grant, not in the result callback, so
        // the test pauses and resumes.
        controller.pause().resume();
        hear();
        assertEquals("A", tunerText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aQuickPauseAndResumeEndsTheOldRecordingThreadFirst() throws InterruptedException {
        Semaphore reading = new Semaphore(0);
        Thread[] reader = new Thread[1];
        // Created only so stopRecording has a microphone to close; the samples come from the
        // source provider set below.
        microphone = new Microphone(record -> new short[0]);
        // Like a device's, this read lasts its buffer's time, interrupted or not.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Records which thread is reading and tells the test that a read is under way.
                reader[0] = Thread.currentThread();
                reading.release();
                long end = System.nanoTime() + 500_000_000L;
                while (System.nanoTime() < end) Thread.onSpinWait();
                return size;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the first recording thread is inside a read, so pause meets a thread that is
        // still busy.
        reading.acquire();
        Thread first = reader[0];
        controller.pause().resume();
        // The old thread must already be dead when resume returns, so pause has to wait for it
        // rather than let a second reader start alongside it.
        assertFalse(first.isAlive());
    }

    @Test
    public void tunesATone() throws InterruptedException {
        start(Microphone.tone(110));
        hear();
        assertEquals("A", tunerText());
        // The tone reads as A with the needle centred at 0.
        assertEquals(0, needle());
        assertEquals(View.VISIBLE, view(R.id.ivGuitarString).getVisibility());
        // The string overlay becomes visible, at the level the test expects for this tone.
        assertEquals(33, view(R.id.ivGuitarString).getDrawable().getLevel());

        stopRecording();
        // Destroying the activity must release the recorder and leave it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.record.getState());
    }

    @Test
    public void showsHzNoteOrNoteAndOctaveAsSet() throws InterruptedException {
        start(Microphone.tone(110));
        hear();
        String[] shown = {"110.0 Hz", "A", "A2"};
        // mSoundDisplayValue values 0, 1 and 2 select Hz, note name, and note with octave; because
        // it is static, it is changed in place and the same buffer is read again.
        for (int display = 0; display < shown.length; display++) {
            MainActivity.mSoundDisplayValue = display;
            activity.mListener.onPeriodicNotification(microphone.record);
            assertEquals(shown[display], tunerText());
        }
    }

    @Test
    public void silenceHidesTheNeedleAndClearsTheText() throws InterruptedException {
        startSilent();
        assertFalse(microphone.awaitBuffer());
        // Called directly with no buffer delivered, the listener clears the text and hides both
        // overlays.
        activity.mListener.onPeriodicNotification(microphone.record);
        assertEquals("", tunerText());
        assertEquals(View.INVISIBLE, view(R.id.ivGuitarTuner).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ivGuitarString).getVisibility());
    }

    @Test
    public void aChosenStringPinsTheNeedleTowardIt() throws InterruptedException {
        start(Microphone.tone(110));
        hear();
        activity.mTuneString = 6; // E2, below the A2 heard
        activity.mListener.onPeriodicNotification(microphone.record);
        // The needle pins at 100 when the heard note is above the chosen string, at -100 when it
        // is below, and at 0 when they match.
        assertEquals(100, needle());
        // The string overlay shows the chosen string's entry in guitarAcousticStrings, not the
        // string that was heard.
        assertEquals(MainActivity.guitarAcousticStrings[6], view(R.id.ivGuitarString).getDrawable().getLevel());
        activity.mTuneString = 1; // E4, above
        activity.mListener.onPeriodicNotification(microphone.record);
        assertEquals(-100, needle());
        activity.mTuneString = 5; // A2 itself
        activity.mListener.onPeriodicNotification(microphone.record);
        assertEquals(0, needle());

        // After the switch, string numbers refer to the bass.
        chooseInstrument(R.id.action_type_b4);
        activity.mTuneString = 1; // G2, below A2
        activity.mListener.onPeriodicNotification(microphone.record);
        assertEquals(100, needle());
    }

    @Test
    public void theNeedleKeepsItsReadingWhenTheInstrumentChanges() throws InterruptedException {
        start(Microphone.tone(110));
        hear();
        activity.mTuneString = 6;
        activity.mListener.onPeriodicNotification(microphone.record);
        chooseInstrument(R.id.action_type_b4);
        // Switching instruments resets the chosen string to 0, so it is set again before the next
        // reading.
        activity.mTuneString = 2; // D2, still below the A2 heard
        activity.mListener.onPeriodicNotification(microphone.record);
        assertEquals(100, needle());
    }

    /** Taps the picture at a point of the 130 by 200 guitar image, fitted and centred in the view. */
    private void tap(float x, float y) {
        View v = view(R.id.ivGuitarString);
        // Fit-centre mapping: for a 260 by 600 view the scale is min(2, 3) = 2, the image spans
        // 260 by 400 and sits 100 down, so image point (12, 117) lands at view point (24, 334).
        float scale = Math.min(v.getWidth() / 130f, v.getHeight() / 200f);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (v.getWidth() - 130 * scale) / 2 + x * scale, (v.getHeight() - 200 * scale) / 2 + y * scale, 0);
        v.dispatchTouchEvent(event);
    }

    @Test
    public void tappingAPegChoosesItsString() {
        startSilent();
        // The lower-left peg selects string 6, shows a toast with its name and vibrates for 30 ms.
        tap(12, 117);
        assertEquals(6, activity.mTuneString);
        assertEquals("Tuning E2 string", ShadowToast.getTextOfLatestToast());
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // A tap on the body away from every peg sets the choice back to 0.
        tap(65, 180);
        assertEquals(0, activity.mTuneString);
    }

    @Test
    public void pegHitBoxesOfBothInstruments() {
        startSilent();
        float[][] guitarPegs = {{118, 117}, {118, 82}, {118, 47}, {12, 47}, {12, 82}, {12, 117}};
        for (int string = 1; string <= 6; string++) {
            // Resetting to 0 before each peg tap makes the assertion reflect only that tap.
            tap(65, 180);
            tap(guitarPegs[string - 1][0], guitarPegs[string - 1][1]);
            assertEquals(string, activity.mTuneString);
        }
        // This point hits no peg and clears the choice.
        tap(65, 20);
        assertEquals(0, activity.mTuneString);

        chooseInstrument(R.id.action_type_b4);
        // The bass pegs lie on a diagonal with string 1 highest; the last one, string 4, shows the
        // E1 toast.
        float[][] bassPegs = {{57, 35}, {43, 65}, {29, 95}, {15, 125}};
        for (int string = 1; string <= 4; string++) {
            tap(100, 180);
            tap(bassPegs[string - 1][0], bassPegs[string - 1][1]);
            assertEquals(string, activity.mTuneString);
        }
        assertEquals("Tuning E1 string", ShadowToast.getTextOfLatestToast());
        // A guitar peg position hits nothing on the bass picture.
        tap(118, 117);
        assertEquals(0, activity.mTuneString);
    }

    private void press(int keyCode) {
        // Both halves of the key press are sent, as a real key would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void volumeKeysCycleThroughTheStrings() {
        startSilent();
        for (int string = 1; string <= 6; string++) {
            press(KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(string, activity.mTuneString);
        }
        // Up from 6 wraps to 0, and down from 0 wraps to the highest string.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, activity.mTuneString);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(6, activity.mTuneString);
        assertEquals("Tuning E2 string", ShadowToast.getTextOfLatestToast());

        chooseInstrument(R.id.action_type_b4);
        // On the bass the highest string is 4, so down from 0 goes to 4 and up from 4 returns to
        // 0.
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, activity.mTuneString);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, activity.mTuneString);
    }

    @Test
    public void switchingInstrumentChangesPicturesAndMenu() {
        startSilent();
        Menu menu = ((Toolbar) activity.findViewById(R.id.mainToolbar)).getMenu();
        // The menu item for the current instrument is disabled, so it cannot be chosen again.
        assertFalse(menu.findItem(R.id.action_type_a6).isEnabled());
        assertTrue(menu.findItem(R.id.action_type_b4).isEnabled());
        activity.mTuneString = 5;

        chooseInstrument(R.id.action_type_b4);
        assertEquals(1, activity.guitarType);
        // guitarType 1 is the bass, and switching clears the chosen string.
        assertEquals(0, activity.mTuneString);
        assertTrue(menu.findItem(R.id.action_type_a6).isEnabled());
        assertFalse(menu.findItem(R.id.action_type_b4).isEnabled());
        LayerDrawable guitar = (LayerDrawable) view(R.id.ivGuitar).getDrawable();
        TunerValueDrawable text = (TunerValueDrawable) guitar.getDrawable(1);
        // The text size follows the new picture, at one twentieth of its intrinsic width.
        assertEquals(guitar.getDrawable(0).getIntrinsicWidth() / 20f, text.getTunerValuePaint().getTextSize(), 0.01);
    }

    @Test
    public void drawerOpensSettingsAndAboutAndCloses() {
        startSilent();
        ListView drawer = (ListView) activity.findViewById(R.id.mainDrawer);
        // Row 1 is built through DrawerArrayAdapter, so both its label and its icon, resolved by
        // name, are checked.
        View row = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("About", ((TextView) row.findViewById(R.id.tvDrawerLabel)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.ivDrawerIcon)).getDrawable());

        // Position 0 opens settings, position 1 opens about, and position 2 finishes the main
        // activity.
        drawer.performItemClick(null, 0, 0);
        assertEquals(MainSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 1, 1);
        // The about activity is built from the intent the drawer started, as the system would
        // build it.
        ActivityController<MainAbout> about = Robolectric.buildActivity(MainAbout.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals(app.getString(R.string.app_name), ((TextView) about.get().findViewById(R.id.tvAboutName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.get().findViewById(R.id.tvAboutVersion)).getText().toString());
        about.get().onBackPressed();
        assertTrue(about.get().isFinishing());

        assertFalse(activity.isFinishing());
        drawer.performItemClick(null, 2, 2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerOrLeavesOnASecondPressWithinTwoSeconds() {
        startSilent();
        // The first back press only shows a toast; after 2.1 s that window has passed, so the next
        // press shows a toast again instead of leaving.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.mainDrawerLayout);
        drawerLayout.openDrawer(Gravity.START, false);
        // With the drawer open, back closes it, with no toast and no exit.
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        drawerLayout.closeDrawer(Gravity.START, false);
        // This press still falls within 2 s of the last toast, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeHoldsTheScreenAndLocksTheOrientationAsSet() {
        // Choice 3 for ScreenTimeout and choice 2 for ScreenLock are stored before start, so
        // resume applies them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ScreenTimeout", 3).putInt("ScreenLock", 2).commit();
        startSilent();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        controller.pause();
        // The wake lock is held only between resume and pause.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void displayLockTimeoutOfEachChoice() {
        int[] minutes = {0, 1, 2, 10, 20, 30, 0};
        for (int choice = 0; choice < minutes.length; choice++) {
            MainActivity.mScreenTimeout = choice;
            // Choices 0 to 6 give 0, 1, 2, 10, 20, 30 and 0 minutes; for example, choice 3 gives
            // 10 × 60 × 1000 = 600,000 ms, and choices 0 and 6 both give 0.
            assertEquals(minutes[choice] * 60 * 1000, MainActivity.getDisplayLockTimeout());
        }
    }
}
