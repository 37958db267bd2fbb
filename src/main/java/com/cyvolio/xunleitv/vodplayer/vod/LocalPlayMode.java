/*
 * Keeps the playback position and length of a local video file in a content provider table, one
 * row per file name. The constructor restores the row for the file and builds the play path.
 * saveVideoInfo writes the current values back, inserting a row or updating the existing one.
 */
package com.cyvolio.xunleitv.vodplayer.vod;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.vod.model.VideoPlayMode;

public class LocalPlayMode extends VideoPlayMode
{
    private static final String TAG = "LocalPlayMode";
    /**
     * Same authority and path as the constants in DownloadRecordTable.
     */
    private Uri uri = Uri.parse("content://com.cyvolio.cloud.provider/normal_local_play_record");
    private String filePath;
    
    public LocalPlayMode(Context context, String filename, String filePath) 
    {
        super(context, -1);
        
        // Joined with no separator, so filePath must already end with one.
        this.mUrlReady = filePath + filename;
        this.filePath = filePath;
        
        load(filename);
        
        XLLog.log(TAG, "LocalPlayMode filePath="+ this.filePath+ ",fileName="+ this.mFileName);
    }

    @Override
    public void saveVideoInfo()
    {
        ContentValues values = new ContentValues();
        values.put(DownloadRecordTable.LENGHT, mDuration);
        values.put(DownloadRecordTable.PLAY_TIME, mPlayedTime);
        values.put(DownloadRecordTable.TASK_NAME, mFileName);

        ContentResolver resolver = mContext.getContentResolver();

        // Checks whether a row for this name exists to choose between insert and update; a null
        // cursor is treated as none.
        Cursor cr = resolver.query(uri, null, DownloadRecordTable.TASK_NAME
                + "=?", new String[] {
        		mFileName
        }, null);

		if (cr == null || cr.getCount() == 0) {
			resolver.insert(uri, values);
		} else {
			// Updates every row whose name matches, not just one.
			resolver
					.update(uri, values, DownloadRecordTable.TASK_NAME + "=?",
							new String[] {mFileName	});
		}

		if (cr != null) {
			cr.close();
		}
    }

    private void load(String filename) {
        XLLog.log(TAG, "load database filename=" + filename);
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cr = resolver.query(uri, null, DownloadRecordTable.TASK_NAME
                + "=?", new String[] {
            filename
        }, null);
        // Only the first matching row is read; with no row, position and length reset to 0.
        if (cr != null && cr.moveToFirst()) {
        	mFileName = cr.getString(cr.getColumnIndex(DownloadRecordTable.TASK_NAME));
        	mPlayedTime = cr.getInt(cr.getColumnIndex(DownloadRecordTable.PLAY_TIME));
            mDuration = cr.getInt(cr.getColumnIndex(DownloadRecordTable.LENGHT));
        } else {
        	mFileName = filename;
        	mPlayedTime = 0;
            mDuration = 0;
        }
        if (cr != null) {
            cr.close();
        }
    }

	public String getFilePath() {
		return filePath;
	}
}
