package com.cyvolio.mediaplayer;

/**
 * Registers the soft player's codecs once per process.
 */
public class RegisterCodec {
	private static boolean sRegistered = false;

	public RegisterCodec() {
		synchronized (RegisterCodec.class) {
			if (!sRegistered) {
				SoftMediaPlayer.registerAVcodec();
				sRegistered = true;
			}
		}
	}
}
