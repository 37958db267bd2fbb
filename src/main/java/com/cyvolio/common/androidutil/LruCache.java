package com.cyvolio.common.androidutil;

/** The platform's LRU cache under the app's own name. */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
	public LruCache(int maxSize) {
		super(maxSize);
	}
}
