/*
 * Describes one file entry of a torrent: its title, name, path, size and index. The name and path
 * lengths are stored as given and are not derived from the strings.
 */
package com.cyvolio.downloadprovider.service;

public class TorrentSeedInfo {
    public String mFileName;
    public long mFileSize;
    public int mFileIndex;
    public String mFilePath;
    public int mFileNameLength;
    public int mFilePathLength;
    public String mTitleName;

    /**
     * Stores each argument as given, with no checks, so null strings and lengths that differ from
     * the actual string lengths are kept as they are.
     */
    public TorrentSeedInfo(String title_name, String file_name, String file_path, long file_size, int file_index, int file_name_length, int file_path_length) {
        super();
        this.mTitleName = title_name;
        this.mFileName = file_name;
        this.mFilePath = file_path;
        this.mFileSize = file_size;
        this.mFileIndex = file_index;
        this.mFileNameLength = file_name_length;
        this.mFilePathLength = file_path_length;
    }
}
