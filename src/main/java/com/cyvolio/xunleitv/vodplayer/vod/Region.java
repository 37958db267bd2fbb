/*
 * Empty class with no fields or methods.
 */
package com.cyvolio.xunleitv.vodplayer.vod;

public class Region
{
}
