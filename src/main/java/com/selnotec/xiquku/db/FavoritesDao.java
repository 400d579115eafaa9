/*
 * Stores a user's favourites in the myfavorites table through the shared AudioDB helper.
 * addFavorite removes any row with the same user, group, album, artist and type before inserting,
 * so each such key holds one row with a fresh scdate, then trims that type to the newest maxRows
 * entries. getFavorites reads rows back as FavoriteRecord objects newest first, and isFavorite,
 * removeFavorite and removeAllFor query or delete by the same key fields. createTable,
 * upgradeTable and downgradeTable are called from AudioDB and rebuild the table empty on any
 * version change.
 */
package com.selnotec.xiquku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnotec.xiquku.bean.FavoriteRecord;

import java.util.ArrayList;

public class FavoritesDao {
	/**
	 * Upper bound on rows kept per type, counted over all users, enforced only inside addFavorite.
	 */
	private static final int maxRows = 2000;
	private static FavoritesDao instance;
	private AudioDB dbHelper = null;

	/**
	 * Column name constants; their values match the literal names used in the SQL strings of this
	 * class.
	 */
	public class Columns {
		public static final String albumIdColumn = "albumid";
		public static final String albumNameColumn = "albumname";
		public static final String artistIdColumn = "artistid";
		public static final String artistNameColumn = "artistname";
		public static final String audioColumn = "audio";
		public static final String cateNameColumn = "catename";
		public static final String coinColumn = "coin";
		public static final String durationColumn = "duration";
		public static final String groupIdColumn = "gsid";
		public static final String idColumn = "id";
		public static final String imgColumn = "img";
		public static final String playCountColumn = "playcount";
		public static final String scDateColumn = "scdate";
		public static final String storyCountColumn = "storycount";
		public static final String tableName = "myfavorites";
		public static final String titleColumn = "title";
		public static final String typeColumn = "type";
		public static final String userIdColumn = "userid";
	}

	public FavoritesDao(Context context) {
		this.dbHelper = AudioDB.getInstance(context);
	}

