// Stand-in for the licensing library's Policy: the response codes and the access decision.
// The values are this stand-in's own; LICENSED matches the code the caller passes for a cached allow.
package com.google.android.vending.licensing;

public interface Policy {
	int LICENSED = 256;
	int NOT_LICENSED = 257;
	int RETRY = 258;

	void processServerResponse(int response);

	boolean allowAccess();
}
