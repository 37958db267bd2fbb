package com.cyvolio.mediaplayer;

/**
 * The platform media player, used by MediaPlayerProxy for the MediaPlayer_System hint.
 */
public class SystemMediaPlayer extends OriginalMediaPlayer {

	public SystemMediaPlayer() {
		super();
	}
}
