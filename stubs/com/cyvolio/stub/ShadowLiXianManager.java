/*
 * Stand-in (not part of the app): the native cloud (LiXian) library as a Robolectric shadow.
 */
package com.cyvolio.stub;

import com.cyvolio.downloadprovider.service.LiXianManager;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = LiXianManager.class, isInAndroidSdk = false)
public class ShadowLiXianManager {
    @RealObject
    private LiXianManager mReal;
}
