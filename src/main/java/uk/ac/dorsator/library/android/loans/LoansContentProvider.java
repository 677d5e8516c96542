/*
 * Resolves both URI shapes to one WHERE clause in where(), so query, update and delete share one
 * path, while insert accepts only the collection URI. Each write calls notifyChange, which stays
 * silent while a transaction is open. applyBatch wraps the framework's per-operation dispatch in
 * that transaction.
 */
package uk.ac.dorsator.library.android.loans;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * Holds the account's loans (table "loans" in "loans.db"). URIs: {@link LoansContract#CONTENT_URI}
 * for all loans and CONTENT_URI/&lt;_id&gt; for one. Every change notifies CONTENT_URI; a batch
 * runs in one transaction and notifies once.
 */
public class LoansContentProvider extends ContentProvider
{
	private static final String TABLE = "loans";
	private static final int MATCH_LOANS = 1;
	private static final int MATCH_LOAN = 2;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(LoansContract.AUTHORITY, "loans", MATCH_LOANS);
		sUriMatcher.addURI(LoansContract.AUTHORITY, "loans/#", MATCH_LOAN);
	}

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate()
	{
		mOpenHelper = new LoansDbOpenHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// where() ANDs a single-loan URI's id into the caller's selection, and selectionArgs pass
		// through untouched because the id is written as a literal.
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		// Registered on CONTENT_URI, not the requested URI, because notifyChange only ever signals
		// CONTENT_URI.
		c.setNotificationUri(getContext().getContentResolver(), LoansContract.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Only the collection URI is accepted, but an _id in values still fixes the row id, which
		// the sync adapter uses to keep ids stable.
		Preconditions.checkArgument(sUriMatcher.match(uri) == MATCH_LOANS, "Cannot insert into URI: %s", uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Throws SQLException on a constraint failure instead of returning -1, so no URI ending in
		// -1 is ever returned.
		long id = db.insertOrThrow(TABLE, null, values);
		notifyChange(db);
		return ContentUris.withAppendedId(LoansContract.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(TABLE, values, where(uri, selection), selectionArgs);
		notifyChange(db);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(TABLE, where(uri, selection), selectionArgs);
		notifyChange(db);
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentProviderResult[] results;
		db.beginTransaction();
		try {
			// The superclass sends each operation to this provider's insert, update or delete,
			// which use the same database and so join this transaction, skipping their own
			// notifications.
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		}
		finally {
			// If an operation throws, setTransactionSuccessful is never reached and endTransaction
			// rolls back the whole batch.
			db.endTransaction();
		}
		// Reached only after a committed batch, when inTransaction is false again, so observers
		// hear of it once.
		notifyChange(db);
		return results;
	}

	private static String where(Uri uri, String selection)
	{
		switch (sUriMatcher.match(uri)) {
			case MATCH_LOANS:
				return selection;
			case MATCH_LOAN:
				// Example: loans/7 with selection "renew_state=1" becomes "(renew_state=1) AND
				// (_id=7)"; a null selection gives just "_id=7".
				return DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=" + ContentUris.parseId(uri));
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/** Notifies CONTENT_URI, except inside a batch (which notifies once at its end). */
	private void notifyChange(SQLiteDatabase db)
	{
		if (!db.inTransaction()) {
			getContext().getContentResolver().notifyChange(LoansContract.CONTENT_URI, null, false);
		}
	}

	private static final class LoansDbOpenHelper extends SQLiteOpenHelper
	{
		LoansDbOpenHelper(Context context)
		{
			super(context, "loans.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// renew_state defaults to IDLE's ordinal, so a loan inserted without it is not queued
			// for renewal.
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "authors TEXT, "
					+ "checkout_date INTEGER, "
					+ "due_date INTEGER, "
					+ "dewey_decimal_code TEXT, "
					+ "holding_key TEXT, "
					+ "link TEXT, "
					+ "name TEXT, "
					+ "publication_date TEXT, "
					+ "publisher TEXT, "
					+ "renewal_count INTEGER, "
					+ "renewal_error TEXT, "
					+ "renew_state INTEGER NOT NULL DEFAULT " + LoansContract.LoansTable.SyncState.IDLE.ordinal() + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
