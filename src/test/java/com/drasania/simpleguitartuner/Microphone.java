package com.drasania.simpleguitartuner;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The device's microphone under Robolectric: plays samples into ShadowAudioRecord's source, one
 * buffer a read, then silence that blocks until the recording thread is interrupted. Each read
 * after the first tells that the recording thread has taken the buffer before it.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSource, ShadowAudioRecord.AudioRecordSourceProvider {

    private final Function<AudioRecord, short[]> signal;
    private final BlockingQueue<Boolean> buffersTaken = new LinkedBlockingQueue<>();
    private short[] samples;
    private int position;
    private boolean reading;

    /** signal gives the samples for the recorder that the app made, at its rate. */
    Microphone(Function<AudioRecord, short[]> signal) {
        this.signal = signal;
        ShadowAudioRecord.setSourceProvider(this);
    }

    static Function<AudioRecord, short[]> tone(double hz, double seconds) {
        return record -> {
            short[] tone = new short[(int) (record.getSampleRate() * seconds)];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / record.getSampleRate()));
            }
            return tone;
        };
    }

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        if (samples == null) samples = signal.apply(record);
        return this;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        if (reading) buffersTaken.add(true);
        reading = true;
        if (position >= samples.length) {
            buffersTaken.add(false);
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                // onPause interrupts the recording thread.
            }
            return 0;
        }
        int count = Math.min(size, samples.length - position);
        System.arraycopy(samples, position, data, offset, count);
        Arrays.fill(data, offset + count, offset + size, (short) 0);
        position += count;
        return size;
    }

    /** Waits for the recording thread: true once it has taken a buffer, false when the samples ran out. */
    boolean awaitBuffer() throws InterruptedException {
        Boolean taken = buffersTaken.poll(60, TimeUnit.SECONDS);
        if (taken == null) throw new IllegalStateException("The recording thread read nothing");
        return taken;
    }

    void close() {
        ShadowAudioRecord.clearSource();
    }
}
