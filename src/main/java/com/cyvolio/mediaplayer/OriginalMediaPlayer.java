package com.cyvolio.mediaplayer;

/**
 * Base of the players that MediaPlayerProxy wraps. The platform player does nothing for the two
 * extra calls; SoftMediaPlayer implements them natively.
 */
public class OriginalMediaPlayer extends android.media.MediaPlayer {

	public OriginalMediaPlayer() {
		super();
	}

	public void changeVideoSize(int nWidth, int nHeight) throws IllegalStateException {
	}

	/**
	 * The platform player does not report its download speed, so this is 0.
	 */
	public int getDataSourceSpeed() throws IllegalStateException {
		return 0;
	}
}
