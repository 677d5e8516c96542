/*
 * Creates the items.db schema of four tables: items keyed by a unique link_id, holdings and saved
 * rows that point at it through item_link_id, and cover images keyed by a unique key. getInstance
 * shares one helper per process, and any schema version change drops every table and recreates
 * them empty.
 */
package uk.ac.dorsator.library.android.items;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemsDbOpenHelper extends SQLiteOpenHelper
{
    /**
     * Must name every table onCreate makes, or onUpgrade leaves an old table in place and the
     * following CREATE TABLE fails on it.
     */
    private static final String[] TABLES = { "items", "holdings", "saved", "cover_images" };
    private static ItemsDbOpenHelper sInstance;

    private ItemsDbOpenHelper(Context context)
    {
        super(context, "items.db", null, 1);
    }

    public static synchronized ItemsDbOpenHelper getInstance(Context context)
    {
        if (sInstance == null) {
            // The application context keeps the shared helper from holding on to whichever
            // Activity called first.
            sInstance = new ItemsDbOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override public void onCreate(SQLiteDatabase db)
    {
        // meta_status defaults to 0, the ordinal of Status.NEW, so a newly inserted item starts as
        // NEW.
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " link_id TEXT NOT NULL UNIQUE, title TEXT, authors TEXT, edition TEXT, isbn TEXT,"
                + " publisher TEXT, series TEXT, date TEXT, meta_status INTEGER NOT NULL DEFAULT 0,"
                + " meta_last_update_time INTEGER, meta_last_update_result TEXT)");
        db.execSQL("CREATE TABLE holdings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " item_link_id TEXT NOT NULL, location TEXT, collection TEXT, dewey TEXT,"
                + " availability TEXT, due_date TEXT)");
        db.execSQL("CREATE TABLE saved (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " item_link_id TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE cover_images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " key TEXT NOT NULL UNIQUE, image_bytes BLOB, meta_state INTEGER NOT NULL DEFAULT 0,"
                + " meta_last_fetch_result INTEGER, meta_last_used_time INTEGER)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
