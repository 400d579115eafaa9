/*
 * Keeps per-user play history in the SQLite table playhistory through AudioDB, split into two
 * kinds by the duration column: type 1 is rows whose duration is not '0', type 2 is rows whose
 * duration is '0'. saveRecord removes earlier rows for the same user and gsid of the chosen kind,
 * inserts the new row and trims the table to the newest 2000 by playdate, all in one transaction.
 * getHistory returns one kind for a user, newest id first, as DownloadTask objects, and
 * clearByType and deleteByUser remove rows of one kind. createTable, upgradeTable and
 * downgradeTable manage the schema, and getInstance shares one instance built on the application
 * context.
 */
package com.selnotec.xiquku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnotec.xiquku.bean.DownloadTask;

import java.util.ArrayList;

public class PlayHistoryDao {

    /**
     * These names must match the columns in createTable; getHistory reads columns by their
     * position in its projection.
     */
    public class Columns {
        public static final String ID = "id";
        public static final String USER_ID = "userid";
        public static final String GS_ID = "gsid";
        public static final String TITLE = "title";
        public static final String ALBUM_ID = "albumid";
        public static final String ALBUM_NAME = "albumname";
        public static final String IMG = "img";
        public static final String DURATION = "duration";
        public static final String PLAY_COUNT = "playcount";
        public static final String AUDIO = "audio";
        public static final String PLAY_DATE = "playdate";
        public static final String CATE_NAME = "catename";
        public static final String COIN = "coin";

        public static final String TABLE_NAME = "playhistory";
    }

    /**
     * Cap on the total rows in the table across all users, enforced only in saveRecord.
     */
    private static final int MAX_RECORDS = 2000;
    private static PlayHistoryDao instance = null;
    private AudioDB db = null;

    public PlayHistoryDao(Context context) {
        this.db = AudioDB.getInstance(context);
    }

