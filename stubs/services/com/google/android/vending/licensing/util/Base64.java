// Stand-in for the licensing library's util.Base64. It decodes nothing: decode returns the
// string's bytes unchanged.
package com.google.android.vending.licensing.util;

public final class Base64 {
	private Base64() {
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		return s.getBytes();
	}
}
