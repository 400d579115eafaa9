/*
 * Persists the current play queue in the playbacklist table so it can be restored later.
 * saveTracks replaces the whole table, joining each MusicTrack with its AudioBean from the map and
 * inserting rows in batches of 20. getTracks reads every row back into MusicTrack objects by
 * column position, so the column order in createTable and the constructor arguments there must
 * stay in step. Table creation and both version paths come from AudioDB and rebuild the table
 * empty.
 */
package com.selnotec.xiquku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.serv.MusicTrack;
import com.selnotec.xiquku.tool.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaybackListDao {
	private static PlaybackListDao instance = null;
	private AudioDB dbHelper = null;

	public class Columns {
		public static final String albumIdColumn = "albumid";
		public static final String albumNameColumn = "albumname";
		public static final String cateNameColumn = "catename";
		public static final String coinColumn = "coin";
		public static final String dataColumn = "data";
		public static final String durationStringColumn = "durationString";
		public static final String lyricColumn = "lrc";
		public static final String musicNameColumn = "musicname";
		public static final String picColumn = "pic";
		public static final String playCountColumn = "playcount";
		public static final String sourcePositionColumn = "sourceposition";
		public static final String tableName = "playbacklist";
		public static final String trackIdColumn = "trackid";
	}

	public PlaybackListDao(Context context) {
		this.dbHelper = AudioDB.getInstance(context);
	}

	public static final synchronized PlaybackListDao getInstance(Context context) {
		if (instance == null) {
			instance = new PlaybackListDao(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * trackId is a long built straight into the WHERE text; every row with that id is deleted,
	 * since the table has no unique key.
	 */
	public synchronized void removeTrack(long trackId) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("playbacklist", "trackid = " + trackId, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns all rows as MusicTrack objects, or an empty list when the table is empty.
	 */
	public ArrayList<MusicTrack> getTracks() {
		ArrayList<MusicTrack> audios = new ArrayList();
		Cursor c = null;
		try {
			// A null projection returns columns in createTable order: trackid at 0, sourceposition
			// at 1 and so on up to coin at 11, which is how the indexes below are chosen. No ORDER
			// BY is given, so the order of rows is left to SQLite.
			c = this.dbHelper.getWritableDatabase().query("playbacklist", null,
					null, null, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				audios.ensureCapacity(c.getCount());
				do {
					MusicTrack track = new MusicTrack(c.getLong(0),
							c.getInt(1), c.getString(2), c.getInt(3),
							c.getString(4), c.getString(5), c.getString(6),
							c.getString(7), c.getInt(8), c.getString(9),
							c.getString(10), c.getInt(11));
					audios.add(track);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return audios;
	}

	public void downgradeTable(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS playbacklist");
		createTable(db);
	}

	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS playbacklist");
		createTable(db);
	}

	/**
	 * Empties the table; any exception thrown here is caught and discarded, so callers get no sign
	 * of failure.
	 */
	public synchronized void clearTracks() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		try {
			db.delete("playbacklist", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}
	}

	/**
	 * Both inputs must be non-empty or the method returns without touching the table, so a saved
	 * queue is never wiped by an empty call.
	 */
	public synchronized void saveTracks(ArrayList<MusicTrack> tracks,
			HashMap<Long, AudioBean> trackDetails) {
		if ((tracks == null) || (tracks.size() <= 0)) {
			return;
		}
		if ((trackDetails == null) || (trackDetails.size() <= 0)) {
			return;
		}
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The old rows are removed in their own committed transaction before any insert, so if
			// a later batch fails, only the batches already committed remain.
			db.delete("playbacklist", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Insert in batches of 20 rows per transaction
		for (int i = 0; i < tracks.size(); i += 20) {
			db.beginTransaction();
			try {
				MusicTrack track = null;
				AudioBean musicDetail = null;
				for (int j = i; (j < tracks.size()) && (j < i + 20); j++) {
					track = tracks.get(j);
					// Details are looked up by the track's id, so every id in tracks is expected
					// to have an entry in trackDetails.
					musicDetail = trackDetails.get(track.id);
					ContentValues tempValues = new ContentValues(12);
					tempValues.put("trackid",
							Long.valueOf(track.id));

					// The queue position comes from the track itself, not from the loop index j.
					tempValues.put("sourceposition",
							Integer.valueOf(track.trackNumber));

					tempValues.put("musicname",
							musicDetail.musicName);

					tempValues.put("albumid",
							Integer.valueOf(musicDetail.albumId));

					tempValues.put("lrc", musicDetail.lyricText);

					tempValues.put("pic", musicDetail.picUrl);

					tempValues.put("data", musicDetail.dataPath);

					tempValues.put("durationString",
							musicDetail.durationString);

					tempValues.put("playcount",
							Integer.valueOf(musicDetail.playCount));

					tempValues.put("albumname",
							DisplayUtil.trimToEmpty(musicDetail.albumName));

					tempValues.put("catename",
							DisplayUtil.trimToEmpty(musicDetail.cateName));

					tempValues.put("coin", Integer.valueOf(musicDetail.coin));

					db.insert("playbacklist", null, tempValues);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void createTable(SQLiteDatabase db) {
		// Column order here sets the cursor indexes read in getTracks. There is no primary key, so
		// repeated track ids are stored as separate rows.
		db.execSQL(new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append("playbacklist").append(" (")
				.append("trackid").append(" LONG,").append("sourceposition").append(" INT,").append("musicname")
				.append(" TEXT,").append("albumid").append(" INT,").append("lrc").append(" TEXT,").append("pic")
				.append(" TEXT,").append("data").append(" TEXT,").append("durationString").append(" TEXT,")
				.append("playcount").append(" INT,").append("albumname").append(" TEXT,").append("catename")
				.append(" TEXT,").append("coin").append(" INT);").toString());
	}
}
