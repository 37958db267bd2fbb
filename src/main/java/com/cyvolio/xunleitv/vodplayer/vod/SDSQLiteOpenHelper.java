package com.cyvolio.xunleitv.vodplayer.vod;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * Opens a database file at any full path, not only the app's own database folder.
 */
public abstract class SDSQLiteOpenHelper {
	private static final String TAG = SDSQLiteOpenHelper.class.getSimpleName();

	private final Context mContext;
	public final String mFullName;
	private final SQLiteDatabase.CursorFactory mFactory;
	private final int mNewVersion;

	private boolean mIsInitializing = false;

	/**
	 * Opens or creates the database at the given full path and calls {@link #onCreate}
	 * when the database has not been created yet, or {@link #onUpgrade} when its version differs.
	 * 
	 * @param context to use to open or create the database
	 * @param fullnamepath full path of the database file, or null for an in-memory database
	 * @param factory to use for creating cursor objects, or null for the default
	 * @param version number of the database
	 */
	public SDSQLiteOpenHelper(Context context, String fullnamepath, SQLiteDatabase.CursorFactory factory,
			int version) {
		mContext = context;
		mFullName = fullnamepath;
		mFactory = factory;
		mNewVersion = version;

		SQLiteDatabase db = null;
		if (mFullName == null) {
			// With a null path the database is in memory. It is closed at the end of the
			// constructor, so any tables onCreate makes are lost.
			db = SQLiteDatabase.create(null);
		} else {
			try {
				Log.d("DB", "path:"+mFullName);
				db = SQLiteDatabase.openOrCreateDatabase(mFullName, mFactory);
				// If opening fails, the constructor returns without calling onCreate. Later calls
				// then open or create an empty file.
				if (db == null)
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d("DB", "catch exception");
				return;
			}
			catch (Throwable e)
			{
				return;
			}
		}

		int current_version = db.getVersion();
		if (current_version != mNewVersion) {
			db.beginTransaction();
			try {
				// onCreate runs when the stored version is 0, onUpgrade for any other different
				// version, inside a transaction.
				if (current_version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, current_version, mNewVersion);
				}
				db.setVersion(mNewVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		db.close();
	}

	/**
	 * Opens or creates the database for reading and writing and calls {@link #onOpen}.
	 * 
	 * @return a read/write database object
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Blocks re-entry from onOpen on the same thread. The flag is cleared in finally, so one
		// failure does not lock out later calls.
		if (mIsInitializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			mIsInitializing = true;
			db = SQLiteDatabase.openOrCreateDatabase( mFullName, mFactory );
			onOpen(db);
			success = true;
		} finally {
			mIsInitializing = false;
			if (success) {
				// The caller owns the returned database and must close it. If onOpen throws, the
				// database is closed and the exception propagates.
				return db;
			} else {
				if (db != null)
					db.close();
			}
		}
		return db;
	}
	
	public int getVersion()
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mFullName, mFactory);
			int nversion = db.getVersion();
			db.close(); 
			return nversion;
		}catch (SQLiteException e)
		{
			e.printStackTrace();
			// Failure also returns 0, which looks the same as a database that has never been
			// created.
			return 0;
		}
		
	}
	
	public void setVersion(int nversion)
	{
		SQLiteDatabase db = null;
		db = SQLiteDatabase.openOrCreateDatabase(mFullName, mFactory);
		db.setVersion(nversion);
		db.close();
	}

	/**
	 * Opens the database read-only and calls {@link #onOpen}.
	 * 
	 * @return a read-only database object
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;

		// Read-only open does not create the file, so this throws if it is missing.
		db = SQLiteDatabase.openDatabase( mFullName, mFactory, SQLiteDatabase.OPEN_READONLY);
		onOpen(db);
		return db;
	}

	/**
	 * Called when the database is created for the first time. This is where the creation of tables
	 * and the initial population of the tables should happen.
	 * 
	 * @param db The database.
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Called when the database needs to be upgraded.
	 * 
	 * @param db The database.
	 * @param oldVersion The old database version.
	 * @param newVersion The new database version.
	 */
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Called when the database has been opened.
	 * 
	 * @param db The database.
	 */
	public void onOpen(SQLiteDatabase db) {
	}
}
