/*
 * Records microphone audio on a background thread, estimates its pitch with TarsosDSP's FastYin,
 * and draws the result on three stacked guitar images: the body with a text overlay, a tuning
 * needle and a highlighted string. onCreate loads preferences into static fields and builds the
 * views; once RECORD_AUDIO is granted, initAudioRecord picks a working sample rate and encoding
 * and registers a position listener. onResume builds the detector and starts a thread in
 * getSamples that keeps writing mSoundHzValue, and the recorder's periodic notification calls
 * showSampleHz to render it. The target string mTuneString (0 means none) is changed by the volume
 * keys or by touching a peg area, and guitarType 0 or 1 selects the acoustic or bass arrays and
 * artwork. onPause ends the sampling loop, and onDestroy stops and releases the recorder.
 */
package com.drasania.simpleguitartuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import be.tarsos.dsp.pitch.FastYin;
import be.tarsos.dsp.pitch.PitchDetectionResult;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;

/**
 * Serves as its own listener for toolbar menu items, drawer list clicks and touches on the three
 * guitar image views.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    /**
     * Runs getSamples; a new one is created on every resume and is only interrupted, never reused.
     */
    private Thread recordingThread;

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Indexed by mTuneString. Slot 0 is the "no string" entry and maps to level 0, the plain
     * guitar picture. The other values are compared with SoundFrequency.getRoundedPitch in
     * showSampleHz and double as LevelListDrawable levels in drawGuitar, so each value in use must
     * be distinct.
     */
    public static final int[] guitarAcousticStrings = {0, 52, 47, 43, 38, 33, 28};
    /**
     * Only indices 0 to 4 are used for the bass; slots 5 and 6 are zero padding so both arrays
     * share one index range.
     */
    public static final int[] guitarBassStrings = {0, 31, 26, 21, 16, 0, 0};
    /**
     * 0 means no string is selected; 1 to 6 for the acoustic type and 1 to 4 for the bass. Set by
     * touches, volume keys and a type change.
     */
    public int mTuneString;

    private ImageView imgGuitar;
    private ImageView imgGuitarTuner;
    private ImageView imgGuitarString;

    private AudioRecord mAudioRecord;
    private FastYin mPitchDetector;
    /**
     * Written by the recording thread and read by showSampleHz; 0 means no pitch was detected,
     * because negative detector results are clamped to 0.
     */
    private float mSoundHzValue;
    /**
     * Text layer drawn over the guitar picture; drawGuitar replaces it each time it runs.
     */
    private TunerValueDrawable mDrawableHz;

    private Tracker mTracker;
    private Vibrator mVib;

    /**
     * Minimum buffer size reported by getMinBufferSize for the chosen rate and encoding.
     */
    private int mAudioBufferSampleSize;
    /**
     * The minimum size times bufferCount, e.g. 3584 times 4 gives 14336. It is also the length of
     * the sample arrays in getSamples and the buffer size given to FastYin, so these three must
     * stay equal.
     */
    private int mAudioBufferSize;
    private int sampleRate;
    private int sampleEncoding;



    /**
     * Settings loaded in onCreate and kept in static fields so other code can read them without a
     * SharedPreferences lookup.
     */
    public static boolean mGuitarString;
    public static boolean mGuitarVibrate;
    /**
     * Index that getDisplayLockTimeout turns into milliseconds; 0 means no wake lock.
     */
    public static int mScreenTimeout;
    /**
     * 1 locks portrait, 2 locks landscape, and any other value leaves the orientation free;
     * applied in onResume.
     */
    public static int mScreenLock;
    /**
     * Percent value: setThreshold divides it by 100, and 0 falls back to FastYin's own default
     * threshold.
     */
    public static int yinThreshold;
    /**
     * 1 and 2 show note names, with false and true passed to getNoteNameFromFrequency; any other
     * value shows Hz with one decimal.
     */
    public static int mSoundDisplayValue;

    private boolean doubleBackToExitPressedOnce = false;
    private final String MY_TAG = "SimpleGuitarTuner";

    /**
     * 0 is acoustic and 1 is bass. It also serves as the position of the toolbar menu item that
     * updateGuitarMenuItems disables, so the menu order must follow these numbers.
     */
    public int guitarType = 0;

    private PowerManager.WakeLock wl;

    /**
     * Loop condition for getSamples; onPause clears it and so does onMarkerReached.
     */
    private boolean inRecordMode = false;

    public static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO = 1;
    public static final int PERMISSION_REQUEST_CODE_OVERLAY = 2;
    /**
     * Set at the start of initAudioRecord; onResume starts nothing while it is false.
     */
    private boolean isGrantedRecordAudioPermission = false;

    /**
     * Last level given to the needle drawable, so showSampleHz calls setLevel only when the level
     * changes, and drawGuitar can give a new needle drawable the current level.
     */
    private int tunerPrecision = 0;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        }
        switch (item.getItemId()) {
            case R.id.action_type_a6:
            case R.id.action_type_b4:
                switch(item.getItemId()) {
                    case R.id.action_type_a6:
                        guitarType = 0;
                        break;
                    case R.id.action_type_b4:
                        guitarType = 1;
                        break;
                }
                // Resets the target string because an acoustic index of 5 or 6 would hit the zero
                // padding of guitarBassStrings after a switch to the bass.
                mTuneString = 0;
                if (mDrawableHz != null) mDrawableHz.SetTunerType(guitarType);
                // Rebuilds all three drawables for the new type before the menu is updated to
                // disable the item just chosen.
                drawGuitar();
                updateGuitarMenuItems();
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before setContentView and drawGuitar, so the first frame already
        // uses the saved tuning reference and display options.
        super.onCreate(savedInstanceState);

        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        Fabric.with(this, new Crashlytics());


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        mSoundDisplayValue = settings.getInt("SoundDisplayValue", 1);
        mGuitarString = settings.getBoolean("ShowGuitarString", true);
        mGuitarVibrate =  settings.getBoolean("VibrateGuitarString", true);
        mScreenTimeout = settings.getInt("ScreenTimeout", 0);
        mScreenLock = settings.getInt("ScreenLock", 0);
        yinThreshold = settings.getInt("Threshold", 5);
        // Sets the reference frequency in SoundFrequency, falling back to its default when nothing
        // is saved; every note-name and pitch conversion later depends on it.
        SoundFrequency.setFrequencyOfA4(settings.getInt("FrequencyOfA4", SoundFrequency.frequencyOfA4_default));

        setContentView(R.layout.main);

        mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.mainDrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this,  mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mToolbar.setOnMenuItemClickListener(this);

        ListView mDrawerList = (ListView) findViewById(R.id.mainDrawer);
        ArrayAdapter<String> adapter = new DrawerArrayAdapter(this, getResources().getStringArray(R.array.navigation_drawer_array), getResources().getStringArray(R.array.navigation_drawer_icon_array));
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(this);

        imgGuitar = (ImageView) findViewById(R.id.ivGuitar);
        // Software layers let the SVG Picture drawables render, because Canvas.drawPicture is not
        // hardware-accelerated on older Android versions.
        imgGuitar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // All three views share one touch handler because they are stacked and cover the same
        // area.
        imgGuitar.setOnTouchListener(this);

        imgGuitarTuner = (ImageView) findViewById(R.id.ivGuitarTuner);
        imgGuitarTuner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imgGuitarTuner.setOnTouchListener(this);

        imgGuitarString = (ImageView) findViewById(R.id.ivGuitarString);
        imgGuitarString.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imgGuitarString.setOnTouchListener(this);

        drawGuitar();

        mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Without the audio permission, audio setup waits for onRequestPermissionsResult; with it,
        // setup runs here and the rating prompt logic is called only on this path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= 23) {

                // On API 23 and later this also opens the system overlay-permission screen when
                // that permission is missing, next to the audio permission request.
                if (!Settings.canDrawOverlays(this)) {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE_OVERLAY );

                }
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_RECORD_AUDIO);

        } else {
            initAudioRecord();
            AppRater.app_launched(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    initAudioRecord();
                } else {
                    Toast.makeText(this, R.string.error_failed_initialize_audio, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the drawables for the current guitarType. The needle list maps levels -100 to -4 and
     * 4 to 100 to its two outermost pictures and -3 to 3 to one picture each, so showSampleHz can
     * force the extremes with -100 or 100. The string list is keyed by the values in the string
     * arrays; a level with no matching entry shows no picture.
     */
    private void drawGuitar() {

        LevelListDrawable tunerLevelList = new LevelListDrawable();
        LevelListDrawable stringLevelList = new LevelListDrawable();

        SVG svg;
        switch(guitarType) {
            case 1:
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b);
                break;
            default:
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar);
                break;
        }
        Drawable mDrawableGuitar = svg.createPictureDrawable();
        // Sized from the guitar picture's intrinsic size so that, as layers of one LayerDrawable,
        // the text lines up with the artwork.
        mDrawableHz = new TunerValueDrawable(mDrawableGuitar.getIntrinsicHeight(), mDrawableGuitar.getIntrinsicWidth(), "", guitarType);

        LayerDrawable mLayerDrawable = new LayerDrawable(new Drawable[]{mDrawableGuitar, mDrawableHz});

        imgGuitar.setImageDrawable(mLayerDrawable);

        switch(guitarType) {
            case 1:
                tunerLevelList.addLevel(-100, -4, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_l4).createPictureDrawable());
                tunerLevelList.addLevel(-3, -3, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_l3).createPictureDrawable());
                tunerLevelList.addLevel(-2, -2, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_l2).createPictureDrawable());
                tunerLevelList.addLevel(-1, -1, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_l1).createPictureDrawable());
                tunerLevelList.addLevel(0, 0, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner).createPictureDrawable());
                tunerLevelList.addLevel(1, 1, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_r1).createPictureDrawable());
                tunerLevelList.addLevel(2, 2, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_r2).createPictureDrawable());
                tunerLevelList.addLevel(3, 3, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_r3).createPictureDrawable());
                tunerLevelList.addLevel(4, 100, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_tuner_r4).createPictureDrawable());
                break;
            default:
                tunerLevelList.addLevel(-100, -4, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_l4).createPictureDrawable());
                tunerLevelList.addLevel(-3, -3, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_l3).createPictureDrawable());
                tunerLevelList.addLevel(-2, -2, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_l2).createPictureDrawable());
                tunerLevelList.addLevel(-1, -1, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_l1).createPictureDrawable());
                tunerLevelList.addLevel(0, 0, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner).createPictureDrawable());
                tunerLevelList.addLevel(1, 1, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_r1).createPictureDrawable());
                tunerLevelList.addLevel(2, 2, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_r2).createPictureDrawable());
                tunerLevelList.addLevel(3, 3, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_r3).createPictureDrawable());
                tunerLevelList.addLevel(4, 100, SVGParser.getSVGFromResource(getResources(), R.raw.guitar_tuner_r4).createPictureDrawable());
                break;
        }
        imgGuitarTuner.setImageDrawable(tunerLevelList);
        // The new needle picture takes the cached level, so showSampleHz's cache stays true to it.
        tunerLevelList.setLevel(tunerPrecision);

        switch(guitarType) {
            case 1:
                // The plain guitar picture is reused as the level 0 entry, so "no string" shows
                // the guitar without a highlighted string.
                stringLevelList.addLevel(guitarBassStrings[0], guitarBassStrings[0], mDrawableGuitar);
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_string1);
                stringLevelList.addLevel(guitarBassStrings[1], guitarBassStrings[1], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_string2);
                stringLevelList.addLevel(guitarBassStrings[2], guitarBassStrings[2], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_string3);
                stringLevelList.addLevel(guitarBassStrings[3], guitarBassStrings[3], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_b_string4);
                stringLevelList.addLevel(guitarBassStrings[4], guitarBassStrings[4], svg.createPictureDrawable());
                break;
            default:
                stringLevelList.addLevel(guitarAcousticStrings[0], guitarAcousticStrings[0], mDrawableGuitar);
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_string1);
                stringLevelList.addLevel(guitarAcousticStrings[1], guitarAcousticStrings[1], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_string2);
                stringLevelList.addLevel(guitarAcousticStrings[2], guitarAcousticStrings[2], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_string3);
                stringLevelList.addLevel(guitarAcousticStrings[3], guitarAcousticStrings[3], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_string4);
                stringLevelList.addLevel(guitarAcousticStrings[4], guitarAcousticStrings[4], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_string5);
                stringLevelList.addLevel(guitarAcousticStrings[5], guitarAcousticStrings[5], svg.createPictureDrawable());
                svg = SVGParser.getSVGFromResource(getResources(), R.raw.guitar_string6);
                stringLevelList.addLevel(guitarAcousticStrings[6], guitarAcousticStrings[6], svg.createPictureDrawable());
                break;
        }
        imgGuitarString.setImageDrawable(stringLevelList);

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set only by initAudioRecord. Until permission is granted, no thread starts
        // and none of sampleRate, mAudioBufferSize or mPitchDetector is valid.
        if (isGrantedRecordAudioPermission) {
            // Needs sampleRate and mAudioBufferSize from initAudioRecord. It is rebuilt on every
            // resume so the current yinThreshold value is used.
            setThreshold();
            // A new thread on every resume. The previous one is signalled in onPause and is
            // waited for here, so it has left its loop before inRecordMode is true again.
            if (null!=recordingThread) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            inRecordMode = true;
            recordingThread = new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    getSamples();
                }
            }, "AudioRecorder Thread");
            recordingThread.start();

            // Keeps the screen on for the chosen time; acquire with a timeout lets the lock end by
            // itself after that time.
            int displayLockTimeout = getDisplayLockTimeout();
            if (displayLockTimeout > 0) {
                if (wl==null) {
                    PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
                    // The lock tag is built from the SDK level and device name.
                    String wl_tag = String.valueOf(Build.VERSION.SDK_INT) + " " + Build.DEVICE;
                    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wl_tag);

                    // Not reference counted, so acquiring again on each resume does not stack and
                    // the single release in onPause frees it.
                    wl.setReferenceCounted(false);
                }
                if (wl!=null) wl.acquire(displayLockTimeout);

            }

            switch(mScreenLock) {
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the interrupt so the sampling loop sees it after its current
        // read and leaves.
        inRecordMode = false;
        if (null!=recordingThread) recordingThread.interrupt();

        // Released here so the screen timeout applies normally while the activity is not in front.
        if ((wl!=null) && wl.isHeld()) wl.release();

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The interrupt plus a 500 ms pause gives the sampling thread time to leave its loop
        // before the recorder is stopped and released below.
        if (null!=recordingThread) {
            recordingThread.interrupt();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mAudioRecord!=null){
            if(mAudioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_STOPPED) mAudioRecord.stop();
            mAudioRecord.release();
        }
        super.onDestroy();
    }

    /**
     * Tries 16-bit PCM first and then 8-bit. For each encoding it walks the rate list in order and
     * keeps the first combination that has a valid minimum buffer size and gives an initialized
     * AudioRecord. If none works, it shows an error and closes the activity.
     */
    private void initAudioRecord() {
        // Set even when no combination works; finish then ends the activity anyway.
        isGrantedRecordAudioPermission = true;

        int sampleRates[] = new int[6];

        int sampleChannels = AudioFormat.CHANNEL_IN_MONO;
        int sampleEncodings[] = new int[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
        int bufferCount = 0;

        int cpuCoreCount = CpuRate.getNumCores();
        Log.d(MY_TAG, "CPU core count = " + String.valueOf(cpuCoreCount) + ";");

        // Fewer than four cores prefer 22050 Hz over 44100 Hz to ease the pitch workload; a single
        // core also gets a smaller buffer multiplier of 2 instead of 4.
        if (cpuCoreCount < 2) {
            sampleRates[0] = 22050;
            sampleRates[1] = 11025;
            sampleRates[2] = 8000;
            sampleRates[3] = 44100;
            sampleRates[4] = 48000;
            sampleRates[5] = 96000;
            bufferCount = 2;
        } else if (cpuCoreCount < 4) {
            sampleRates[0] = 22050;
            sampleRates[1] = 11025;
            sampleRates[2] = 8000;
            sampleRates[3] = 44100;
            sampleRates[4] = 48000;
            sampleRates[5] = 96000;
            bufferCount = 4;
        } else {
            sampleRates[0] = 44100;
            sampleRates[1] = 22050;
            sampleRates[2] = 11025;
            sampleRates[3] = 8000;
            sampleRates[4] = 48000;
            sampleRates[5] = 96000;
            bufferCount = 4;
        }

        for (int sampleEncoding : sampleEncodings)
        {
            for (int sampleRate : sampleRates)
            {
                mAudioBufferSampleSize = AudioRecord.getMinBufferSize(sampleRate, sampleChannels, sampleEncoding);
                // Both error codes mean the device rejects this rate and encoding, so the loop
                // goes on to the next rate.
                if (mAudioBufferSampleSize != AudioRecord.ERROR && mAudioBufferSampleSize != AudioRecord.ERROR_BAD_VALUE) {
                    this.sampleRate = sampleRate;
                    this.sampleEncoding = sampleEncoding;
                    mAudioBufferSize = mAudioBufferSampleSize * bufferCount;

                    Log.d(MY_TAG, "sampleRate = " + String.valueOf(this.sampleRate) + "; sampleEncoding = " + String.valueOf(this.sampleEncoding) +  ";");

                    try {
                        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, sampleChannels, sampleEncoding, mAudioBufferSize);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED){
                        // With no Handler given, AudioRecord delivers position callbacks on the
                        // thread that created it, the main thread here, so showSampleHz can change
                        // views. At 22050 Hz, 3000 frames gives about 7.35 display updates per
                        // second; at 44100 Hz about 14.7.
                        int notificationPeriodInFrames = 3000;
                        mAudioRecord.setPositionNotificationPeriod(notificationPeriodInFrames);
                        mAudioRecord.setRecordPositionUpdateListener(mListener);
                        return;
                    }
                    // A recorder that failed to initialize is released before the next combination
                    // is tried.
                    mAudioRecord.release();

                }
            }
        }

        // No usable rate/encoding combination was found
        Toast.makeText(this, R.string.error_failed_initialize_audio, Toast.LENGTH_LONG).show();
        finish();
    }

    private void setThreshold() {
        // 0 uses FastYin's built-in threshold; otherwise the percent is scaled, so the default 5
        // becomes 0.05.
        if (yinThreshold == 0) {
            mPitchDetector = new FastYin(sampleRate, mAudioBufferSize);
        } else {
            double Threshold = (double) yinThreshold / 100;

            // The buffer size must equal the length of the arrays passed to getPitch in
            // getSamples.
            mPitchDetector = new FastYin(sampleRate, mAudioBufferSize, Threshold);
        }
    }

    /**
     * Runs on the recording thread. It restarts the recorder, then reads full buffers in a loop
     * and publishes one pitch estimate per buffer until inRecordMode is cleared. At 22050 Hz a
     * 4096-sample buffer covers about 186 ms.
     */
    private void getSamples() {
        if (inRecordMode){
            if (mAudioRecord!=null) {
                if (mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    // A recorder left running is stopped first so startRecording begins from a
                    // known state.
                    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) mAudioRecord.stop();

                    mAudioRecord.startRecording();

                    // Starting can fail, for example when another app holds the microphone. The
                    // toast is sent through tHandler because this thread cannot show it.
                    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        tMsg.arg1 = 1;
                        tHandler.sendMessage(tMsg);
                        finish();
                        return;
                    }

                    short sData[] = new short[mAudioBufferSize];
                    float sDataFloat[] = new float[mAudioBufferSize];

                    while (inRecordMode && mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {

                        // The read blocks until the buffer is filled, so it also sets the pace of
                        // the loop.
                        mAudioRecord.read(sData, 0, mAudioBufferSize);

                        // Checked again because onPause may clear the flag during the blocking
                        // read, and a pitch from that read should not be published.
                        if (inRecordMode) {

                            for (int i = 0; i < mAudioBufferSize; i++) {
                                // Samples are widened to float as raw values, with no scaling to
                                // the range -1 to 1.
                                sDataFloat[i] = sData[i];
                            }

                            PitchDetectionResult mPitchDetectionResult = mPitchDetector.getPitch(sDataFloat);
                            mSoundHzValue = mPitchDetectionResult.getPitch();
                            // FastYin reports a negative pitch when none is found; clamping to 0
                            // makes showSampleHz treat it as silence.
                            if (mSoundHzValue < 0) {
                                mSoundHzValue = 0;
                            }

                        }
                    }
                    // The recorder is stopped but not released, so the next resume's thread can
                    // start it again; onDestroy releases it.
                    if (mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                            mAudioRecord.stop();
                    }
                }
            }
        }
    }

    /**
     * Renders the latest mSoundHzValue: the text, the needle level and the string highlight. It
     * runs from the periodic position callback on the main thread.
     */
    public void showSampleHz() {

        // At 0 Hz the needle is hidden and the text cleared, but tunerPrecision keeps its value,
        // so the needle returns at its old level.
        if (mSoundHzValue == 0) {
            imgGuitarTuner.setVisibility(View.INVISIBLE);
            mDrawableHz.setTunerValue("");
        } else {
            imgGuitarTuner.setVisibility(View.VISIBLE);

            String tunerValue;

            switch(mSoundDisplayValue) {
                case 1: tunerValue = SoundFrequency.getNoteNameFromFrequency(mSoundHzValue, false);
                        break;
                case 2: tunerValue = SoundFrequency.getNoteNameFromFrequency(mSoundHzValue, true);
                        break;
                // Rounds to one decimal: 440.26 becomes 4402.6, rounds to 4403, then 440.3,
                // followed by the Hz suffix.
                default: tunerValue = String.valueOf((float) Math.round(mSoundHzValue * 10) / 10) + getString(R.string.sound_hz);
                        break;
            }

            mDrawableHz.setTunerValue(tunerValue);

            int needleLevel = SoundFrequency.getPitchPrecision(mSoundHzValue, 10);

            // With a string selected, any rounded pitch other than that string's value pins the
            // needle to an outer picture: for acoustic string 1, with value 52, a rounded pitch of
            // 50 gives -100 (far left). Only an exact match keeps the fine level.
            if (mTuneString != 0) {
                switch(guitarType) {
                    case 1:
                        if (SoundFrequency.getRoundedPitch(mSoundHzValue) < guitarBassStrings[mTuneString]) needleLevel = -100;
                        else if (SoundFrequency.getRoundedPitch(mSoundHzValue) > guitarBassStrings[mTuneString]) needleLevel = 100;
                        break;
                    default:
                        if (SoundFrequency.getRoundedPitch(mSoundHzValue) < guitarAcousticStrings[mTuneString]) needleLevel = -100;
                        else if (SoundFrequency.getRoundedPitch(mSoundHzValue) > guitarAcousticStrings[mTuneString]) needleLevel = 100;
                        break;
                }
            }

            if (tunerPrecision != needleLevel) {
                imgGuitarTuner.getDrawable().setLevel(needleLevel);
                tunerPrecision = needleLevel;
            }

        }

        // A selected string always shows its picture. With none selected, the level is the rounded
        // pitch of the sound, so a string lights up only when the heard pitch equals one of the
        // array values; other values match no entry and show nothing.
        if (mGuitarString){
            switch (mTuneString) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    imgGuitarString.setVisibility(View.VISIBLE);
                    int stringLevel;
                    switch (guitarType) {
                        case 1: stringLevel = guitarBassStrings[mTuneString]; break;
                        default: stringLevel = guitarAcousticStrings[mTuneString]; break;
                    }
                    imgGuitarString.getDrawable().setLevel(stringLevel);
                    break;
                }
                default:
                    if (mSoundHzValue != 0) {
                        imgGuitarString.setVisibility(View.VISIBLE);
                        int stringLevel = Math.round(SoundFrequency.getPitch(mSoundHzValue));
                        imgGuitarString.getDrawable().setLevel(stringLevel);
                    } else {
                        imgGuitarString.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        } else {
            imgGuitarString.setVisibility(View.INVISIBLE);
        }

        // The text overlay is part of the guitar's LayerDrawable, so the view must be redrawn to
        // show the new text.
        imgGuitar.invalidate();
    }

    /**
     * Created once as a field; initAudioRecord registers it on the AudioRecord it keeps.
     */
    public AudioRecord.OnRecordPositionUpdateListener mListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioRecord recorder) {
            // Ends the sampling loop the same way onPause does.
            inRecordMode = false;
        }

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            // Display updates follow the recorder's frame position, not the pitch loop, so the
            // screen refreshes at a steady rate while the loop reads.
            showSampleHz();
        }
    };

    /**
     * Message sent by getSamples when recording fails to start; arg1 set to 1 marks that case.
     */
    private Message tMsg = new Message();

    /**
     * Built in a field initializer, so it is tied to the main thread's looper and the toast is
     * shown on the UI thread. Returning false also lets the Handler's own handleMessage run.
     */
    private Handler tHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1 == 1) {
                Toast.makeText(getApplicationContext(), R.string.error_failed_record_audio, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    });


    /**
     * Turns the mScreenTimeout index into milliseconds: 1 gives 60000, 3 gives 600000, 5 gives
     * 1800000. 0 and unknown values give 0, which onResume treats as "no wake lock".
     */
    public static int getDisplayLockTimeout() {
        int time;
        switch(mScreenTimeout) {
            case 0: time = 0; break;
            case 1: time = 1*60*1000; break;
            case 2: time = 2*60*1000; break;
            case 3: time = 10*60*1000; break;
            case 4: time = 20*60*1000; break;
            case 5: time = 30*60*1000; break;
            default: time=0;
        }
        return time;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    mTuneString++;

                    if (mTuneString != 0) {
                        switch (guitarType) {
                            case 1:
                                // Up from 4 on the bass gives 5, which is over the limit, so it
                                // becomes 0 and the break skips the toast.
                                if (mTuneString > 4) { mTuneString = 0; break; }
                                Toast.makeText(this, "Tuning " + SoundFrequency.getBassGuitarStringNoteName(mTuneString) + " string", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                if (mTuneString > 6) { mTuneString = 0; break; }
                                Toast.makeText(this, "Tuning " + SoundFrequency.getGuitarStringNoteName(mTuneString) + " string", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mTuneString--;
                    if (mTuneString != 0) {
                        switch (guitarType) {
                            case 1:
                                // Down from 0 gives -1, which wraps to the last bass string and
                                // shows its toast.
                                if (mTuneString < 0) mTuneString = 4;
                                Toast.makeText(this, "Tuning " + SoundFrequency.getBassGuitarStringNoteName(mTuneString) + " string", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                if (mTuneString < 0) mTuneString = 6;
                                Toast.makeText(this, "Tuning " + SoundFrequency.getGuitarStringNoteName(mTuneString) + " string", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
                break;

            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {

        int touchedString;

        switch (v.getId()) {
            case R.id.ivGuitar:
            case R.id.ivGuitarTuner:
            case R.id.ivGuitarString:
                int w = v.getWidth();
                int h = v.getHeight();

                // Fit the 130x200 guitar image into the view while keeping its aspect ratio
                if (((float) w / h) < 0.65f) {
                    // Example: a 650 by 1200 view has ratio 0.54, so h becomes 1000, and the box
                    // is 650 by 1000 with a vertical offset of (1200 - 1000) / 2 = 100.
                    h = Math.round(w * 200 / (float) 130);
                } else {
                    w = Math.round(h * 130 / (float) 200);
                }

                // Vertical bounds also scale by w / 130. After the fit this ratio equals h / 200,
                // so design units map the same way on both axes.
                touchedString = 0;
                switch(guitarType) {
                    case 1:

                        // Bass areas are four 30 by 30 design squares stepping down and to the
                        // left, from string 1 near the top to string 4 at the bottom left.
                        if (event.getX() > (v.getWidth() - w) / 2 + w * 42 / 130 && event.getX() < (v.getWidth() - w) / 2 + w * 72 / 130 && event.getY() > (v.getHeight() - h) / 2 + w * 20 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 50 / 130) {
                            touchedString = 1;
                        } else if (event.getX() > (v.getWidth() - w) / 2 + w * 28 / 130 && event.getX() < (v.getWidth() - w) / 2 + w * 58 / 130 && event.getY() > (v.getHeight() - h) / 2 + w * 50 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 80 / 130) {
                            touchedString = 2;
                        } else if (event.getX() > (v.getWidth() - w) / 2 + w * 14 / 130 && event.getX() < (v.getWidth() - w) / 2 + w * 44 / 130 && event.getY() > (v.getHeight() - h) / 2 + w * 80 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 110 / 130) {
                            touchedString = 3;
                        } else if (event.getX() > (v.getWidth() - w) / 2 && event.getX() < (v.getWidth() - w) / 2 + w * 30 / 130 && event.getY() > (v.getHeight() - h) / 2 + w * 110 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 140 / 130) {
                            touchedString = 4;
                        }
                        break;

                    default:

                        // The acoustic design has a 25-unit strip on the left for strings 4, 5 and
                        // 6 from top to bottom. At w = 650, string 4 spans 175 to 300 px below the
                        // box top.
                        if (event.getX() > (v.getWidth() - w) / 2 && event.getX() < (v.getWidth() - w) / 2 + w * 25 / 130) {
                            if (event.getY() > (v.getHeight() - h) / 2 + w * 35 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 60 / 130) {
                                touchedString = 4;
                            } else if (event.getY() > (v.getHeight() - h) / 2 + w * 70 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 95 / 130) {
                                touchedString = 5;
                            } else if (event.getY() > (v.getHeight() - h) / 2 + w * 105 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 130 / 130) {
                                touchedString = 6;
                            }
                        } else if (event.getX() < ((v.getWidth() - w) / 2 + w) && event.getX() > (v.getWidth() - w) / 2 + w - w * 25 / 130) {
                            if (event.getY() > (v.getHeight() - h) / 2 + w * 35 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 60 / 130) {
                                touchedString = 3;
                            } else if (event.getY() > (v.getHeight() - h) / 2 + w * 70 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 95 / 130) {
                                touchedString = 2;
                            } else if (event.getY() > (v.getHeight() - h) / 2 + w * 105 / 130 && event.getY() < (v.getHeight() - h) / 2 + w * 130 / 130) {
                                touchedString = 1;
                            }
                        }
                        break;
                }

                // Feedback is given only when the selection changes, so repeated move events on
                // the same area do not vibrate again.
                if (mTuneString != touchedString) {

                    if (touchedString != 0) {
                        String StringNoteName;

                        switch(guitarType) {
                            case 1: StringNoteName = SoundFrequency.getBassGuitarStringNoteName(touchedString); break;
                            default: StringNoteName = SoundFrequency.getGuitarStringNoteName(touchedString); break;
                        }
                        Toast.makeText(this, String.format(getString(R.string.string_tuning_string), StringNoteName), Toast.LENGTH_SHORT).show();
                    }

                    // A short 30 ms pulse when the option is on; it also runs when the selection
                    // is cleared.
                    if (mGuitarVibrate) mVib.vibrate(30);
                    mTuneString = touchedString;
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are disabled after inflation so the current type's item is disabled from the
        // start.
        getMenuInflater().inflate(R.menu.main, menu);
        updateGuitarMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance, so the navigation icon opens and closes the
        // drawer.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer state after restore.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first Back press arms the flag for 2000
        // ms, and only a second press within that time leaves.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.mainDrawer:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawers();
                }
                // Positions follow the order of the drawer's string array: 0 opens settings, 1
                // opens about, and 2 closes the activity.
                switch(position) {
                    case 0:
                        Intent iSettings = new Intent(this, MainSettings.class);
                        startActivity(iSettings);
                        break;
                    case 1:
                        Intent iAbout = new Intent(this, MainAbout.class);
                        startActivity(iAbout);
                        break;
                    case 2:
                        finish();
                        break;
                }
        }
    }

    private void updateGuitarMenuItems() {
        final Menu mMenu = mToolbar.getMenu();

        for(int i = 0; i < mMenu.size();i++){
            MenuItem mMenuItem = mMenu.getItem(i);
            // Disables the item whose position equals guitarType and enables the others, so the
            // current type cannot be chosen again.
            mMenuItem.setEnabled(!(i == guitarType));
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu){
        if(menu != null){
            // Finds the menu class by simple name and calls its non-public setOptionalIconsVisible
            // through reflection so overflow items show icons. Any failure is logged, and the menu
            // shows without icons.
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(Exception e){
                    Log.e(MY_TAG, "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }
}
