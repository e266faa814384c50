// Stand-in for the licensing library's Obfuscator: hides stored policy values (here it hides nothing).
package com.google.android.vending.licensing;

public interface Obfuscator {
	String obfuscate(String original);

	String unobfuscate(String obfuscated);
}
