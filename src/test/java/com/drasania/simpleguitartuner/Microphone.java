/*
 * Feeds a prepared signal to Robolectric's AudioRecord shadow and paces the app's recording thread
 * against a test thread. The shadow asks get for a source, and only the first call builds the
 * samples, for that recorder's rate. Every read after the first posts true to buffersTaken and
 * parks on nextBuffer, while each awaitBuffer releases one permit and takes one queue entry, so
 * the two threads move one buffer at a time. At the end of the samples false is posted and the
 * recording thread sleeps until interrupted.
 */
package com.drasania.simpleguitartuner;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The device's microphone under Robolectric: plays samples into ShadowAudioRecord's source, one
 * buffer a read, then silence that blocks until the recording thread is interrupted. A read
 * after the first tells that the recording thread has taken the buffer before it, and waits
 * until the caller of awaitBuffer asks for the next one.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSource, ShadowAudioRecord.AudioRecordSourceProvider {

    private final Function<AudioRecord, short[]> signal;
    /**
     * Unbounded, so the recording thread never waits to post; the test thread waits on it instead.
     */
    private final BlockingQueue<Boolean> buffersTaken = new LinkedBlockingQueue<>();
    /**
     * Starts with no permits, so every read after the first stops here until awaitBuffer releases
     * one.
     */
    private final Semaphore nextBuffer = new Semaphore(0);
    private short[] samples;
    private int position;
    /**
     * False until the first read, so the first buffer is read without waiting for the test thread.
     */
    private boolean reading;
    /**
     * The first awaitBuffer releases nothing, matching the first read, which never acquires.
     */
    private boolean awaited;
    AudioRecord record;

    /** signal gives the samples for the recorder that the app made, at its rate. */
    Microphone(Function<AudioRecord, short[]> signal) {
        this.signal = signal;
        ShadowAudioRecord.setSourceProvider(this);
    }

    /** Three seconds of a sine tone, more than one buffer of the app. */
    static Function<AudioRecord, short[]> tone(double hz) {
        return record -> {
            short[] tone = new short[record.getSampleRate() * 3];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / record.getSampleRate()));
            }
            return tone;
        };
    }

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        if (samples == null) {
            this.record = record;
            samples = signal.apply(record);
        }
        return this;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        try {
            if (reading) {
                buffersTaken.add(true);
                nextBuffer.acquire();
            }
            reading = true;
            if (position >= samples.length) {
                buffersTaken.add(false);
                new CountDownLatch(1).await();
            }
        } catch (InterruptedException e) {
            // onPause interrupts the recording thread.
            return 0;
        }
        // A short tail is padded: with 100 samples left and size 256, 100 are copied, 156 zeros
        // follow, and 256 is still returned.
        int count = Math.min(size, samples.length - position);
        System.arraycopy(samples, position, data, offset, count);
        Arrays.fill(data, offset + count, offset + size, (short) 0);
        position += count;
        return size;
    }

    /**
     * Lets the recording thread go on to the next buffer and waits for it: true once the thread
     * has taken that buffer, false when the samples ran out.
     */
    boolean awaitBuffer() throws InterruptedException {
        if (awaited) nextBuffer.release();
        awaited = true;
        // A null after sixty seconds means the recording thread posted nothing in that time.
        Boolean taken = buffersTaken.poll(60, TimeUnit.SECONDS);
        if (taken == null) throw new IllegalStateException("The recording thread read nothing");
        return taken;
    }

    void close() {
        ShadowAudioRecord.clearSource();
    }
}
