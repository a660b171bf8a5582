/*
 * Converts frequencies to note names using twelve-tone equal temperament around an adjustable A4
 * reference, and maps guitar and bass string numbers to their open-string notes. Pitches are
 * counted in semitones with C0 as 0, so A4 is 57. getPitch gives the fractional value that the
 * naming, rounding and precision helpers build on. The A4 reference is one static shared by all
 * callers, and the setter clamps it.
 */
package com.drasania.simpleguitartuner;

import java.util.Locale;

public class SoundFrequency {
	private static final String[] GUITAR_STRING_SYMBOL = {"E4","B3","G3","D3","A2","E2"};
	private static final String[] BASS_GUITAR_STRING_SYMBOL = {"G2","D2","A1","E1"};
	private static final String[] NOTE_SYMBOL = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	private static final String[] NOTE_SYMBOL_RU = {"\ufffd\ufffd", "\ufffd\ufffd#", "\ufffd\ufffd", "\ufffd\ufffd#",
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd#", "\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd#",
			"\ufffd\ufffd", "\ufffd\ufffd#", "\ufffd\ufffd"};
	private static final int PITCH_OF_A4 = 57;
	public static final int frequencyOfA4_default = 440;
	public static final int frequencyOfA4_min = 430;
	public static final int frequencyOfA4_max = 450;
	private static int frequencyOfA4 = frequencyOfA4_default;

	/**
	 * Converts a natural-log ratio to semitones, since 12 * log2(x) equals FACTOR * ln(x).
	 */
	private static final double FACTOR = 12.0 / Math.log(2.0);

	public static String getGuitarStringNoteName(int guitarString){
		// Strings are numbered from 1 (highest, E4) to 6 (lowest, E2), and any other number gives
		// an empty string.
		return ((guitarString > 0 && guitarString <= 6) ? GUITAR_STRING_SYMBOL[guitarString-1] : "");
	}
	
	public static String getBassGuitarStringNoteName(int guitarString){
		return ((guitarString > 0 && guitarString <= 4) ? BASS_GUITAR_STRING_SYMBOL[guitarString-1] : "");
	}
	
	public static void setFrequencyOfA4(int freq) {
		if(freq < frequencyOfA4_min)
			freq = frequencyOfA4_min;
		else if(freq > frequencyOfA4_max)
			freq = frequencyOfA4_max;
		frequencyOfA4 = freq;
	}
	
	public static int getFrequencyOfA4() {
	return frequencyOfA4;
	}
	
	public static final float getPitch(double frequency) {
		// With A4 at 440, 220 Hz gives 57 + 12*log2(0.5) = 45, one octave lower, and 82.41 Hz
		// gives about 28, which is E2.
		return (float) (PITCH_OF_A4 + FACTOR * Math.log(frequency/frequencyOfA4));
	}
	
	public static final int getRoundedPitch(double frequency){
		return (int) Math.round(getPitch(frequency));
	}

	public static String getNoteNameFromFrequency(double frequency) {
		return getNoteNameFromFrequency(frequency, true);
	}
	
	public static String getNoteNameFromFrequency(double frequency,boolean full) {
		String noteName = "";
		
		if(frequency == 0){
			return noteName;
		}
		
	    int pitch = getRoundedPitch(frequency);
	    
	    // Frequencies far enough below C0 round to a negative pitch and give an empty name.
	    if(pitch < 0){
			return noteName;
	    }
	    
	    if(full)
	    	noteName = NOTE_SYMBOL[pitch % 12] + String.valueOf(pitch / 12);
	    else
	    	noteName = NOTE_SYMBOL[pitch % 12];
	    
		return noteName;
	}
	
	public static String getLocaleNoteNameFromFrequency(double frequency, boolean full) {
		String noteName = "";
		
		if(frequency == 0){
			return noteName;
		}
		
	    String language = Locale.getDefault().getLanguage();
	    
	    int pitch = getRoundedPitch(frequency);
	    
	    if(pitch < 0){
			return noteName;
	    }
	    
	    // Only the language code is compared, so every Russian locale uses the alternate table and
	    // all other locales use the default symbols.
	    if(language.equals("ru")){
		    if(full)
		    	noteName = NOTE_SYMBOL_RU[pitch % 12] + String.valueOf(pitch / 12);
		    else
		    	noteName = NOTE_SYMBOL_RU[pitch % 12];
	    }else{
		    if(full)
		    	noteName = NOTE_SYMBOL[pitch % 12] + String.valueOf(pitch / 12);
		    else
		    	noteName = NOTE_SYMBOL[pitch % 12];	    	
	    }
	    
		return noteName;
	}

	public static int getPitchPrecision(double frequency) {
		return getPitchPrecision(frequency, 10);
	}
		
	public static int getPitchPrecision(double frequency, int precision) {
	    float pitch = getPitch(frequency);
	    int pitchRounded = Math.round(pitch);
	    // This is the distance from the nearest semitone, scaled by precision. At 10, a pitch of
	    // 57.23 gives round(2.3) = 2, and results lie between -5 and 5.
	    return Math.round((pitch - pitchRounded)*precision);
	}
}
