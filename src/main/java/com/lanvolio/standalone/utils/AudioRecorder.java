/*
 * Records the microphone on one thread per recording. start stops any earlier recording, then runs
 * record on a new thread. That thread reads chunks in a loop for as long as the volatile field
 * thread still points at it. stop only clears the field, so the loop ends after its current read
 * and the AudioRecord is released on that thread.
 */
package com.lanvolio.standalone.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone (16-bit mono PCM) on its own thread and hands each chunk to a listener,
 * until stop().
 */
public class AudioRecorder
{
	/**
	 * Called on the recording thread.
	 */
	public interface AudioListener
	{
		/** A chunk of PCM: the first length bytes of stream (the array is used again). */
		void onAudioData(byte[] stream, int length);

		/** The microphone failed (an AudioRecord error code); the recording has ended. */
		void onError(int errorCode);
	}

	/** The running recording thread, null when stopped. */
	private volatile Thread thread = null;

	/**
	 * Starts recording; a running recording is stopped first.
	 *
	 * @param sampleRate samples a second
	 * @param bufferSize bytes read at a time
	 */
	public void start(final int sampleRate, final int bufferSize, final AudioListener listener)
	{
		stop();
		Thread recorder = new Thread("AudioRecorder")
		{
			@Override
			public void run()
			{
				record(this, sampleRate, bufferSize, listener);
			}
		};
		// start does not wait for the old thread; it ends on its own once the field points at the
		// new one.
		thread = recorder;
		recorder.start();
	}

	/** Stops recording; the thread ends after its current read. */
	public void stop()
	{
		// Clearing the volatile field is the whole stop; record sees the change after its current
		// read.
		thread = null;
	}

	private void record(Thread self, int sampleRate, int bufferSize, AudioListener listener)
	{
		AudioRecord audioRecord;
		try
		{
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
		catch(IllegalArgumentException e)
		{
			listener.onError(AudioRecord.ERROR_BAD_VALUE);
			return;
		}
		// A recorder that failed to initialize is released here, because the finally below is
		// never reached.
		if(AudioRecord.STATE_INITIALIZED != audioRecord.getState())
		{
			audioRecord.release();
			listener.onError(AudioRecord.ERROR);
			return;
		}

		try
		{
			audioRecord.startRecording();
			byte[] buffer = new byte[bufferSize];
			// The check compares against this run's own Thread, so a later start also ends this
			// loop.
			while(self == thread)
			{
				int length = audioRecord.read(buffer, 0, bufferSize);
				// A negative count is an AudioRecord error code and ends the recording;
				// zero-length reads are skipped.
				if(length < 0)
				{
					listener.onError(length);
					break;
				}
				if(length > 0)
					listener.onAudioData(buffer, length);
			}
			// Reached both after stop and after a read error, so the recorder is stopped either
			// way before release.
			audioRecord.stop();
		}
		catch(IllegalStateException e)
		{
			listener.onError(AudioRecord.ERROR_INVALID_OPERATION);
		}
		finally
		{
			// Release runs on every path once the recorder was built.
			audioRecord.release();
		}
	}
}
