/*
 * Carries one download task's status, URL, file name, size and local path across a Binder call as
 * a Parcelable. writeToParcel and CREATOR.createFromParcel use the same field order, so the two
 * must always be changed together.
 */
package com.cyvolio.downloadprovider.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ExternTaskInfo implements Parcelable
{
    /**
     * Values meant for mStatus; the class itself never checks that mStatus holds one of them.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_SUCCESS = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_DELETED = 5;

    public int mStatus;
    public String mFileUrl;
    public String mFileName;
    public long mFileSize;
    // pathname of downloaded file in local file system
    public String mFilePath;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Fields are written as int, string, string, long, string, and createFromParcel reads them
        // back in exactly this sequence; flags is not used.
        dest.writeInt(mStatus);
        dest.writeString(mFileUrl);
        dest.writeString(mFileName);
        dest.writeLong(mFileSize);
        dest.writeString(mFilePath);
    }

    public static final Parcelable.Creator<ExternTaskInfo> CREATOR = new Parcelable.Creator<ExternTaskInfo>()
    {
        @Override
        public ExternTaskInfo[] newArray(int size)
        {
            return new ExternTaskInfo[size];

        }

        @Override
        public ExternTaskInfo createFromParcel(Parcel source)
        {
            // NOTE: don't change the read order!
            ExternTaskInfo result = new ExternTaskInfo();
            result.mStatus = source.readInt();
            result.mFileUrl = source.readString();
            result.mFileName = source.readString();
            result.mFileSize = source.readLong();
            result.mFilePath = source.readString();
            return result;
        }
    };
}
