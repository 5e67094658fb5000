/*
 * Asks the Play licensing library whether this install may use the pro features, and writes the
 * answer into the activity's mIsProVersion flag. The answer from allow or dontAllow is cached in
 * static fields, so later tasks in the same process reuse it without a new check. An application
 * error clears the cache flag, so the next execute checks again.
 */
package net.brisavia.android.mtg.utils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseValidatonTask  implements LicenseCheckerCallback {
	/**
	 * Static fields are shared by every task; sPrefetchedResult is read only while
	 * sHaveValidResult is true.
	 */
	private static boolean sHaveValidResult = false;
	private static boolean sPrefetchedResult;
	private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private MtgBaseBaseActivity mListener;
	
	public LicenseValidatonTask(MtgBaseBaseActivity listener) {
		mListener = listener;
	}

	public void execute() {
		if (sHaveValidResult) {
			mListener.mIsProVersion = sPrefetchedResult;
		} else {
	        LicenseChecker checker = new LicenseChecker(
	        		mListener, new ServerManagedPolicy(mListener, new AESObfuscator(SALT, getPackageName(), "")),
	                BASE64_PUBLIC_KEY);
        	// The check runs asynchronously; mIsProVersion stays as it was until one of the three
        	// callbacks below runs.
        	checker.checkAccess(this);
		}
	}
	
	private String getPackageName() {
		return mListener.getApplication().getPackageName();
	}
	
	
	@Override
	public void allow(int reason) {
		sHaveValidResult = true;
		sPrefetchedResult = true;
		mListener.mIsProVersion = true;
	}

	@Override
	public void dontAllow(int reason) {
		sHaveValidResult = true;
		sPrefetchedResult = false;
		mListener.mIsProVersion = false;
	}

	@Override
	public void applicationError(int errorCode) {
		sHaveValidResult = false;
	}

}
