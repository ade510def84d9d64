/*
 * Exposes the purchased table through a content provider backed by SetlistHelperDatabase, and
 * offers static helpers that read and write purchase records through a ContentResolver instead of
 * the database directly. insert and update write rows and notify observers of the request URI, and
 * query registers that URI on the cursor it returns, so observers re-query after each change. The
 * static write helpers first call isProductAlreadyPurchased to choose between inserting a row and
 * rewriting existing rows through CONTENT_URI. getPurchasedItem maps the stored rows to a
 * PurchasedProduct level.
 */
package com.app.slh.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.app.slh.Consts;
import com.app.slh.Consts.PurchaseState;
import com.app.slh.Consts.PurchasedProduct;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.helpers.DateConverter;

public class PurchaseProvider extends ContentProvider {
    // A single purchased product, addressed by its product id
    public static final int PRODUCT_ID = 120;
    // All purchased items
    public static final int PURCHASES=100;

    public static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    public static final String PURCHASED_ORDER_ID_COL = "_id";
    public static final String PURCHASED_PRODUCT_ID_COL = "productId";
    public static final String PURCHASED_STATE_COL = "state";
    public static final String PURCHASED_PURCHASE_TIME_COL = "purchaseTime";
    /**
     * Projection used by the static helpers; getPurchasedItem needs the product id and state
     * columns from it, and getColumnIndexOrThrow fails when either is absent.
     */
    public static final String[] PURCHASED_COLUMNS = new String[] { PURCHASED_ORDER_ID_COL,
            PURCHASED_PRODUCT_ID_COL, PURCHASED_STATE_COL, PURCHASED_PURCHASE_TIME_COL};

