/*
 * Reads and writes the downloaded-issue rows through the shared DatabaseHelper, turning each row
 * into a DownloadedIssueModel of issue number and published value. Writes open the writable
 * database and reads the readable one, and each query closes its cursor in a finally block, also
 * when reading a row throws.
 */
package com.lanrevel.magcast.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrevel.magcast.models.DownloadedIssueModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadedIssueRepo {
    private DatabaseHelper databaseHelper;

    public DownloadedIssueRepo(Context context) {
        this.databaseHelper = DatabaseHelper.getInstance(context);
    }

    // Replaces the record of the same issue
    public void insert(DownloadedIssueModel downloadedIssue) {
        // The replace works on the issue_no primary key: inserting issue "12" again deletes the
        // old row and writes the new published value.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_ISSUE_NO, downloadedIssue.getIssueNo());
        values.put(DatabaseHelper.COLUMN_PUBLISHED, downloadedIssue.getPublished());
        db.insertWithOnConflict(DatabaseHelper.TABLE_DOWNLOADED_ISSUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(DownloadedIssueModel downloadedIssue) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Only the issue number is matched; an issue never stored deletes nothing and raises no
        // error.
        db.delete(DatabaseHelper.TABLE_DOWNLOADED_ISSUES, DatabaseHelper.COLUMN_ISSUE_NO + " = ?",
                new String[] { downloadedIssue.getIssueNo() });
    }

    // null when the issue was not downloaded
    public DownloadedIssueModel getDownloadedIssue(String issueNo) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_ISSUES, null, DatabaseHelper.COLUMN_ISSUE_NO + " = ?",
                new String[] { issueNo }, null, null, null);
        try {
            // issue_no is unique, so the first row is the only one there can be.
            if (cursor.moveToFirst()) {
                return readDownloadedIssue(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public List<DownloadedIssueModel> getAllDownloadedIssues() {
        List<DownloadedIssueModel> downloadedIssues = new ArrayList<DownloadedIssueModel>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_ISSUES, null, null, null, null, null, null);
        try {
            // Rows come in whatever order SQLite gives, with no ORDER BY; an empty table gives an
            // empty list, not null.
            while (cursor.moveToNext()) {
                downloadedIssues.add(readDownloadedIssue(cursor));
            }
        } finally {
            cursor.close();
        }
        return downloadedIssues;
    }

    private DownloadedIssueModel readDownloadedIssue(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing instead
        // of handing back -1.
        String issueNo = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_ISSUE_NO));
        int published = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_PUBLISHED));
        return new DownloadedIssueModel(issueNo, published);
    }
}
