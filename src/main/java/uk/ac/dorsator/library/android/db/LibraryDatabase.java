/*
 * Lazily makes one process-wide open helper for library.db, whose two tables hold search requests
 * and their result rows, linked by search_results.request_id. Any upgrade drops both tables and
 * recreates them, losing stored searches.
 */
package uk.ac.dorsator.library.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The database of search requests and their results.
 */
public final class LibraryDatabase extends AutoClosingDbSQLiteOpenHelper {

	private static LibraryDatabase sInstance;

	private LibraryDatabase(Context context) {
		super(context, "library.db", 1);
	}

	/**
	 * Synchronized so concurrent first calls make a single instance; the static field keeps the
	 * application context, so no activity is held by it.
	 */
	public static synchronized AutoClosingDbSQLiteOpenHelper getOpenHelper(Context context) {
		if (sInstance == null) {
			sInstance = new LibraryDatabase(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE search_requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, "
				+ "query TEXT, query_type INTEGER, hit_count INTEGER NOT NULL DEFAULT 0, "
				+ "results_per_page INTEGER, last_retrieved_page INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE search_results (_id INTEGER PRIMARY KEY AUTOINCREMENT, request_id INTEGER, "
				+ "title TEXT, dewey_code TEXT, link TEXT, publisher TEXT, authors TEXT, date_published TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS search_requests");
		db.execSQL("DROP TABLE IF EXISTS search_results");
		onCreate(db);
	}
}
