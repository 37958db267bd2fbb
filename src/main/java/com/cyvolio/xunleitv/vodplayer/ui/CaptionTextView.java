package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.vodplayer.vod.ReadUnknowCodeTxt;
import com.cyvolio.xunleitv.vodplayer.vod.SDSQLiteOpenHelper;
import com.cyvolio.xunleitv.vodplayer.vod.TimedTextFileFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the caption line for the current play time. A caption file (SRT, UTF-8 or GBK) is read
 * into a caption table once; each progress tick looks up the cue that covers the time.
 */
public class CaptionTextView extends TextView implements TimedTextFileFormat {
    private static final String TAG = "CaptionTextView";
    private static final String TABLE = "caption";
    private static final Pattern TIME_LINE = Pattern
            .compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    private SDSQLiteOpenHelper mCaptionDB;
    private boolean mHasCaption = false;

    public CaptionTextView(Context context) {
        super(context);
    }

    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the caption file at path and starts showing it.
     */
    public void setVideoCaptionPath(String path) {
        ReadUnknowCodeTxt reader = new ReadUnknowCodeTxt();
        String charset = reader.isUTF8(reader.readTxtFile(path)) ? "UTF-8" : "GBK";
        mHasCaption = loadFileToDB(path, charset, getContext());
        setText("");
        setVisibility(mHasCaption ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the cue that covers ms, or nothing between cues.
     */
    public void loadText(int ms) {
        if (!mHasCaption) {
            return;
        }
        String text = "";
        SQLiteDatabase db = getCaptionDB().getWritableDatabase();
        try {
            Cursor cr = db.query(TABLE, new String[] { "text" }, "start_time<=? AND end_time>=?",
                    new String[] { String.valueOf(ms), String.valueOf(ms) }, null, null, "start_time", "1");
            if (cr.moveToFirst()) {
                text = cr.getString(0);
            }
            cr.close();
        } finally {
            db.close();
        }
        setText(text);
    }

    public void close() {
        mHasCaption = false;
        setText("");
        setVisibility(View.GONE);
    }

    @Override
    public boolean loadFileToDB(String filePath, String UTF8ornot, Context context) {
        SQLiteDatabase db = getCaptionDB().getWritableDatabase();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), UTF8ornot));
            db.beginTransaction();
            try {
                db.delete(TABLE, null, null);
                String line;
                ContentValues cue = null;
                StringBuilder text = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    Matcher m = TIME_LINE.matcher(line);
                    if (m.find()) {
                        cue = new ContentValues();
                        cue.put("start_time", toMs(m, 1));
                        cue.put("end_time", toMs(m, 5));
                        text.setLength(0);
                    } else if (line.length() == 0) {
                        insertCue(db, cue, text);
                        cue = null;
                    } else if (cue != null) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        text.append(line);
                    }
                }
                insertCue(db, cue, text);
                reader.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            XLLog.log(TAG, "loadFileToDB failed : " + e);
            return false;
        } finally {
            db.close();
        }
    }

    private static void insertCue(SQLiteDatabase db, ContentValues cue, StringBuilder text) {
        if (cue != null && text.length() > 0) {
            cue.put("text", text.toString());
            db.insert(TABLE, null, cue);
        }
    }

    private static int toMs(Matcher m, int first) {
        return Integer.parseInt(m.group(first)) * 3600000 + Integer.parseInt(m.group(first + 1)) * 60000
                + Integer.parseInt(m.group(first + 2)) * 1000 + Integer.parseInt(m.group(first + 3));
    }

    private SDSQLiteOpenHelper getCaptionDB() {
        if (mCaptionDB == null) {
            String path = new File(getContext().getCacheDir(), "caption.db").getPath();
            mCaptionDB = new SDSQLiteOpenHelper(getContext(), path, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                            + " (start_time INTEGER, end_time INTEGER, text TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return mCaptionDB;
    }
}
