/*
 * Stand-in for the policy app's content provider (authority com.samsung.android.sm.policy), another
 * app that can't be had here. It keeps the server's policies in its own SQLite database:
 * policy_list (policyName, policyVersion) and policy_item/<policyName> (item, category). It answers
 * the queries ExcludeListUpdateService makes and takes inserts, so a run or a test loads the
 * server's data through it. The device would have it installed; a run registers it itself.
 */
package com.samsung.android.sm.policy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PolicyProvider extends ContentProvider {
    public static final String AUTHORITY = "com.samsung.android.sm.policy";
    private static final int POLICY_LIST = 1, POLICY_ITEM = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "policy_list", POLICY_LIST);
        uriMatcher.addURI(AUTHORITY, "policy_item/*", POLICY_ITEM);
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SQLiteOpenHelper(getContext(), "policy.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE policy_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "policyName TEXT NOT NULL, policyVersion INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE policy_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "policyName TEXT NOT NULL, item TEXT NOT NULL, category TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case POLICY_LIST:
                return db.query("policy_list", projection, selection, selectionArgs, null, null, sortOrder);
            case POLICY_ITEM:
                String itemSelection = "policyName=?" + (selection == null ? "" : " AND (" + selection + ")");
                String[] itemArgs = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
                itemArgs[0] = uri.getLastPathSegment();
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, itemArgs, 1, selectionArgs.length);
                }
                return db.query("policy_item", projection, itemSelection, itemArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        switch (uriMatcher.match(uri)) {
            case POLICY_LIST:
                id = db.insert("policy_list", null, values);
                break;
            case POLICY_ITEM:
                ContentValues item = new ContentValues(values);
                item.put("policyName", uri.getLastPathSegment());
                id = db.insert("policy_item", null, item);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The policy app's server data is loaded by insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The policy app's server data is loaded by insert");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
