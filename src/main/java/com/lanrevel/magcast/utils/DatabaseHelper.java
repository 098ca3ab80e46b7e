/*
 * Opens one SQLite file shared by both repositories, with a table of downloaded issues keyed by
 * issue number and a table of subscription rows without a key.
 */
package com.lanrevel.magcast.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: downloaded issues and stored subscription purchases.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "magcast.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_DOWNLOADED_ISSUES = "downloaded_issues";
    static final String COLUMN_ISSUE_NO = "issue_no";
    static final String COLUMN_PUBLISHED = "published";

    static final String TABLE_SUBSCRIPTIONS = "subscriptions";
    static final String COLUMN_PRODUCT_ID = "product_id";
    static final String COLUMN_PURCHASE_TOKEN = "purchase_token";

    private static DatabaseHelper instance;

    /**
     * Built on first use with the application context, so the helper outlives any activity that
     * asked for it; synchronized so two threads never build two helpers.
     */
    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // issue_no is the primary key, which is what lets DownloadedIssueRepo replace an issue's
        // row instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOADED_ISSUES + " (" + COLUMN_ISSUE_NO + " TEXT PRIMARY KEY, "
                + COLUMN_PUBLISHED + " INTEGER)");
        // No key or unique rule here: the same product id and token can be stored more than once.
        db.execSQL("CREATE TABLE " + TABLE_SUBSCRIPTIONS + " (" + COLUMN_PRODUCT_ID + " TEXT, "
                + COLUMN_PURCHASE_TOKEN + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables with their rows and rebuilds them empty; nothing is
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADED_ISSUES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
        onCreate(db);
    }
}
