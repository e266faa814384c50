// Stand-in for the licensing library's DeviceLimiter: decides whether a device may use a licence.
package com.google.android.vending.licensing;

public interface DeviceLimiter {
	boolean isDeviceAllowed(String userId);
}
