/*
 * Owns the app's local SQLite cache. One process-wide helper creates twelve tables on first use;
 * when the schema version changes, it drops them all and recreates them, losing any cached rows.
 * Writers bracket their work with openDatabase and closeDatabase, which hold spanLock and one
 * shared transaction between the two calls, so batched inserts and updates commit together. The
 * two calls must be paired on the same thread. Calling closeDatabase first fails because database
 * is null and the lock is not held.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open run onUpgrade, which discards the contents of every
     * table.
     */
    private static final int DATABASE_VERSION = 19;
    private static final String DATABASE_NAME = "jhjk_everyday";
    private static DatabaseHelper instance = null;
    /**
     * Handle used by openDatabase and closeDatabase. It is non-null only between those two calls,
     * while their transaction is open, and only the thread holding spanLock (taken by openDatabase,
     * released by closeDatabase) uses it: another thread waits there until the span is closed.
     */
    private SQLiteDatabase database;
    private final ReentrantLock spanLock = new ReentrantLock();

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the application Context
     * is kept so the singleton does not hold on to the Context the first caller passed.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Commits the transaction started in openDatabase and closes the shared database.
    public void closeDatabase() {
        // Marking the transaction successful before endTransaction is what commits it; without
        // that step, endTransaction rolls back every write made since openDatabase.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        database = null;
        // The lock is released last, after database is reset to null, so the next thread to
        // acquire it opens a fresh handle and starts its own transaction.
        spanLock.unlock();
    }

    // Returns the shared database, starting a transaction when it is first opened.
    public SQLiteDatabase openDatabase(Context c) {
        spanLock.lock();
        if (database == null) {
            database = DatabaseHelper.getInstance(c).getReadableDatabase();
            // Starts the transaction in immediate rather than exclusive mode; it stays open until
            // closeDatabase commits it, so every statement run through the returned handle in
            // between is part of it.
            database.beginTransactionNonExclusive();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DB_HELPER", "Creating Database");
        db.execSQL("CREATE TABLE admin (id INTEGER, name TEXT, username TEXT, gid INTEGER)");
        db.execSQL("CREATE TABLE notice (id INTEGER, gid INTEGER, timestamp INTEGER, title TEXT, image_uri TEXT, image_path TEXT, info TEXT, link TEXT, is_pushed INTEGER, last_modify_timestamp INTEGER)");
        // TryRepository.loadTryListFromDb reads this table by column position (0 id through 13
        // cancel_timestamp), so this column order must not change without updating that reader.
        // The table has no primary key, so saveTryList looks rows up by id and uid before choosing
        // UPDATE or INSERT.
        db.execSQL("CREATE TABLE try (id INTEGER, uid INTEGER, cid INTEGER, gid INTEGER, name TEXT, " +
                "coach_name TEXT, phone TEXT, image_uri TEXT, image_path TEXT, timestamp INTEGER, confirm_timestamp INTEGER, remark TEXT, close_timestamp INTEGER, cancel_timestamp INTEGER)");
        db.execSQL("CREATE TABLE member (uid INTEGER, gid INTEGER, image_uri TEXT, image_path TEXT, name TEXT, " +
                "phone TEXT, lesson_remain INTEGER, nickname TEXT, sex INTEGER, height INTEGER, id_card TEXT, birthday INTEGER, member_time INTEGER, supplement_uid INTEGER)");
        db.execSQL("CREATE TABLE supplement_users (id INTEGER, image_uri TEXT, image_path TEXT, name TEXT, " +
                "phone TEXT, nickname TEXT, sex INTEGER, height INTEGER, id_card TEXT, birthday INTEGER)");
        db.execSQL("CREATE TABLE member_card (id INTEGER, uid INTEGER, gid INTEGER, tid INTEGER, " +
                "start_time INTEGER, end_time INTEGER, total INTEGER, learnt INTEGER, is_block INTEGER)");
        db.execSQL("CREATE TABLE member_card_type (id INTEGER, gid INTEGER, name TEXT, type INTEGER, price INTEGER)");
        db.execSQL("CREATE TABLE gyms (gid INTEGER PRIMARY KEY, name TEXT, name_en TEXT, logo_uri TEXT, logo_path TEXT, image_uri TEXT, image_path TEXT, video_uri TEXT, location TEXT, tel TEXT, info TEXT, open_time INTEGER, close_time INTEGER, lat INTEGER, lon INTEGER)");
        db.execSQL("CREATE TABLE gymRooms (id INTEGER PRIMARY KEY, gid INTEGER, name TEXT, info TEXT, image_uri TEXT, image_path TEXT)");
        db.execSQL("CREATE TABLE coaches (id INTEGER PRIMARY KEY,gid INTEGER, name TEXT, phone TEXT, title TEXT, info TEXT, image_uri TEXT, image_path TEXT, head_uri TEXT, head_path TEXT, is_blocked INTEGER)");
        db.execSQL("CREATE TABLE star_coaches (id INTEGER PRIMARY KEY,gid INTEGER)");
        db.execSQL("CREATE TABLE suggestions (id INTEGER PRIMARY KEY, gid INTEGER, contents TEXT, timestamp INTEGER, phone TEXT, nickname TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores the version numbers. Every upgrade drops each table, including one named works
        // that onCreate never makes, then calls onCreate for a clean schema; IF EXISTS keeps a
        // drop from failing when its table is absent.
        Log.d("DB_HELPER", "Recreating Database");
        db.execSQL("DROP TABLE IF EXISTS admin;");
        db.execSQL("DROP TABLE IF EXISTS notice;");
        db.execSQL("DROP TABLE IF EXISTS try;");
        db.execSQL("DROP TABLE IF EXISTS member");
        db.execSQL("DROP TABLE IF EXISTS supplement_users");
        db.execSQL("DROP TABLE IF EXISTS member_card");
        db.execSQL("DROP TABLE IF EXISTS member_card_type");
        db.execSQL("DROP TABLE IF EXISTS gyms;");
        db.execSQL("DROP TABLE IF EXISTS gymRooms;");
        db.execSQL("DROP TABLE IF EXISTS coaches;");
        db.execSQL("DROP TABLE IF EXISTS star_coaches");
        db.execSQL("DROP TABLE IF EXISTS suggestions");
        db.execSQL("DROP TABLE IF EXISTS works");
        onCreate(db);
    }
}
