// Stand-in for the FGwan SDK's ResourceUtil (outside code that can't be had here):
// resource ids by name, and the once-a-day gate of the update check, kept in preferences.
package com.fgwansdk;

import android.content.Context;
import android.content.SharedPreferences;

public class ResourceUtil {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	public static int getResourceId(String name, String type, String packageName, Context context) {
		return context.getResources().getIdentifier(name, type, packageName);
	}

	public static boolean shouldCheckUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("fgwan_sdk", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		if (now - sp.getLong("last_update_check", 0) < DAY) {
			return false;
		}
		sp.edit().putLong("last_update_check", now).commit();
		return true;
	}
}
