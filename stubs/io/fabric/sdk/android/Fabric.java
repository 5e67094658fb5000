// Stand-in for the Fabric SDK entry point: starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static final Fabric INSTANCE = new Fabric();

	public static Fabric with(Context context, Kit... kits) {
		return INSTANCE;
	}
}
