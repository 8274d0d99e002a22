package com.talvario.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the user's friends (table app_friends). All callers share one writable
 * connection.
 */
class FriendManagerDb extends SQLiteOpenHelper {
    private static SQLiteDatabase sDatabase = null;

    private FriendManagerDb(Context context) {
        super(context, "friends.ui.talvario.db", null, 1);
    }

    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (sDatabase == null) {
            sDatabase = new FriendManagerDb(context).getWritableDatabase();
        }
        return sDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names and order follow FriendManager's APP_FRIEND_COLUMNS; gender is NULL when
        // unknown and badge slots are NULL when empty.
        db.execSQL("CREATE TABLE app_friends(id INTEGER not null primary key, name TEXT, email TEXT, " +
                "score REAL default 0, rank INTEGER default 0, photo_url TEXT, ehash TEXT, " +
                "gender INTEGER default null," +
                "badge_handle_0 TEXT, badge_text_0 TEXT," +
                "badge_handle_1 TEXT, badge_text_1 TEXT," +
                "badge_handle_2 TEXT, badge_text_2 TEXT," +
                "badge_handle_3 TEXT, badge_text_3 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The friends are a cache of the server's list, so an upgrade starts empty.
        db.execSQL("DROP TABLE IF EXISTS app_friends");
        onCreate(db);
    }
}
