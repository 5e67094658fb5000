// Stand-in for the licence library's (LVL) checker: the licence server here always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
