/*
 * Plain record of one file in a BT task: path, name, sizes, index, download flag, state and
 * failure code. sync overwrites this object with another's values, and toString gives a one-line
 * dump for logging.
 */
package com.cyvolio.downloadprovider.task.bt;

public class BtTaskItemFileInfo {
	// mState的取值
	public static final int WAITING = 0; // 排队中
	public static final int RUNNING = 1; // 进度中
	public static final int PAUSED = 2; // 暂停
	public static final int SUCCESS = 3; // 成功
	public static final int FAILED = 4; // 失败
	public static final int DELETED = 5; // 删除

	public String mFilePath;// 文件的完全路径
	public String mFileName;// 文件名
	public long mFileSize; // 文件大小
	public long mDonwloadedFileSize; // 已经下载完的该文件的大小
	public int mTaskId;
	public int mFileIndex;
	public boolean mNeedDonwload; // true表示需要下载，false表示不需要下载
	/**
	 * Holds one of the constants above, from WAITING (0) to DELETED (5).
	 */
	public int mState;
	public int mFailedCode;

	/**
	 * Copies all nine instance fields, so afterwards the two objects match field by field;
	 * otherInfo must not be null.
	 */
	public void sync(BtTaskItemFileInfo otherInfo) {
		mTaskId = otherInfo.mTaskId;
		mFileIndex = otherInfo.mFileIndex;
		mNeedDonwload = otherInfo.mNeedDonwload;
		mState = otherInfo.mState;
		mFileName = otherInfo.mFileName;
		mFilePath = otherInfo.mFilePath;
		mFileSize = otherInfo.mFileSize;
		mDonwloadedFileSize = otherInfo.mDonwloadedFileSize;
		mFailedCode = otherInfo.mFailedCode;
	}

	/**
	 * 调试用
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(" mTaskId:").append(mTaskId);
		result.append(" mFileIndex:").append(mFileIndex);
		result.append(" mNeedDonwload:").append(mNeedDonwload);
		result.append(" mState:").append(mState);
		result.append(" mFileName:").append(mFileName);
		result.append(" mFilePath:").append(mFilePath);
		result.append(" mFileSize:").append(mFileSize);
		// The label reads mDownloadSize, but the value printed is mDonwloadedFileSize.
		result.append(" mDownloadSize:").append(mDonwloadedFileSize);
		result.append(" mFailedCode:").append(mFailedCode);
		return result.toString();
	}

}
