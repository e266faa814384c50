// Stand-in for the licensing library's LicenseCheckerCallback: the answer a licence check ends in.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
