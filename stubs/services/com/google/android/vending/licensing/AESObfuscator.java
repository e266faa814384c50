// Stand-in for the licensing library's AESObfuscator. No cryptography: obfuscate and unobfuscate
// return their input unchanged; the salt and ids are accepted and ignored.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}

	@Override
	public String obfuscate(String original) {
		return original;
	}

	@Override
	public String unobfuscate(String obfuscated) {
		return obfuscated;
	}
}
