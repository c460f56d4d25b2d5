/*
 * Keeps two process-wide in-memory stores, each keyed by the string "origin/adPlacement/adSource":
 * one holds Views, the other holds ad objects wrapped with an optional time-to-live. Ad objects
 * are checked for expiry only when read, and an expired entry is removed on the read that finds
 * it. Every put, get and remove writes a log line, and clearAll also clears the cache kept by
 * InternalPreRollVideoAd.
 */
package com.elviza.android.ads;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

public class Cache {
	public static final String TAG = "Cache";

	/**
	 * Hashtable synchronizes each call and rejects null keys and values, so putView with a null
	 * view throws NullPointerException; putAdObject always stores a non-null Wrapper, so a null ad
	 * object is accepted.
	 */
	private static final Map<String, View> viewCache = new Hashtable<>();
	private static final Map<String, Wrapper> adObjectCache = new Hashtable<>();

	static void clearAll() {
		adObjectCache.clear();
		viewCache.clear();
		InternalPreRollVideoAd.clearCache();
	}

	static void clearAdObjects() {
		adObjectCache.clear();
	}

	static void clearViews() {
		viewCache.clear();
	}

	/**
	 * Counts stored views only; ad objects are not included.
	 */
	static int countViews() {
		return viewCache.size();
	}

	public static Object getAdObject(String origin, String adPlacement, String adSource) {
		// Null parts become the text "null" in the key, and a slash inside a part can make
		// different triples share a key, e.g. ("a/b","c","d") and ("a","b/c","d") both give
		// "a/b/c/d".
		Wrapper wrapper = adObjectCache.get(origin+"/"+adPlacement+"/"+adSource);
		// Example: stored at 10000 with expiry 5000, a read at 15000 still returns it (5000 is not
		// > 5000), while a read at 15001 expires it; a negative expiry makes the entry expire on
		// its first read.
		if(wrapper != null && wrapper.expiryMillis != 0 && System.currentTimeMillis() - wrapper.timestamp > wrapper.expiryMillis) {
			// Integer division logs the expiry in whole seconds, so 1500 ms shows as 1.
			ChocolateLogger.i(TAG, "get: "+origin+" entry: "+wrapper.value+" expired: "+wrapper.expiryMillis/1000);
			adObjectCache.remove(origin+"/"+adPlacement+"/"+adSource);
			return null;
		}
		ChocolateLogger.i(TAG, "get: "+origin+" entry: "+(wrapper != null ? wrapper.value : null));
		return wrapper != null ? wrapper.value : null;
	}

	public static View getView(String origin, String adPlacement, String adSource) {
		View v = viewCache.get(origin+"/"+adPlacement+"/"+adSource);
		ChocolateLogger.i(TAG, "get: "+origin+" entry: "+v);
		return v;
	}

	public static void putAdObject(String origin, String adPlacement, String adSource, Object object) {
		// Timestamp and expiry of 0 make this entry never expire, and it replaces any earlier
		// entry under the same key, including one that had an expiry.
		Wrapper prev = adObjectCache.put(origin+"/"+adPlacement+"/"+adSource, new Wrapper(object, 0, 0));
		ChocolateLogger.i(TAG, "put: "+origin+" object: "+object+" previous entry: "+prev);
	}

	public static void putView(String origin, String adPlacement, String adSource, View view) {
		View prev = viewCache.put(origin+"/"+adPlacement+"/"+adSource, view);
		ChocolateLogger.i(TAG, "put: "+origin+" view: "+view+" previous entry: "+prev);
	}

	public static Object removeAdObject(String origin, String adPlacement, String adSource) {
		Wrapper removed = adObjectCache.remove(origin+"/"+adPlacement+"/"+adSource);
		ChocolateLogger.i(TAG, "remove: "+origin+" removed entry: "+removed);
		// Returns the value without an expiry check, so an expired object can still come back
		// here.
		return removed != null ? removed.value : null;
	}

	public static View removeView(String origin, String adPlacement, String adSource) {
		View v = viewCache.remove(origin+"/"+adPlacement+"/"+adSource);
		ChocolateLogger.i(TAG, "remove: "+origin+" removed entry: "+v);
		return v;
	}

	public static void putAdObject(String origin, String adPlacement, String adSource, Object object, long expiryMillis) {
		// The time-to-live counts from this put, and putting again under the same key restarts it.
		Wrapper prev = adObjectCache.put(origin+"/"+adPlacement+"/"+adSource, new Wrapper(object, System.currentTimeMillis(), expiryMillis));
		ChocolateLogger.i(TAG, "put: "+origin+" object: "+object+" previous entry: "+prev);
	}

	// An expiryMillis of 0 means the entry never expires.
	private static class Wrapper {
		Object value;
		long timestamp;
		long expiryMillis;

		Wrapper(Object value, long timestamp, long expiryMillis) {
			this.value = value;
			this.timestamp = timestamp;
			this.expiryMillis = expiryMillis;
		}
	}

}
