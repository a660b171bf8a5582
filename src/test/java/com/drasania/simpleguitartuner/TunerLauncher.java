/*
 * Runs MainActivity end to end on the JVM with Microphone as its audio source and prints what the
 * screen shows after every buffer. start grants the record permission and installs the Microphone
 * before building the activity, so the recorder the activity makes draws its samples from the WAV.
 * The loop then alternates awaitBuffer with showScreen until the samples run out, and the activity
 * is torn down, which interrupts the recording thread, before the shadow's source is cleared.
 */
package com.drasania.simpleguitartuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app the way Android does, with Robolectric as its host, and plays a WAV file into
 * the microphone: mvn -q test -Dtest=TunerLauncher -Dwav=tone.wav (without -Dwav, silence).
 * The recorder's periodic notification never fires under Robolectric, so this calls the
 * activity's listener after each buffer that the recording thread has read, and prints what the
 * screen shows then.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerLauncher {

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With no WAV the samples are empty, so the first read already posts false and the loop
        // below never runs.
        Microphone microphone = new Microphone(record -> wav == null ? new short[0] : readWav(new File(wav), record));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        int buffers = 0;
        while (microphone.awaitBuffer()) {
            showScreen(activity);
            buffers++;
        }
        // Silence ends the loop at once, so the screen is still printed once.
        if (buffers == 0) showScreen(activity);

        controller.pause().stop().destroy();
        microphone.close();
    }

    private static void showScreen(MainActivity activity) {
        // The listener is given null in place of the recorder.
        activity.mListener.onPeriodicNotification(null);
        ImageView guitar = (ImageView) activity.findViewById(R.id.ivGuitar);
        // Layer 1 of the guitar's LayerDrawable is the TunerValueDrawable that holds the text
        // shown.
        String text = ((TunerValueDrawable) ((LayerDrawable) guitar.getDrawable()).getDrawable(1)).getTunerValue();
        System.out.println("text: \"" + text + "\"  needle: " + shown(activity, R.id.ivGuitarTuner)
                + "  string: " + shown(activity, R.id.ivGuitarString));
    }

    private static String shown(MainActivity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // A visible needle or string is reported by its drawable's level.
        return view.getVisibility() == View.VISIBLE ? "level " + view.getDrawable().getLevel() : "hidden";
    }

    /** The mono WAV as 16-bit samples, converted to the rate that the app picked. */
    private static short[] readWav(File file, AudioRecord record) {
        // 16-bit signed little-endian mono at the recorder's rate, the layout that the ShortBuffer
        // below decodes.
        AudioFormat format = new AudioFormat(record.getSampleRate(), 16, 1, true, false);
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(file)) {
            // The stream is converted only when the file's format differs, such as a different
            // sample rate.
            AudioInputStream in = wav.getFormat().matches(format) ? wav : AudioSystem.getAudioInputStream(format, wav);
            byte[] bytes = in.readAllBytes();
            // Two bytes make one sample; an odd trailing byte is dropped.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot play " + file, e);
        }
    }
}
