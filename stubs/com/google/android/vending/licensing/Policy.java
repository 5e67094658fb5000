// Stand-in for the licence library's (LVL) policy interface.
package com.google.android.vending.licensing;

public interface Policy {
	int NOT_LICENSED = 0x0231;
}
