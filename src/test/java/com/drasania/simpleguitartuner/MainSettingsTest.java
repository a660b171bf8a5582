/*
 * Opens MainSettings under Robolectric with known values in MainActivity's static settings, edits
 * its widgets, and checks what Save and Cancel leave behind. Save must update the live statics and
 * also store them, so that a fresh MainActivity reads them back; Cancel must do neither. Because
 * these settings and the A4 frequency are static, each test starts from current() and ends by
 * restoring A4.
 */
package com.drasania.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    private MainSettings settings;

    @Before
    public void current() {
        // Each value here differs from the one editEveryField picks, so a saved field can be told
        // apart from an untouched one.
        MainActivity.mSoundDisplayValue = 2;
        MainActivity.mScreenTimeout = 3;
        MainActivity.mScreenLock = 1;
        MainActivity.mGuitarString = false;
        MainActivity.mGuitarVibrate = true;
        MainActivity.yinThreshold = 5;
    }

    @After
    public void resetA4() {
        // The A4 frequency is static and outlives the test, so it is set back to its default for
        // the next test.
        SoundFrequency.setFrequencyOfA4(SoundFrequency.frequencyOfA4_default);
    }

    private MainSettings open() {
        return settings = Robolectric.buildActivity(MainSettings.class).setup().get();
    }

    private <T extends View> T field(int id) {
        // An unchecked cast to whatever view type the caller assigns the result to.
        return (T) settings.findViewById(id);
    }

    private void chooseMenu(int itemId) {
        ((Toolbar) settings.findViewById(R.id.settingsToolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Every new value differs from current(), and 435 lies inside the picker's 430 to 450 range.
     */
    private void editEveryField() {
        ((Spinner) field(R.id.sShowSound)).setSelection(0);
        ((Spinner) field(R.id.sScreenTimeout)).setSelection(5);
        ((Spinner) field(R.id.sScreenOrientationLock)).setSelection(2);
        ((CheckBox) field(R.id.cbGuitarStrings)).setChecked(true);
        ((CheckBox) field(R.id.cbGuitarVibrate)).setChecked(false);
        ((SeekBar) field(R.id.sbThreshold)).setProgress(12);
        ((NumberPicker) field(R.id.npHz)).setValue(435);
    }

    @Test
    public void fieldsStartFromTheCurrentValues() {
        // Set before opening, so the picker must show the live A4 value rather than the default.
        SoundFrequency.setFrequencyOfA4(442);
        open();
        assertEquals(2, ((Spinner) field(R.id.sShowSound)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) field(R.id.sScreenTimeout)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) field(R.id.sScreenOrientationLock)).getSelectedItemPosition());
        assertFalse(((CheckBox) field(R.id.cbGuitarStrings)).isChecked());
        assertTrue(((CheckBox) field(R.id.cbGuitarVibrate)).isChecked());
        assertEquals(5, ((SeekBar) field(R.id.sbThreshold)).getProgress());
        NumberPicker hz = field(R.id.npHz);
        assertEquals(442, hz.getValue());
        assertEquals(430, hz.getMinValue());
        assertEquals(450, hz.getMaxValue());
    }

    @Test
    public void resetButtonShowsOnlyOff440() {
        open();
        assertEquals(View.INVISIBLE, field(R.id.btnHzDefault).getVisibility());
        NumberPicker hz = field(R.id.npHz);
        // NumberPicker.setValue does not notify the listener, so the change is passed to
        // onValueChange by hand.
        hz.setValue(445);
        settings.onValueChange(hz, 440, 445);
        assertEquals(View.VISIBLE, field(R.id.btnHzDefault).getVisibility());
        // The reset button sets 440 and hides itself again.
        field(R.id.btnHzDefault).performClick();
        assertEquals(440, hz.getValue());
        assertEquals(View.INVISIBLE, field(R.id.btnHzDefault).getVisibility());
    }

    @Test
    public void volumeKeysStepTheThresholdWithinItsRange() {
        MainActivity.yinThreshold = 0;
        open();
        SeekBar threshold = field(R.id.sbThreshold);
        // Starting at 0, down stays at 0; up steps once on its down event and not again on
        // release; at the maximum, up changes nothing.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, threshold.getProgress());
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, threshold.getProgress());
        threshold.setProgress(threshold.getMax());
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(threshold.getMax(), threshold.getProgress());
    }

    @Test
    public void saveSetsTheLiveValuesAndTheNextStartReadsThem() {
        open();
        editEveryField();
        // Save applies the values to MainActivity and SoundFrequency at once and closes the
        // screen.
        chooseMenu(R.id.action_settings_save);
        assertTrue(settings.isFinishing());
        assertEquals(435, SoundFrequency.getFrequencyOfA4());
        assertEquals(0, MainActivity.mSoundDisplayValue);
        assertEquals(12, MainActivity.yinThreshold);

        // The statics go back to their old values and recording is refused, so the new
        // MainActivity must read every value from storage and does not record.
        current();
        SoundFrequency.setFrequencyOfA4(SoundFrequency.frequencyOfA4_default);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, MainActivity.mSoundDisplayValue);
        assertEquals(5, MainActivity.mScreenTimeout);
        assertEquals(2, MainActivity.mScreenLock);
        assertTrue(MainActivity.mGuitarString);
        assertFalse(MainActivity.mGuitarVibrate);
        assertEquals(12, MainActivity.yinThreshold);
        assertEquals(435, SoundFrequency.getFrequencyOfA4());
        // The activity is torn down here because this class has no teardown method for it.
        next.pause().stop().destroy();
    }

    @Test
    public void cancelClosesAndWritesNothing() {
        open();
        editEveryField();
        chooseMenu(R.id.action_settings_cancel);
        assertTrue(settings.isFinishing());
        // Nothing changed: the live values stay as current() set them, and the default preferences
        // are still empty.
        assertEquals(440, SoundFrequency.getFrequencyOfA4());
        assertEquals(2, MainActivity.mSoundDisplayValue);
        assertEquals(5, MainActivity.yinThreshold);
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(settings);
        assertTrue(stored.getAll().isEmpty());
    }
}