    private static final String AUTHORITY = "com.app.slh.contentprovider.PurchaseProvider";
    private static final String PURCHASED_BASE_PATH = "puchase";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + PURCHASED_BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/purchase";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/purchase";
    /**
     * Unmatched URIs yield NO_MATCH (-1), which sends each method to its default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, PURCHASED_BASE_PATH, PURCHASES);
        // The * wildcard matches any single path segment, so product ids here need not be numeric,
        // unlike the # patterns of the setlist providers.
        sURIMatcher.addURI(AUTHORITY, PURCHASED_BASE_PATH+"/*", PRODUCT_ID);
    }
    private SetlistHelperDatabase mDB;

    @Override
    public boolean onCreate() {
        // Each operation asks this helper for a readable or writable database when it runs.
        mDB = new SetlistHelperDatabase(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();

        switch (uriType) {
            case PURCHASES:
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value
                // still goes into the returned path.
                long id = sqlDB.insert(PURCHASED_ITEMS_TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned Uri is relative, made of the base path and the row id (row 3 gives
                // the base path plus "/3"), with no content scheme or authority.
                return Uri.parse(PURCHASED_BASE_PATH + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder queryPurchaseItemsBuilder = new SQLiteQueryBuilder();
        queryPurchaseItemsBuilder.setTables(PURCHASED_ITEMS_TABLE_NAME);

        switch(sURIMatcher.match(uri))
        {
            case PRODUCT_ID:
                // appendWhereEscapeString quotes the last segment as an SQL string literal, so a
                // segment abc becomes productId='abc' and any quote inside it is doubled.
                queryPurchaseItemsBuilder.appendWhere(PURCHASED_PRODUCT_ID_COL + "=");
                queryPurchaseItemsBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            // The collection URI and any unmatched URI run unfiltered apart from the caller's
            // selection, so unknown URIs do not throw here.
            case PURCHASES:
            default:
                break;
        }
        Cursor cursor = queryPurchaseItemsBuilder.query(mDB.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);

        // Registering the request URI lets the notifyChange calls in insert and update reach
        // observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns true once any row holds a non-empty product id, whichever product it names. A null
     * cursor, or any exception (which is logged), yields false.
     */
    public static boolean isProductAlreadyPurchased(ContentResolver cr)
    {
        try {
            Uri uri = Uri.parse(CONTENT_URI + "/");
            Cursor cursor = cr.query(uri,
                PURCHASED_COLUMNS, null, null, null);

            boolean productExists = false;

            if(cursor == null)
            {
                return false;
            }
            else {
                try {
                    String columnName = PURCHASED_PRODUCT_ID_COL;
                    // Throws when the projection lacks productId; the outer catch then turns that
                    // into false.
                    int colIndex = cursor.getColumnIndexOrThrow(columnName);
                    while (cursor.moveToNext()){
                            String productName = cursor.getString(colIndex);
                            if(productName != null && productName.isEmpty() == false) {
                                productExists = true;
                            }
                        }
                    return productExists;
                }
                finally {
                    cursor.close();
                }
            }
        }
        catch( Exception ex) {
            Log.e("updatePurchasedItemsv", "updatePurchasedItems eror: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Scans rows in cursor order and returns on the first row that matches a rule. lyricandsetlist
     * or full_subscription in state PURCHASED gives FULL. override_full_subscription in any state
     * gives OVERRIDE_FULL. setlist or basic_purchase in state PURCHASED gives BASIC. With no
     * matching row, an empty table or a null cursor the result is NONE. Exceptions are not caught
     * here; the finally block only closes the cursor.
     */
    public static PurchasedProduct getPurchasedItem(ContentResolver cr)
    {
        Cursor cursor = null;
        PurchasedProduct returnValue = Consts.PurchasedProduct.NONE;
        try {
            Uri uri = Uri.parse(CONTENT_URI + "/");
             cursor = cr.query(uri, PURCHASED_COLUMNS, null, null, null);

            if (cursor == null) {
                return Consts.PurchasedProduct.NONE;
            } else {
                String columnName = PURCHASED_PRODUCT_ID_COL;
                int colIndex = cursor.getColumnIndexOrThrow(columnName);
                columnName=PURCHASED_STATE_COL;
                int colIndexState = cursor.getColumnIndexOrThrow(columnName);
                while (cursor.moveToNext()) {
                    String productName = cursor.getString(colIndex);
                    int state=cursor.getInt(colIndexState);

                    // The stored state is the enum ordinal written by the update helpers, so for
                    // example 0 maps back to the first PurchaseState constant.
                    PurchaseState stateEnum=PurchaseState.values()[state];
                    if((
                        productName.equals("lyricandsetlist") ||
                        productName.equals("full_subscription")) &&
                        stateEnum == PurchaseState.PURCHASED) {
                        return PurchasedProduct.FULL;
                    }
                    else
                    {
                        if(productName.equals("override_full_subscription"))
                        {
                            return PurchasedProduct.OVERRIDE_FULL;
                        }
                        else {
                            if ((productName.equals("setlist") || productName.equals("basic_purchase"))&&
                                    stateEnum == PurchaseState.PURCHASED )
                            {
                                return PurchasedProduct.BASIC;
                            } else {
                                returnValue = Consts.PurchasedProduct.NONE;
                            }
                        }
                    }
                }
            }
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return returnValue;
    }

    /**
     * Writes the state ordinal and the product id. A newly inserted row also gets the current UTC
     * time in milliseconds, while an update leaves the existing time in place. The update passes a
     * null where clause to the collection URI, so every row in the table is rewritten with these
     * values.
     */
    public static void updatePurchasedState(ContentResolver cr, PurchaseState state, String productId) {
        try {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_STATE_COL, state.ordinal());
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            if (isProductAlreadyPurchased(cr) == false) {
                values.put(PURCHASED_PURCHASE_TIME_COL, DateConverter.getCurrentUTCDate().getTime());
                cr.insert(CONTENT_URI, values);
            } else {
                String where = null;
                cr.update(CONTENT_URI, values, where, null);
            }
        }
        catch(Exception ex)
        {
            Log.e("updatePurchasedItemsv", "updatePurchasedItems eror: " + ex.getMessage());
        }

    }




    /**
     * Makes the same insert-or-update choice as updatePurchasedState, but the caller supplies the
     * purchase time, and developerPayload is stored in the _id column.
     */
    public static void updatePurchasedItems(ContentResolver cr,String productId, PurchaseState state, String developerPayload, long purchaseTime) {
        try {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_ORDER_ID_COL, developerPayload);
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_STATE_COL, state.ordinal());
            values.put(PURCHASED_PURCHASE_TIME_COL, purchaseTime);

            if (isProductAlreadyPurchased(cr) == false) {
                cr.insert(CONTENT_URI, values);
            } else {
                String where = null;
                cr.update(CONTENT_URI, values, where, null);
            }
        }
        catch(Exception ex)
        {
            Log.e("updatePurchasedItemsv", "updatePurchasedItems eror: " + ex.getMessage());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs)
    {
        int uriType;
        int rowsUpdated = 0;

        try {

            // Any exception, including the IllegalArgumentException for an unknown URI, is logged
            // instead of thrown, and rowsUpdated is returned as it stood.
            uriType = sURIMatcher.match(uri);
            SQLiteDatabase sqlDB = mDB.getWritableDatabase();
            String id;

            switch (uriType) {
                case PURCHASES:
                    rowsUpdated = sqlDB.update(PURCHASED_ITEMS_TABLE_NAME, values,
                            where, whereArgs);
                    break;
                case PRODUCT_ID:
                    // sqlEscapeString wraps the segment in single quotes so it can be concatenated
                    // into the clause; for example basic gives productId='basic'.
                    id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                    if (TextUtils.isEmpty(where)) {
                        rowsUpdated = sqlDB.update(PURCHASED_ITEMS_TABLE_NAME, values,
                                PURCHASED_PRODUCT_ID_COL + "=" + id, null);
                    } else {
                        // The caller's where is ANDed after the id test, and whereArgs bind only
                        // the placeholders in that where.
                        rowsUpdated = sqlDB.update(PURCHASED_ITEMS_TABLE_NAME, values,
                                PURCHASED_PRODUCT_ID_COL + "=" + id
                                        + " and "
                                        + where,
                                whereArgs);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // Reached only when the update did not throw, so observers are not notified after a
            // logged failure.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        catch(Exception ex)
        {
            Log.e("updatePurchasedItemsv", "updatePurchasedItems eror: " + ex.getMessage());
        }


        return rowsUpdated;
    }

}
