/*
 * Unit tests of SoundFrequency's note names and pitch offsets. The reference A4 is static state,
 * so resetA4 puts the default back after every test and no test depends on another's setting.
 */
package com.drasania.simpleguitartuner;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class SoundFrequencyTest {

    @After
    public void resetA4() {
        SoundFrequency.setFrequencyOfA4(SoundFrequency.frequencyOfA4_default);
    }

    @Test
    public void noteNamesWithAndWithoutOctave() {
        assertEquals("A", SoundFrequency.getNoteNameFromFrequency(440, false));
        assertEquals("A4", SoundFrequency.getNoteNameFromFrequency(440, true));
        assertEquals("E2", SoundFrequency.getNoteNameFromFrequency(82.41));
        // 16.35 Hz is the lowest note named, C0; just below it, as at 12 Hz, the name is empty.
        assertEquals("C0", SoundFrequency.getNoteNameFromFrequency(16.35, true));
    }

    @Test
    public void noNoteAtZeroOrBelowC0() {
        assertEquals("", SoundFrequency.getNoteNameFromFrequency(0, true));
        assertEquals("", SoundFrequency.getNoteNameFromFrequency(12, false));
    }

    @Test
    public void a4IsClampedTo430Through450AndMovesTheNotes() {
        SoundFrequency.setFrequencyOfA4(460);
        assertEquals(450, SoundFrequency.getFrequencyOfA4());
        SoundFrequency.setFrequencyOfA4(420);
        assertEquals(430, SoundFrequency.getFrequencyOfA4());
        SoundFrequency.setFrequencyOfA4(445);
        assertEquals(445, SoundFrequency.getFrequencyOfA4());
        assertEquals(0, SoundFrequency.getPitchPrecision(445, 10));
        // With A4 moved to 445, 440 Hz is about 19.6 cents flat, so it gives -2 here where it gave
        // 0 before.
        assertEquals(-2, SoundFrequency.getPitchPrecision(440, 10));
    }

    @Test
    public void centsPrecisionAroundTheNearestSemitone() {
        // The expectations match cents from the nearest semitone divided by 10 and rounded: 445 Hz
        // is about 19.6 cents sharp, giving 2.
        assertEquals(0, SoundFrequency.getPitchPrecision(440, 10));
        assertEquals(2, SoundFrequency.getPitchPrecision(445, 10));
        assertEquals(-2, SoundFrequency.getPitchPrecision(435, 10));
        // 452.85 Hz is about 49.8 cents above A, giving 5; 453.2 Hz is about 51.2 cents above, so
        // it is measured from A#, about 48.8 cents below, giving -5.
        assertEquals(5, SoundFrequency.getPitchPrecision(452.85, 10));
        assertEquals(-5, SoundFrequency.getPitchPrecision(453.2, 10));
    }
}
