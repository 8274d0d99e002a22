/*
 * Holds one snapshot of audio output state (route, volume and whether music is playing) as a Tuple
 * whose equality covers all three fields.
 */
package com.talvario.sdk.tuple;

public class AudioTuple extends Tuple {
	public enum AudioRoute {
		HEADPHONES,
		DEFAULT,
		SPEAKERPHONE,
		BLUETOOTHA_2DP,
		BLUETOOTH_HEADSET,
		OTHER,
	}

	private boolean musicPlaying;
	private int outputVolume;
	private AudioRoute audioRoute;

	public AudioTuple(AudioRoute audioRoute, int outputVolume, boolean musicPlaying) {
		this.audioRoute = audioRoute;
		this.outputVolume = outputVolume;
		this.musicPlaying = musicPlaying;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares exact runtime classes, so an instance of a subclass never equals a plain
		// AudioTuple, even when all fields match.
		if (o == null || getClass() != o.getClass()) return false;

		AudioTuple that = (AudioTuple) o;

		if (outputVolume != that.outputVolume) return false;
		if (musicPlaying != that.musicPlaying) return false;
		if (audioRoute != that.audioRoute) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// A null route contributes 0, which matches equals treating two null routes as equal.
		int result = audioRoute != null ? audioRoute.hashCode() : 0;
		result = 31 * result + outputVolume;
		result = 31 * result + (musicPlaying ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "AudioTuple [audioRoute=" + audioRoute + ", outputVolume=" + outputVolume + ", musicPlaying=" + musicPlaying + "]";
	}
}
