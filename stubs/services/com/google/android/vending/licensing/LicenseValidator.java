// Stand-in for the licensing library's LicenseValidator: hands a server response code to the policy,
// then tells the callback allow or dontAllow as the policy decides.
package com.google.android.vending.licensing;

public class LicenseValidator {
	private final Policy policy;
	private final DeviceLimiter deviceLimiter;
	private final LicenseCheckerCallback callback;
	private final int nonce;
	private final String packageName;
	private final String versionCode;

	public LicenseValidator(Policy policy, DeviceLimiter deviceLimiter, LicenseCheckerCallback callback,
			int nonce, String packageName, String versionCode) {
		this.policy = policy;
		this.deviceLimiter = deviceLimiter;
		this.callback = callback;
		this.nonce = nonce;
		this.packageName = packageName;
		this.versionCode = versionCode;
	}

	public int getNonce() {
		return nonce;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Unlike the library, no signature, nonce or device limit is checked.
	 */
	public void verify(int responseCode) {
		policy.processServerResponse(responseCode);
		if (policy.allowAccess()) {
			callback.allow(responseCode);
		} else {
			callback.dontAllow(responseCode);
		}
	}
}
