/*
 * Keeps a capped, newest-first list of search keywords in an SQLite table reached through AudioDB.
 * saveKeyword trims the keyword, removes any earlier copy that differs only in case, inserts it
 * with the current time and then cuts the table back to the newest MAX_HISTORY_SIZE rows, all
 * inside one transaction. getRecentKeywords reads the list back through queryKeywords.
 * createTable, onUpgrade and onDowngrade work on a database handed in by the caller, while the
 * other methods use the AudioDB obtained at construction.
 */
package com.selnotec.xiquku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import java.util.ArrayList;
import com.selnotec.xiquku.tool.DisplayUtil;

/**
 * Stores recent search keywords in the search history table, keeping only the
 * {@link #MAX_HISTORY_SIZE} most recent entries.
 */
public class SearchHistoryManager {
    /**
     * saveKeyword trims the table to this many rows, and getRecentKeywords uses it as the LIMIT.
     */
    private static final int MAX_HISTORY_SIZE = 16;
    private static SearchHistoryManager instance = null;
    private AudioDB audioDb=null;

    public SearchHistoryManager(Context context) {
        audioDb = AudioDB.getInstance(context);
    }



    /**
     * Built lazily from the application context, so the shared instance holds no Activity;
     * synchronized so that two concurrent first calls do not each create one.
     */
    public static final synchronized SearchHistoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistoryManager(context
                    .getApplicationContext());
        }
        return instance;
    }

    public void saveKeyword(String keyword) {
        if (keyword == null) {
            return;
        }
        keyword = keyword.trim();
        if (keyword.isEmpty()) {
            // ignore empty strings
            return;
        }
        final SQLiteDatabase database = audioDb.getWritableDatabase();
        // COLLATE NOCASE makes "Opera" and "opera" the same keyword, so saving either removes the
        // older row before the new one goes in; the stored text keeps the casing just given.
        final String CONDITION = SearchHistoryColumns.SEARCH_STRING_COLUMN + " = ? COLLATE NOCASE";
        // Delete, insert and trim form one transaction: if any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back all of them.
        database.beginTransaction();
        try {
            String[] args = new String[] { String.valueOf(keyword) };
            database.delete(SearchHistoryColumns.TABLE_NAME, CONDITION, args);
            final ContentValues values = new ContentValues(2);
            values.put(SearchHistoryColumns.SEARCH_STRING_COLUMN, keyword);
            values.put(SearchHistoryColumns.TIME_SEARCHED_COLUMN, System.currentTimeMillis());
            database.insert(SearchHistoryColumns.TABLE_NAME, null, values);
            Cursor cursor = null;
            try {
                cursor = database.query(SearchHistoryColumns.TABLE_NAME, new String[] {
                        SearchHistoryColumns.TIME_SEARCHED_COLUMN
                }, null, null, null, null, SearchHistoryColumns.TIME_SEARCHED_COLUMN + " ASC");

                // drop everything older than the newest MAX_HISTORY_SIZE entries
                if (cursor != null && cursor.getCount() > MAX_HISTORY_SIZE) {
                    // With 18 rows sorted oldest first, position 18 - 16 = 2 is the oldest row to
                    // keep, and rows with a strictly earlier time (positions 0 and 1) are deleted;
                    // rows sharing that exact time all survive, so the table can briefly exceed
                    // the cap.
                    cursor.moveToPosition(cursor.getCount() - MAX_HISTORY_SIZE);
                    final long createdTime = cursor.getLong(0);
                    database.delete(SearchHistoryColumns.TABLE_NAME, SearchHistoryColumns.TIME_SEARCHED_COLUMN
                    + " < ?", new String[] {
                            String.valueOf(createdTime)
                    });
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }


    /**
     * Returns at most MAX_HISTORY_SIZE keywords, newest first, or an empty list when the table has
     * no rows.
     */
    public ArrayList<String> getRecentKeywords()
    {
        Cursor cursor = queryKeywords(String.valueOf(MAX_HISTORY_SIZE));
        ArrayList<String> keywords = new ArrayList<String>(MAX_HISTORY_SIZE);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int keywordIndex = cursor
                        .getColumnIndex(SearchHistoryColumns.SEARCH_STRING_COLUMN);
                do {
                    keywords.add(cursor.getString(keywordIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keywords;
    }

    /**
     * Drops and recreates the table empty, so stored history is lost on any schema version change.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + SearchHistoryColumns.TABLE_NAME);
        createTable(db);
    }


    /**
     * Same drop-and-recreate as onUpgrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + SearchHistoryColumns.TABLE_NAME);
        createTable(db);
    }

    /**
     * A keyword that DisplayUtil.isEmpty treats as empty clears the whole history. Otherwise the
     * match is case-sensitive and the keyword is not trimmed, unlike the lookup in saveKeyword.
     */
    public void deleteKeyword(String keyword ) {

        SQLiteDatabase db = audioDb.getWritableDatabase();
        if(DisplayUtil.isEmpty(keyword))
        {
            db.delete(SearchHistoryColumns.TABLE_NAME, null, null);
        }
        else
        {
            db.delete(SearchHistoryColumns.TABLE_NAME,
                    SearchHistoryColumns.SEARCH_STRING_COLUMN+" = ?", new String[]{keyword});
        }

    }

    /**
     * maxMatches becomes the LIMIT clause, and rows come newest first; the caller must close the
     * returned cursor.
     */
    public Cursor queryKeywords(String maxMatches) {
        SQLiteDatabase db = audioDb.getReadableDatabase();
        return db.query(SearchHistoryColumns.TABLE_NAME, new String[] {
                SearchHistoryColumns.SEARCH_STRING_COLUMN
        }, null, null, null, null,
                SearchHistoryColumns.TIME_SEARCHED_COLUMN + " DESC", maxMatches);

    }
    /**
     * IF NOT EXISTS lets this run on a database that already has the table without error.
     */
    public void createTable(SQLiteDatabase db) {
        StringBuilder sb=new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(SearchHistoryColumns.TABLE_NAME)
                .append(" (")
                .append(SearchHistoryColumns.SEARCH_STRING_COLUMN)
                .append(" TEXT NOT NULL")
                .append(",")
                .append(SearchHistoryColumns.TIME_SEARCHED_COLUMN)
                .append(" LONG NOT NULL);");

        db.execSQL(sb.toString());
    }


    public interface SearchHistoryColumns {
        static final String TABLE_NAME = "searchhistory";
        static final String SEARCH_STRING_COLUMN = "searchstring";
        static final String TIME_SEARCHED_COLUMN = "timesearched";
    }

}
