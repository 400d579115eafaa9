/*
 * Opens the single SQLite database for the app and hands table creation and version changes to
 * each DAO, passing the same SQLiteDatabase. getInstance keeps one helper for the process, built
 * on the application context, and the DAOs fetch that same helper through it. Raising dbVersion
 * makes SQLiteOpenHelper call onUpgrade, and lowering it calls onDowngrade, each forwarding the
 * old and new versions to every table owner.
 */
package com.selnotec.xiquku.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioDB extends SQLiteOpenHelper {

	public static final String dbName = "musicdb.db";
	/**
	 * Changing this number triggers onUpgrade or onDowngrade on the next open; the favourites and
	 * playback list tables are dropped and recreated on either path, so their stored rows are
	 * lost.
	 */
	private static final int dbVersion = 10;
	private static AudioDB instance = null;
	private final Context context;

	public AudioDB(Context context) {
		super(context, dbName, null, dbVersion);
		this.context = context;
	}

	/**
	 * Synchronized so two threads can't each build a helper; the application context keeps an
	 * Activity from being held for the life of the process.
	 */
	public static final synchronized AudioDB getInstance(Context context) {
		if (instance == null)
			instance = new AudioDB(context.getApplicationContext());
		return instance;
	}

	/**
	 * Runs only when the database file does not exist yet; each DAO adds its table within the same
	 * db handle the helper is creating.
	 */
	public void onCreate(SQLiteDatabase db) {
		PlaybackListDao.getInstance(this.context).createTable(db);
		SearchHistoryManager.getInstance(this.context).createTable(db);
		PlayHistoryDao.getInstance(this.context).createTable(db);
		FavoritesDao.getInstance(this.context).createTable(db);
	}
	
	/**
	 * Forwards the version pair to each table owner; without an override SQLiteOpenHelper would
	 * throw when the stored version is higher than dbVersion.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		PlaybackListDao.getInstance(this.context).downgradeTable(db, oldVersion,
				newVersion);
		SearchHistoryManager.getInstance(this.context).onDowngrade(db, oldVersion,
				newVersion);
		PlayHistoryDao.getInstance(this.context).upgradeTable(db, oldVersion,
				newVersion);
		FavoritesDao.getInstance(this.context).downgradeTable(db, oldVersion,
				newVersion);
	}

	/**
	 * Forwards the version pair to each table owner so each can rebuild its own table.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		PlaybackListDao.getInstance(this.context).upgradeTable(db, oldVersion,
				newVersion);
		SearchHistoryManager.getInstance(this.context).onUpgrade(db, oldVersion,
				newVersion);
		PlayHistoryDao.getInstance(this.context).downgradeTable(db, oldVersion,
				newVersion);
		FavoritesDao.getInstance(this.context).upgradeTable(db, oldVersion,
				newVersion);
	}
}
