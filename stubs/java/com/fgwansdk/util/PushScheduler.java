// Stand-in for the FGwan SDK's PushScheduler (outside code that can't be had here):
// keeps, in preferences, the interval that the last push set, and tells whether it has passed.
package com.fgwansdk.util;

import android.content.Context;

public class PushScheduler {

	private static final String PREFS = "fgwan_push";

	public static void setPushInterval(Context context, int minutes) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong("next_push", System.currentTimeMillis() + minutes * 60000L).commit();
	}

	public static boolean isPushTime(Context context) {
		return System.currentTimeMillis() >= context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE).getLong("next_push", 0);
	}
}
