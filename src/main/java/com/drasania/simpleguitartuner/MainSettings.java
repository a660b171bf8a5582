/*
 * Settings screen for the tuner. It fills its spinners, checkboxes, threshold seek bar and A4
 * picker from MainActivity's static fields and from SoundFrequency, and lets the user edit them.
 * The save item copies every value back into those statics and into the default SharedPreferences,
 * then closes the screen. The cancel item closes it without writing anything. While the screen is
 * open, the volume keys move the threshold bar instead of the volume, and the reset button shows
 * only while the picker differs from the default A4 frequency.
 */
package com.drasania.simpleguitartuner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

public class MainSettings 
	extends 
		AppCompatActivity
	implements 
		View.OnClickListener,
		Toolbar.OnMenuItemClickListener,
		NumberPicker.OnValueChangeListener
{
	private Toolbar mToolbar;

	private Button btnHzDefault;
	private CheckBox cbGuitarString;
	private CheckBox cbGuitarVibrate;
	private Spinner sSound;
	private Spinner sTimeout;
	private Spinner sScreenOrientation;
	private SeekBar sbThreshold;
	private NumberPicker npHz;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		mToolbar = (Toolbar) findViewById(R.id.settingsToolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Toolbar item clicks are routed to onMenuItemClick, which handles save and cancel.
		mToolbar.setOnMenuItemClickListener(this);

		// Software rendering for the fork image
		ImageView iv = (ImageView)findViewById(R.id.ivFork);
		iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		sSound = (Spinner) findViewById(R.id.sShowSound);
		// Each widget shows the value currently held in memory rather than re-reading preferences,
		// and spinner choices are kept as item positions.
		sSound.setSelection(MainActivity.mSoundDisplayValue);
		
		sTimeout = (Spinner) findViewById(R.id.sScreenTimeout);
		sTimeout.setSelection(MainActivity.mScreenTimeout);
		
		sScreenOrientation = (Spinner) findViewById(R.id.sScreenOrientationLock);
		sScreenOrientation.setSelection(MainActivity.mScreenLock);
		
		cbGuitarString = (CheckBox) findViewById(R.id.cbGuitarStrings);
		cbGuitarString.setChecked(MainActivity.mGuitarString);
		
		sbThreshold = (SeekBar) findViewById(R.id.sbThreshold);
		sbThreshold.setProgress(MainActivity.yinThreshold);

		cbGuitarVibrate = (CheckBox)findViewById(R.id.cbGuitarVibrate);
		cbGuitarVibrate.setChecked(MainActivity.mGuitarVibrate);
		
		btnHzDefault = (Button)findViewById(R.id.btnHzDefault);
		btnHzDefault.setOnClickListener(this);
		
		npHz = (NumberPicker)findViewById(R.id.npHz);
		npHz.setMaxValue(SoundFrequency.frequencyOfA4_max);
		npHz.setMinValue(SoundFrequency.frequencyOfA4_min);
		// Without this the wheel would roll from the maximum straight to the minimum, for example
		// from 450 to 430.
		npHz.setWrapSelectorWheel(false);
		// Keeps the picker's inner text field from taking focus, so the value is changed by
		// scrolling rather than typing.
		npHz.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		npHz.setValue(SoundFrequency.getFrequencyOfA4());
		npHz.setOnValueChangedListener(this);
		// Must run after setValue so the reset button matches the loaded frequency.
		ChangeDefaultHzVisibility();		

		// Вот это нужно чтобы клавиатура появлялась только по активированному полю
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * setValue does not fire onValueChange, so the button visibility is updated here directly.
	 */
	private void DefaultHz() {
		npHz.setValue(SoundFrequency.frequencyOfA4_default);
		ChangeDefaultHzVisibility();		
	}

	private void ChangeDefaultHzVisibility() {
		if(npHz.getValue() == SoundFrequency.frequencyOfA4_default)
			btnHzDefault.setVisibility(View.INVISIBLE);
		else
			btnHzDefault.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnHzDefault:
			DefaultHz();
			break;
		default:
		}
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    // Each ACTION_DOWN of a volume key steps the threshold bar by one, kept within 0 and its
    // maximum, and a held key keeps sending ACTION_DOWN events. Down and up events both return
    // true, so the system volume does not change on this screen.
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    switch (keyCode) {
    case KeyEvent.KEYCODE_VOLUME_UP:
        if (action == KeyEvent.ACTION_DOWN) {
        	if(sbThreshold.getProgress() < sbThreshold.getMax())
        		sbThreshold.setProgress(sbThreshold.getProgress()+1);
        }
        return true;
    case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (action == KeyEvent.ACTION_DOWN) {
        	if(sbThreshold.getProgress() > 0)
        		sbThreshold.setProgress(sbThreshold.getProgress()-1);
        }
        return true;
    default:
        return super.dispatchKeyEvent(event);
    }
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_settings_save:
			// setFrequencyOfA4 clamps the value to 430..450, and the FrequencyOfA4 key below
			// stores that clamped value read back from SoundFrequency.
			SoundFrequency.setFrequencyOfA4(npHz.getValue());
			MainActivity.mSoundDisplayValue = sSound.getSelectedItemPosition();
			MainActivity.mScreenTimeout = sTimeout.getSelectedItemPosition();
			MainActivity.mScreenLock = sScreenOrientation.getSelectedItemPosition();
			MainActivity.mGuitarString = cbGuitarString.isChecked(); 
			MainActivity.mGuitarVibrate = cbGuitarVibrate.isChecked(); 
			MainActivity.yinThreshold = sbThreshold.getProgress();

			// The key strings must match whatever reads these preferences back.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("SoundDisplayValue", MainActivity.mSoundDisplayValue);
    		editor.putInt("ScreenTimeout", sTimeout.getSelectedItemPosition());
    		editor.putInt("ScreenLock", sScreenOrientation.getSelectedItemPosition()); 
    		editor.putBoolean("ShowGuitarString", cbGuitarString.isChecked()); 
    		editor.putBoolean("VibrateGuitarString", cbGuitarVibrate.isChecked()); 
    		editor.putInt("Threshold", sbThreshold.getProgress()); 
    		editor.putInt("FrequencyOfA4", SoundFrequency.getFrequencyOfA4());
    		// commit writes synchronously, so the values are stored before the screen closes.
    		editor.commit();            
			
            super.onBackPressed();
			break;
		case R.id.action_settings_cancel:
            super.onBackPressed();
			break;
		default:
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}

	// Нужно для реагирования на смену значения в NumberPicker 
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Runs when the user scrolls the picker, keeping the reset button's visibility in step
		// with the new value.
		switch(picker.getId()) {
		case R.id.npHz:
			ChangeDefaultHzVisibility();
			break;
		default:
		}
	}
}
