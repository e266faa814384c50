// Stand-in for the licensing server: it always refuses. Every check is answered NOT_LICENSED.
package com.google.android.vending.licensing;

public class LicensingServerStandIn {
	public int checkLicense(int nonce, String packageName) {
		return Policy.NOT_LICENSED;
	}
}
