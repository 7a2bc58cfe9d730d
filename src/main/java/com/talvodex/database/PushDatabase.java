/*
 * SQLite helper for the push download records, cached as one instance per database name so that
 * every caller of getInstance with that name shares the same helper.
 */
package com.talvodex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class PushDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "push.db";
	// 推送发起的下载：DownloadManager 的 id、下载地址、文件名
	public static final String DOWNLOAD_TABLE = "download";

	/**
	 * Only read and written inside the synchronized getInstance.
	 */
	private static final Map<String, PushDatabase> instances = new HashMap<String, PushDatabase>();

	private PushDatabase(Context context, String name) {
		super(context, name, null, 1);
	}

	public static synchronized PushDatabase getInstance(Context context, String name) {
		PushDatabase instance = instances.get(name);
		if (instance == null) {
			// The application context keeps the cached helper from holding on to an Activity.
			instance = new PushDatabase(context.getApplicationContext(), name);
			instances.put(name, instance);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DOWNLOAD_TABLE
				+ " (id INTEGER PRIMARY KEY, url TEXT, filename TEXT)");
	}

	/**
	 * The schema stays at version 1, so there is no upgrade step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