	/**
	 * Synchronized lazy singleton built on the application context, so every caller shares one
	 * helper.
	 */
	public static final synchronized FavoritesDao getInstance(Context context) {
		if (instance == null) {
			instance = new FavoritesDao(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Deletes at most one row, since id is the autoincrement primary key; an unknown id deletes
	 * nothing.
	 */
	public void deleteById(int id) {
		this.dbHelper.getWritableDatabase().delete("myfavorites", "id = ?",
				new String[] { id + "" });
	}

	/**
	 * Delete, insert and trim run in one transaction, so readers never see the duplicate or the
	 * untrimmed table.
	 */
	public void addFavorite(int type, int userId, int gsId, String title,
			int albumId, String albumName, int artistId, String artistName,
			String imgUrl, String duration, int playCount, int storyCount,
			String audioUrl, String cateName, int coin) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removing any row with the same five key values first makes this an upsert: adding
			// the same item twice leaves one row whose scdate is the latest.
			db.delete("myfavorites",
					"userid = ? AND gsid= ? AND albumid= ? AND artistid= ? AND type= ?",
					new String[] { userId + "", gsId + "", albumId + "",
							artistId + "", type + "" });
			ContentValues values = new ContentValues(16);
			values.put("type", Integer.valueOf(type));
			values.put("userid", Integer.valueOf(userId));
			values.put("gsid", Integer.valueOf(gsId));
			values.put("title", title);
			values.put("albumid", Integer.valueOf(albumId));
			values.put("albumname", albumName);
			values.put("artistid", Integer.valueOf(artistId));
			values.put("artistname", artistName);
			values.put("img", imgUrl);
			values.put("duration", duration);
			values.put("playcount", Integer.valueOf(playCount));
			values.put("storycount", Integer.valueOf(storyCount));
			values.put("audio", audioUrl);
			// The save time comes from the system clock, not from a parameter; the trim below
			// orders rows by it.
			values.put("scdate", Long.valueOf(System.currentTimeMillis()));
			values.put("catename", cateName);
			values.put("coin", Integer.valueOf(coin));
			db.insert("myfavorites", null, values);

			// Keep only the newest 2000 entries of this type
			Cursor c = null;
			try {
				// Rows of this type come back oldest first. With 2005 rows, moveToPosition(5)
				// lands on the sixth-oldest scdate and the delete removes the 5 rows strictly
				// older, leaving 2000; rows sharing that exact timestamp are all kept, so the
				// count can stay above maxRows.
				c = db.query("myfavorites", new String[] { "scdate" },
						"type=" + type, null, null, null, "scdate ASC");
				if ((c != null) && (c.getCount() > maxRows)) {
					c.moveToPosition(c.getCount() - maxRows);
					db.delete("myfavorites",
							"scdate < ? AND type= ?",
							new String[] { String.valueOf(c.getLong(0)),
									String.valueOf(type) });
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} finally {
			// Marking success in the finally block means work done before any exception is still
			// committed when endTransaction runs.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Returns every row for this user and type, newest insert first by id; an empty list when none
	 * match, never null.
	 */
	public ArrayList<FavoriteRecord> getFavorites(int type, int userId) {
		ArrayList<FavoriteRecord> favoriteList = new ArrayList();
		Cursor c = null;
		c = this.dbHelper
				.getReadableDatabase()
				.query("myfavorites",
						new String[] { "id", "type", "userid", "gsid",
								"title", "albumid", "albumname", "artistid",
								"artistname", "img", "duration", "playcount",
								"storycount", "audio", "scdate", "catename",
								"coin" }, "userid= ? AND type= ?",
						new String[] { userId + "", String.valueOf(type) },
						null, null, "id DESC", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						FavoriteRecord favoriteRecord = new FavoriteRecord();
						
						// Cursor indexes follow the projection order above, so a column added to
						// the query must also be read at its new index here.
						favoriteRecord.id = c.getLong(0);
						favoriteRecord.type = c.getInt(1);
						favoriteRecord.userId = c.getInt(2);
						favoriteRecord.groupId = c.getInt(3);
						favoriteRecord.title = c.getString(4);
						favoriteRecord.albumId = c.getInt(5);
						favoriteRecord.albumName = c.getString(6);
						favoriteRecord.artistId = c.getInt(7);
						favoriteRecord.artistName = c.getString(8);
						favoriteRecord.imgUrl = c.getString(9);
						favoriteRecord.duration = c.getString(10);
						favoriteRecord.playCount = c.getInt(11);
						favoriteRecord.storyCount = c.getInt(12);
						favoriteRecord.audioUrl = c.getString(13);
						favoriteRecord.scDate = c.getLong(14);
						favoriteRecord.cateName = c.getString(15);
						favoriteRecord.coin = c.getInt(16);

						favoriteList.add(favoriteRecord);
					} while (c.moveToNext());
				}
			} catch (Throwable e) {
				c.close();
				throw e;
			}
		}
		if (c != null) {
			c.close();
			c = null;
		}
		return favoriteList;
	}

	/**
	 * Uses the same five-field key as addFavorite, so it removes exactly what that call would have
	 * replaced.
	 */
	public void removeFavorite(int type, int userId, int gsId, int albumId,
			int artistId) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.delete(
				"myfavorites",
				"userid = ? AND gsid= ? AND albumid= ? AND artistid= ? AND type= ?",
				new String[] { userId + "", gsId + "", albumId + "",
						artistId + "", type + "" });
	}

	/**
	 * True when at least one row matches the five-field key; the cursor is closed on both return
	 * paths.
	 */
	public boolean isFavorite(int type, int userId, int gsId, int albumId,
			int artistId) {
		Cursor c = this.dbHelper
				.getReadableDatabase()
				.query("myfavorites",
						new String[] { "id" },
						"userid = ? AND gsid= ? AND albumid= ? AND artistid= ? AND type= ?",
						new String[] { userId + "", gsId + "", albumId + "",
								artistId + "", type + "" }, null, null, null,
						null);
		if ((c != null) && (c.getCount() > 0)) {
			c.close();
			return true;
		}
		if (c != null) {
			c.close();
		}
		return false;
	}

	public void createTable(SQLiteDatabase db) {
		// id is an autoincrement primary key, so ids are never reused and ordering by id gives
		// insertion order.
		db.execSQL("CREATE TABLE IF NOT EXISTS myfavorites (id INTEGER PRIMARY KEY AUTOINCREMENT,type INT,userid INT,gsid INT,title TEXT,albumid INT,albumname TEXT,artistid INT,artistname TEXT,img TEXT,duration TEXT,playcount INT,storycount INT,audio TEXT,scdate LONG,catename TEXT,coin INT);");
	}

	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all stored favourites; no data is carried across versions.
		db.execSQL("DROP TABLE IF EXISTS myfavorites");
		createTable(db);
	}

	/**
	 * Clears one user's favourites of a single type and leaves other types untouched.
	 */
	public void removeAllFor(int type, int userId) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.delete(
				"myfavorites",
				"userid= ? AND type= ?",
				new String[] { userId + "", String.valueOf(type) });
	}

	public void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS myfavorites");
		createTable(db);
	}
}
