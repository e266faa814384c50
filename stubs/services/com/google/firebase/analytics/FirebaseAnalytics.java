// Stand-in for the analytics service's FirebaseAnalytics: the service is not served here,
// so each event and its bundle are only written to the log (tag "FirebaseAnalytics"); nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void logEvent(String name, Bundle params) {
		StringBuilder text = new StringBuilder(String.valueOf(name));
		if (params != null) {
			for (String key : params.keySet()) {
				text.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i("FirebaseAnalytics", text.toString());
	}
}
