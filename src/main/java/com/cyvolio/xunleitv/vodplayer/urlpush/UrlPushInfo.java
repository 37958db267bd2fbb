/*
 * Serializable holder for one pushed URL, kept in a public field.
 */
package com.cyvolio.xunleitv.vodplayer.urlpush;

import java.io.Serializable;

public class UrlPushInfo implements Serializable {
	public String mUrl;
	
	public UrlPushInfo(String mUrl) {
		this.mUrl = mUrl;
	}
}
