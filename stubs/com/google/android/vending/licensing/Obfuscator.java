// Stand-in for the licence library's (LVL) obfuscator interface.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
