// Stand-in for the licensing library's NullDeviceLimiter: a DeviceLimiter that always allows the device.
package com.google.android.vending.licensing;

public class NullDeviceLimiter implements DeviceLimiter {
	@Override
	public boolean isDeviceAllowed(String userId) {
		return true;
	}
}
