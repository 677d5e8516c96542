package uk.ac.dorsator.library.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

/**
 * An {@link SQLiteOpenHelper} whose databases are handed out with a reference of their own:
 * each {@link #getWritableDatabase()} or {@link #getReadableDatabase()} must be balanced by
 * closing the database, or by closing a cursor queried from it, which closes its database too.
 */
public abstract class AutoClosingDbSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final SQLiteDatabase.CursorFactory CURSOR_FACTORY = new SQLiteDatabase.CursorFactory() {
		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			return new AutoCloseDbCursor(db, driver, editTable, query);
		}
	};

	protected AutoClosingDbSQLiteOpenHelper(Context context, String name, int version) {
		super(context, name, CURSOR_FACTORY, version);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		final SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		final SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	/**
	 * A cursor which closes its database when it is closed.
	 */
	public static class AutoCloseDbCursor extends SQLiteCursor {
		private final SQLiteDatabase mDatabase;

		AutoCloseDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
			mDatabase = db;
		}

		@Override
		public void close() {
			final boolean wasClosed = isClosed();
			super.close();
			if (!wasClosed) {
				mDatabase.close();
			}
		}

		/**
		 * Closes the cursor, leaving its database open for the caller to close.
		 */
		public void closeCursorOnly() {
			super.close();
		}
	}
}
