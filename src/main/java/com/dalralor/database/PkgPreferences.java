/*
 * Persists two integer flags, the package type and the incremental-update state, in one private
 * SharedPreferences file through a lazily created singleton. init must be given a Context before
 * any getter or setter, because each call opens the file through mContext. Keys that were never
 * set read back as -1.
 */
package com.dalralor.database;

import android.content.Context;
import android.content.SharedPreferences;

public class PkgPreferences {
	private static PkgPreferences instance;
	private static final String FILE_NAME = "pref_pkg";
	private static final String PKG_TYPE = "key_pkg_type";
	/**
	 * Values stored under PKG_TYPE; kPkgUnknown is also the default returned when nothing has been
	 * stored.
	 */
	public static final int kPkgUnknown = -1;
	public static final int kPkgMain = 0;
	public static final int kPkgSub = 1;
	private static final String PKG_TYPE_UPDATE = "key_pkg_type_update";
	public static final int kTypeUnknown = -1;
	public static final int kTypeUpdate=0;
	public static final int kTypeGetReward=1;
	private Context mContext;

	public static PkgPreferences getInstance() {
		if (null == instance) {
			instance = new PkgPreferences();
		}
		return instance;
	}

	public void init(Context c) {
		mContext = c;
	}

	private PkgPreferences() {
	}


	public int getPkgType() {
		SharedPreferences sp = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(PKG_TYPE, kPkgUnknown);
	}
	public void setPkgType(int type){
		SharedPreferences sp = mContext.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(PKG_TYPE, type);
		// commit writes to disk before returning, unlike apply, so the value survives even if the
		// process exits right after.
		editor.commit();
	}
	public int getPkgTypeUpdate() {
		SharedPreferences sp = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(PKG_TYPE_UPDATE, kTypeUnknown);
	}
	public void setPkgTypeUpdate(int type){
		SharedPreferences sp = mContext.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(PKG_TYPE_UPDATE, type);
		editor.commit();
	}
}
