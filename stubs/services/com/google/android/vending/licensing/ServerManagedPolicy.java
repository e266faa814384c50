// Stand-in for the licensing library's ServerManagedPolicy: it remembers the last server response and
// allows access only after a LICENSED one. The server stand-in never answers LICENSED, so access stays refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	private int lastResponse = RETRY;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}

	@Override
	public synchronized void processServerResponse(int response) {
		lastResponse = response;
	}

	@Override
	public synchronized boolean allowAccess() {
		// RETRY always refuses here, unlike the library's grace period.
		return lastResponse == LICENSED;
	}
}
