/*
 * Stores each task's AdditionInfo as a Java-serialized object in its own file, named by the task
 * id, under files/addition_info. Reads, writes and deletes are synchronized on the controller. A
 * task with no file, or a file that fails to load, reads as null, so callers treat both as having
 * no extra data.
 */
package com.cyvolio.downloadprovider.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Per-task extra data the engine does not keep (origin bytes, accelerator flags and byte counts,
 * cid/gcid, poster, seen, VOD flag, referer, timing), one file per task id under the app's files
 * dir, so it survives a restart.
 */
public class AdditionInfoController
{
    private static final String DIR_NAME = "addition_info";

    private static AdditionInfoController sInstance;

    private final File mDir;

    public static class AdditionInfo implements Serializable
    {
        /**
         * Kept fixed so files written earlier still load after compatible field changes. Changing
         * it makes every stored file fail to read, and each read returns null.
         */
        private static final long serialVersionUID = 1L;

        public int mTaskId;
        public int mMode;
        public int mSeen;
        public int mVodFlag;
        public int mTaskReportType;
        public int mMaxSpeed;
        public long mTotaltime;
        public long mFileSize;
        public long mOrginSize;
        public long mHighSpeedChannelDownloadSize;
        public long mLiXianAccelerateDownloadSize;
        public String mXlTwoDimensionCodeFrom;
        public String mCid;
        public String mGcid;
        public String mPosterUrl;
        public String mRefUrl;
        /**
         * Private and set only through the two setters below, so a done flag always changes
         * together with its byte count.
         */
        private boolean mHighSpeedDone;
        private boolean mLiXianAccelerateDone;

        public AdditionInfo(int taskId, int mode, long orginSize, int seen, int vodFlag)
        {
            mTaskId = taskId;
            mMode = mode;
            mOrginSize = orginSize;
            mSeen = seen;
            mVodFlag = vodFlag;
        }

        public void setHighSpeedInfo(long size, boolean done)
        {
            mHighSpeedChannelDownloadSize = size;
            mHighSpeedDone = done;
        }

        public void setLiXianAccelerateInfo(long size, boolean done)
        {
            mLiXianAccelerateDownloadSize = size;
            mLiXianAccelerateDone = done;
        }

        public boolean isHighSpeedDone()
        {
            return mHighSpeedDone;
        }

        public boolean isLiXianAccelerateDone()
        {
            return mLiXianAccelerateDone;
        }
    }

    private AdditionInfoController(Context context)
    {
        // mkdirs does no harm when the dir already exists. Its result is not checked, so a failure
        // shows up only as failed writes later.
        mDir = new File(context.getFilesDir(), DIR_NAME);
        mDir.mkdirs();
    }

    public static synchronized AdditionInfoController getInstance(Context context)
    {
        // A non-null context always builds a fresh controller. A null context returns the current
        // one, and throws in the constructor if none exists yet.
        if (sInstance == null || context != null)
        {
            sInstance = new AdditionInfoController(context);
        }
        return sInstance;
    }

    public synchronized AdditionInfo readAdditionInfo(int taskId)
    {
        // The file name is the task id in decimal, e.g. task 42 is stored as addition_info/42.
        File file = new File(mDir, String.valueOf(taskId));
        if (!file.exists())
        {
            return null;
        }
        // try-with-resources closes the stream on both the success path and the failure path.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (AdditionInfo) in.readObject();
        }
        catch (Exception e)
        {
            // Also covers I/O errors, a class that no longer matches, and a file holding another
            // type (ClassCastException).
            return null;
        }
    }

    public synchronized void writeAdditionInfo(AdditionInfo info)
    {
        if (info == null)
        {
            return;
        }
        // FileOutputStream truncates any earlier file for this task, so the new object replaces
        // it. A failure is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDir, String.valueOf(info.mTaskId)))))
        {
            out.writeObject(info);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void deleteAdditionInfo(int taskId)
    {
        // The delete result is ignored; deleting a task that has no file does nothing.
        new File(mDir, String.valueOf(taskId)).delete();
    }
}
