package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker, written for this project. It makes no sound: play and stop
 * only change whether it counts as playing.
 */
public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
