package com.cyvolio.xunleitv.vodplayer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.xunleitv.vodplayer.vod.DownloadRecordTable;
import com.cyvolio.xunleitv.vodplayer.vod.SDSQLiteOpenHelper;

import java.io.File;

/**
 * Play records (position and length in ms) in the local_play_record table, one row per episode:
 * its URL and, when it has one, its title (the files of one torrent share the URL). It is used
 * from the main thread and from the player's timer thread, so every access is synchronized.
 */
public class PlayRecordHelper
{
	private static final String TAG = "PlayRecordHelper";
	private static final String DB_NAME = "play_record.db";
	private static final int DB_VERSION = 1;

	private static PlayRecordHelper mInstance = null;

	private final SDSQLiteOpenHelper mOpenHelper;

	public static class PlayRecord
	{
		public int played_time;
	}

	public static synchronized PlayRecordHelper getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new PlayRecordHelper();
		}
		return mInstance;
	}

	private PlayRecordHelper()
	{
		File dbFile = Env.getContext().getDatabasePath(DB_NAME);
		dbFile.getParentFile().mkdirs();
		mOpenHelper = new SDSQLiteOpenHelper(Env.getContext(), dbFile.getPath(), null, DB_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadRecordTable.TABLE_NAME + " ("
						+ DownloadRecordTable.TASK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ DownloadRecordTable.TASK_NAME + " TEXT UNIQUE, "
						+ DownloadRecordTable.PLAY_TIME + " INTEGER, "
						+ DownloadRecordTable.LENGHT + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * Inserts the episode's record or updates the one stored for it.
	 */
	public synchronized void insertPlayRecordToDB(EpisodeInfo ep, int sourceType)
	{
		if (ep == null || ep.mUrl == null)
		{
			return;
		}
		ContentValues values = new ContentValues();
		values.put(DownloadRecordTable.TASK_NAME, key(ep));
		values.put(DownloadRecordTable.PLAY_TIME, ep.mCurPlayPos);
		values.put(DownloadRecordTable.LENGHT, ep.mDuration);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try
		{
			int rows = db.update(DownloadRecordTable.TABLE_NAME, values, DownloadRecordTable.TASK_NAME + "=?",
					new String[] { key(ep) });
			if (rows == 0)
			{
				db.insert(DownloadRecordTable.TABLE_NAME, null, values);
			}
		}
		finally
		{
			db.close();
		}
		XLLog.log(TAG, "insertPlayRecordToDB : " + ep.mUrl + " , pos = " + ep.mCurPlayPos + " , source = " + sourceType);
	}

	private static String key(EpisodeInfo ep)
	{
		return ep.mTitle == null ? ep.mUrl : ep.mUrl + "\n" + ep.mTitle;
	}

	/**
	 * Returns the record stored for the episode, or null when there is none.
	 */
	public synchronized PlayRecord getRecord(EpisodeInfo ep)
	{
		if (ep == null || ep.mUrl == null)
		{
			return null;
		}
		PlayRecord record = null;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor cr = null;
		try
		{
			cr = db.query(DownloadRecordTable.TABLE_NAME, new String[] { DownloadRecordTable.PLAY_TIME },
					DownloadRecordTable.TASK_NAME + "=?", new String[] { key(ep) },
					null, null, null);
			if (cr.moveToFirst())
			{
				record = new PlayRecord();
				record.played_time = cr.getInt(0);
			}
		}
		finally
		{
			if (cr != null)
			{
				cr.close();
			}
			db.close();
		}
		return record;
	}
}