    /**
     * Synchronized lazy creation; the application context keeps the shared instance from holding
     * an Activity.
     */
    public static final synchronized PlayHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new PlayHistoryDao(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Deletes by primary key; an id with no row deletes nothing.
     */
    public void deleteRecord(int id) {
        SQLiteDatabase wdb = this.db.getWritableDatabase();
        wdb.delete(Columns.TABLE_NAME, "id = ?", new String[]{"" + id});
    }

    /**
     * Any type other than 1 or 2 skips the dedupe delete and only inserts and trims.
     */
    public void saveRecord(int type, int userid, int gsid,
                           String title, int albumid, String albumname,
                           String img, String duration, int playcount,
                           String audio, String catename, int coin) {
        SQLiteDatabase wdb = this.db.getWritableDatabase();
        // The dedupe delete, the insert and the trim run in one transaction, marked successful
        // only once every step is done, so a step that throws rolls them all back.
        wdb.beginTransaction();
        try {
            // Removes the previous entry for the same user and gsid, so replaying an item leaves
            // one row with a fresh playdate.
            if(type == 1) {
                wdb.delete(Columns.TABLE_NAME, "userid = ? AND gsid= ? AND duration!='0'", new String[]{"" + userid, "" + gsid});
            }
            if(type == 2) {
                wdb.delete(Columns.TABLE_NAME, "userid = ? AND gsid= ? AND duration='0'", new String[]{"" + userid, "" + gsid});
            }
            ContentValues cv = new ContentValues(12);
            cv.put(Columns.USER_ID, userid);
            cv.put(Columns.GS_ID, gsid);
            cv.put(Columns.TITLE, title);
            cv.put(Columns.ALBUM_ID, albumid);
            cv.put(Columns.ALBUM_NAME, albumname);
            cv.put(Columns.IMG, img);
            cv.put(Columns.DURATION, duration);
            cv.put(Columns.PLAY_COUNT, playcount);
            cv.put(Columns.AUDIO, audio);
            // Wall-clock milliseconds; the trim below orders rows by this value.
            cv.put(Columns.PLAY_DATE, Long.valueOf(System.currentTimeMillis()));
            cv.put(Columns.CATE_NAME, catename);
            cv.put(Columns.COIN, coin);
            wdb.insert(Columns.TABLE_NAME, null, cv);
            Cursor c = null;
            try {
                // Reads every playdate oldest first to find the cutoff for the trim.
                c = wdb.query(Columns.TABLE_NAME, new String[]{Columns.PLAY_DATE}, null, null, null, null, "playdate ASC");
                // At or under the cap the transaction is marked successful and the method returns;
                // the finally blocks still close the cursor and end the transaction.
                if ((c == null) || (c.getCount() <= MAX_RECORDS)) { wdb.setTransactionSuccessful(); return; }

                // With 2003 rows this moves to position 3, the fourth oldest, and the delete
                // removes the three older rows, leaving 2000; rows sharing the cutoff timestamp
                // all survive, so the count can end above the cap.
                c.moveToPosition(c.getCount() - MAX_RECORDS);
                String where = Columns.PLAY_DATE + " < ?";
                wdb.delete(Columns.TABLE_NAME, where, new String[]{String.valueOf(c.getLong(0))});
                wdb.setTransactionSuccessful();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } finally {
            wdb.endTransaction();
        }
    }

    /**
     * Runs the same deletes as the dedupe step of saveRecord without inserting; other types do
     * nothing.
     */
    public void clearByType(int type, int userid, int gsid) {
        SQLiteDatabase wdb = this.db.getWritableDatabase();
        if(type == 1) {
            wdb.delete(Columns.TABLE_NAME, "userid = ? AND gsid= ? AND duration!='0'", new String[]{"" + userid, "" + gsid});
        }
        if(type == 2) {
            wdb.delete(Columns.TABLE_NAME, "userid = ? AND gsid= ? AND duration='0'", new String[]{"" + userid, "" + gsid});
        }
    }

    /**
     * Duration is TEXT, so the '0' filters used throughout compare strings.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playhistory (id INTEGER PRIMARY KEY AUTOINCREMENT,userid INT,gsid INT,title TEXT,albumid INT,albumname TEXT,img TEXT,duration TEXT,playcount INT,audio TEXT,playdate LONG,catename TEXT,coin INT);");
    }

    /**
     * Drops and recreates the table whatever the versions are, so all history is lost on upgrade.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        db.execSQL("DROP TABLE IF EXISTS playhistory");
        createTable(db);
    }

    /**
     * A type other than 1 or 2 runs no query and returns an empty list.
     */
    public ArrayList<DownloadTask> getHistory(int type, int userid) {
        ArrayList<DownloadTask> history = new ArrayList();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor c= null;

        if(type == 1) {
            // id DESC returns the most recently inserted rows first.
            c = db.query(Columns.TABLE_NAME, new String[]{Columns.ID, Columns.USER_ID, Columns.GS_ID, Columns.TITLE, Columns.ALBUM_ID, Columns.ALBUM_NAME, Columns.IMG, Columns.DURATION, Columns.PLAY_COUNT, Columns.AUDIO, Columns.PLAY_DATE, Columns.CATE_NAME, Columns.COIN}, "userid= ? AND duration!='0'", new String[]{"" + userid}, null, null, "id DESC", null);
        }
        if(type == 2) {
            c = db.query(Columns.TABLE_NAME, new String[]{Columns.ID, Columns.USER_ID, Columns.GS_ID, Columns.TITLE, Columns.ALBUM_ID, Columns.ALBUM_NAME, Columns.IMG, Columns.DURATION, Columns.PLAY_COUNT, Columns.AUDIO, Columns.PLAY_DATE, Columns.CATE_NAME, Columns.COIN}, "userid= ? AND duration='0'", new String[]{"" + userid}, null, null, "id DESC", null);
        }
        try {
            if ((c != null) && c.moveToFirst()) {
                do {
                    DownloadTask item = new DownloadTask();
                    // Columns are copied by index in projection order, for example index 0 (id)
                    // into lastModified and index 10 (playdate) into totalBytes.
                    item.lastModified = c.getLong(0);
                    item.priority = c.getInt(1);
                    item.taskId = c.getInt(2);
                    item.fileName = c.getString(3);
                    item.flags = c.getInt(4);
                    item.localPath = c.getString(5);
                    item.mimeType = c.getString(6);
                    item.remark = c.getString(7);
                    item.retryCount = c.getInt(8);
                    item.url = c.getString(9);
                    item.totalBytes = c.getLong(10);
                    item.etag = c.getString(11);
                    item.status = c.getInt(12);
                    history.add(item);
                } while (c.moveToNext());
            }
        } catch (Throwable e) {
            c.close();
            throw e;
        }
        // Closes the cursor on the normal path; the catch block closes it and rethrows when
        // reading fails.
        if(c!=null)
            c.close();
        return history;
    }

    /**
     * Removes every row of one kind for the user, across all gsid values.
     */
    public void deleteByUser(int type, int userid) {
        SQLiteDatabase db = this.db.getWritableDatabase();

        if(type == 1) {
            db.delete(Columns.TABLE_NAME, "userid= ? AND duration!='0'", new String[]{"" + userid});
        }
        if(type == 2) {
            db.delete(Columns.TABLE_NAME, "userid= ? AND duration='0'", new String[]{"" + userid});
        }
    }

    /**
     * Same as upgradeTable: drop and recreate, discarding all rows.
     */
    public void downgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        db.execSQL("DROP TABLE IF EXISTS playhistory");
        createTable(db);
    }

}
