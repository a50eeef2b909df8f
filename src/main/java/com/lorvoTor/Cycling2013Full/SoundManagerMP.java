/*
 * Plays eight sound slots with one MediaPlayer each: a player is created on play and released and
 * set to null on stop. Each player's volume is the global volume times that slot's factor.
 * initSounds must be called first, because it allocates the arrays used by every other method.
 */
package com.lorvoTor.Cycling2013Full;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundManagerMP {
	private MediaPlayer[] mPlayer;
	private int[] soundID;
	int NBSOUND = 12;
	/**
	 * Global volume applied on top of each slot's factor.
	 */
	private float mVolume = 0.3f;

	private float[] mVolumeFactor;
	private Context mContext;
	private int[] mIsPlaying;

	public void initSounds(Context theContext) {
		mContext = theContext;
		mPlayer = new MediaPlayer[NBSOUND-4];
		soundID = new int[NBSOUND-4];
		mVolumeFactor = new float[NBSOUND-4];
		for(int i=0;i<NBSOUND-4;i++) mVolumeFactor[i]=1;
		mIsPlaying = new int[NBSOUND-4];
		for(int i=0;i<NBSOUND-4;i++) mIsPlaying[i]=0;
	}

	public void addSound(int index, int _SoundID) {
		soundID[index] = _SoundID;
	}

	public void setVolume(float fVolume) {
		mVolume = fVolume;
		for (int i = 0; i < mPlayer.length; i++) {
			if (mPlayer[i] != null)
				mPlayer[i].setVolume(mVolume*mVolumeFactor[i], mVolume*mVolumeFactor[i]);
		}
	}

	public int[] getIsPlaying() {
		for (int i = 0; i < mIsPlaying.length; i++) {
			mIsPlaying[i] = 0;
			if (i < mPlayer.length && mPlayer[i] != null) {
				mIsPlaying[i]=1;
				try {
					if (mPlayer[i].isPlaying()) mIsPlaying[i]+=10;

				} catch (IllegalStateException e) {

				} finally {
					// Runs even when isPlaying throws, so 111 means non-null and playing, while
					// 101 means the state check failed.
					mIsPlaying[i]+=100;
				}
			}

			if (mIsPlaying[i] == 111) mIsPlaying[i] = 1;
			else mIsPlaying[i] = 0;
		}

		return mIsPlaying;
	}

	public float[] getFactorVolume() {
		return mVolumeFactor;
	}

	public void setFactorVolume(float[] volumefactor) {

		for( int index=0 ; index < mPlayer.length; index++) {
			// Only changed factors reach the player; the given array needs at least eight entries.
			if (mVolumeFactor[index] != volumefactor[index]) {
				mVolumeFactor[index] = volumefactor[index]; 
				if (mPlayer[index] != null) mPlayer[index].setVolume(mVolume*mVolumeFactor[index], mVolume*mVolumeFactor[index]);
			}
		}
	}

	public void playSound(int index) {
		if (mPlayer[index] != null) {
			stopSound(index);
		}

		// A fresh player is created on each play, after any previous one is released.
		mPlayer[index] = MediaPlayer.create(mContext, soundID[index]);
		mPlayer[index].setVolume(mVolume*mVolumeFactor[index], mVolume*mVolumeFactor[index]);
		mPlayer[index].start();
	}

	public void playLoopedSound(int index) {
		playSound(index);
		// Looping is set after start, on the new player.
		mPlayer[index].setLooping(true);
	}

	public void stopSound(int index) {
		if (mPlayer[index] != null) {
			mPlayer[index].stop();
			mPlayer[index].release();
			// Setting null makes repeated stops no-ops and makes getIsPlaying report 0.
			mPlayer[index] = null;
		}
	}

	public void cleanup() {

		for(int i=0; i < mPlayer.length;i++)
			stopSound(i);		
	}
}
