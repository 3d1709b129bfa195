/*
 * Runs BluetoothManager's framing, read loop and exchanges over audio output and the microphone.
 * Frame bytes are played as 8-bit mono PCM at 44100 Hz and read back one byte per sample. The
 * address and pin are ignored, and opening always gives 0. Calibration steps the music volume up
 * on a background thread and saves the first level that is answered.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.*;

import com.landicorp.liu.comm.api.BluetoothManager;

import java.io.*;
import java.util.Collections;

/**
 * How a real reader modulates its signal isn't known: this plainest line stands in for that modem,
 * frame bytes going out and coming in as 8-bit PCM samples.
 */
public class AudioJackManager extends BluetoothManager {

	private static final int RATE = 44100;
	private static final AudioJackManager instance = new AudioJackManager();

	private AudioTrack track;
	private AudioRecord record;
	private volatile boolean calibrating;

	public static AudioJackManager getInstance() {
		return instance;
	}

	public static AudioJackManager getInstance(Context context) {
		instance.context = context;
		return instance;
	}

	protected int openLine(String address, String pin) {
		// getMinBufferSize gives a negative error code for an unsupported setup, so any
		// nonpositive size falls back to 4096. The same size serves both track and record.
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);
		if (size <= 0)
			size = 4096;
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, size, AudioTrack.MODE_STREAM);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_8BIT, size);
		track.play();
		record.startRecording();
		this.track = track;
		this.record = record;
		in = new InputStream() {
			// Spins while the recorder returns no sample, blocking the read loop until a byte
			// arrives. A negative result becomes end of stream, and read turns that into
			// EOFException.
			public int read() {
				byte[] sample = new byte[1];
				int n;
				while ((n = record.read(sample, 0, 1)) == 0) {
				}
				return n < 0 ? -1 : sample[0] & 0xff;
			}
		};
		out = new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			// One frame from exchangeData reaches the track as one write.
			public void write(byte[] b, int off, int len) {
				track.write(b, off, len);
			}
		};
		return 0;
	}

	/**
	 * track doubles as the open flag, so a second close does nothing.
	 */
	protected void closeLine() {
		if (track != null) {
			track.release();
			record.release();
			track = null;
		}
	}

	/** Keeps the first music volume from 1 up at which the reader answers. */
	public boolean calibrateCommParameter(String filePath, CalibrateCallback cb) {
		// Refuses when not open, when no context came through getInstance(Context), or while a
		// calibration runs.
		if (!isConnected() || context == null || calibrating)
			return false;
		calibrating = true;
		new Thread(() -> {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int result = -5;
			// Each volume sends frame 02 00 01 00 and allows 300 ms. The result is the volume
			// written as text, -3 if the file fails, or -5 if no level answers.
			for (int v = 1; v <= am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) && calibrating; v++) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
				if (exchangeData(Collections.singletonList((byte) 0), 300) == 0) {
					try (FileWriter w = new FileWriter(filePath)) {
						w.write(String.valueOf(v));
						result = v;
					} catch (IOException e) {
						result = -3;
					}
					break;
				}
			}
			// Read before clearing, so a stop reports -6 even when it lands after a volume was
			// saved.
			boolean stopped = !calibrating;
			calibrating = false;
			cb.onCalibrateResult(stopped ? -6 : result);
		}).start();
		return true;
	}

	public void stopCalibrate() {
		calibrating = false;
	}

	public CommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationChannel.AUDIOJACK;
	}

}
