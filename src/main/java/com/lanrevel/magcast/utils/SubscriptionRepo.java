/*
 * Keeps purchased subscriptions as product id and token rows in the shared database and reads them
 * back as MCSubscriptionModel lists, either all rows or those with one token. Both reads hand
 * their cursor to readSubscriptions, which owns closing it.
 */
package com.lanrevel.magcast.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrevel.magcast.models.MCSubscriptionModel;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionRepo {
    private DatabaseHelper databaseHelper;

    public SubscriptionRepo(Context context) {
        this.databaseHelper = DatabaseHelper.getInstance(context);
    }

    public void insert(MCSubscriptionModel subscription) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_PRODUCT_ID, subscription.getProductId());
        values.put(DatabaseHelper.COLUMN_PURCHASE_TOKEN, subscription.getPurchaseToken());
        // A plain insert appends: storing the same pair twice gives two rows, and both come back
        // from the reads.
        db.insert(DatabaseHelper.TABLE_SUBSCRIPTIONS, null, values);
    }

    public List<MCSubscriptionModel> getAllSubscriptions() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(DatabaseHelper.TABLE_SUBSCRIPTIONS, null, null, null, null, null, null);
        return readSubscriptions(cursor);
    }

    public List<MCSubscriptionModel> getAllSubscriptionsByPurchaseToken(String purchaseToken) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The token is bound as an argument, so its characters never change the SQL; no match
        // gives an empty list.
        Cursor cursor = db.query(DatabaseHelper.TABLE_SUBSCRIPTIONS, null, DatabaseHelper.COLUMN_PURCHASE_TOKEN + " = ?",
                new String[] { purchaseToken }, null, null, null);
        return readSubscriptions(cursor);
    }

    private List<MCSubscriptionModel> readSubscriptions(Cursor cursor) {
        List<MCSubscriptionModel> subscriptions = new ArrayList<MCSubscriptionModel>();
        // The cursor is closed in finally even when a column lookup throws, so callers must not
        // touch it after this call.
        try {
            while (cursor.moveToNext()) {
                String productId = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_PRODUCT_ID));
                String purchaseToken = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_PURCHASE_TOKEN));
                subscriptions.add(new MCSubscriptionModel(productId, purchaseToken));
            }
        } finally {
            cursor.close();
        }
        return subscriptions;
    }
}
