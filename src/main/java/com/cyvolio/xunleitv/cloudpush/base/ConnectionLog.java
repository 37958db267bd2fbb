/*
 * Opens the log file in append mode when constructed, so each new instance continues the existing
 * file. Every println writes one timestamped line and flushes it at once, so the line is on disk
 * even if the process dies right after.
 */
package com.cyvolio.xunleitv.cloudpush.base;

import com.cyvolio.common.config.PathConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Append-only log of the push connection, one time-stamped line per event, kept in
 * PathConfig.getLogDir().
 */
public class ConnectionLog {
	private static final String FILE_NAME = "push_connection.log";
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private final String mPath;
	private final BufferedWriter mWriter;

	public ConnectionLog() throws IOException {
		mPath = new File(PathConfig.getLogDir(), FILE_NAME).getPath();
		mWriter = new BufferedWriter(new FileWriter(mPath, true));
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * Synchronized because SimpleDateFormat is not thread-safe, and lines from concurrent callers
	 * would otherwise interleave.
	 */
	public synchronized void println(String message) throws IOException {
		mWriter.write(mFormat.format(new Date()) + " " + message);
		mWriter.newLine();
		mWriter.flush();
	}

	public synchronized void close() throws IOException {
		mWriter.close();
	}
}
