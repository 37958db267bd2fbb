/*
 * Stand-in (not part of the app): the native software decoder and renderer of SoftMediaPlayer as a Robolectric shadow.
 */
package com.cyvolio.stub;

import com.cyvolio.mediaplayer.SoftMediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SoftMediaPlayer.class, isInAndroidSdk = false)
public class ShadowSoftMediaPlayer {
    @RealObject
    private SoftMediaPlayer mReal;
}
