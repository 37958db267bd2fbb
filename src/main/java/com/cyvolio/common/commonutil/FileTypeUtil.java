/*
 * Classifies a file name into a coarse FileType by its last extension, compared case-insensitively
 * with the public extension arrays. The arrays are read on every call, so reassigning one changes
 * later results.
 */
package com.cyvolio.common.commonutil;

public class FileTypeUtil {

	//默认后缀对应
	public static String[] APK_EXT = {".apk", ".apkx"};
	public static String[] DOC_EXT = {".txt", ".html",".htm", ".xml", ".epub",
			".pdf", ".log", ".c", ".cpp", ".h", ".xml" };
	public static String[] MUSIC_EXT = {".ogg", ".mp3", ".wma", ".wav"};
	public static String[] PICTURE_EXT = {".bmp", ".gif", ".jpeg", ".jpg", ".png" };
	public static String[] VIDEO_EXT = {".3gp", ".avi", ".m4u", ".m4v", ".mkv", ".mpe",
			".mp4", ".mpeg", ".mpg4", ".mpg", ".rm", ".rmvb", ".wmv", ".asf",
			".flv"};

	
	
	public enum FileType {
		UNKNOWN, APK, DOC, MUSIC, PICTURE, VIDEO
	};

	
	//根据后缀判断文件类型
	public static FileType getFileType(String filename) {
		// The extension keeps its leading dot, so "Song.MP3" yields ".MP3", which equalsIgnoreCase
		// matches to ".mp3", giving MUSIC; a null name throws here.
		int idx = filename.lastIndexOf(".");

		if (idx != -1) {
			String ext = filename.substring(idx);

			// check apk
			for (int i = 0; i < APK_EXT.length; i++) {
				if (ext.equalsIgnoreCase(APK_EXT[i])) {
					return FileType.APK;
				}
			}

			// check doc
			for (int i = 0; i < DOC_EXT.length; i++) {
				if (ext.equalsIgnoreCase(DOC_EXT[i])) {
					return FileType.DOC;
				}
			}

			// check music
			for (int i = 0; i < MUSIC_EXT.length; i++) {
				if (ext.equalsIgnoreCase(MUSIC_EXT[i])) {
					return FileType.MUSIC;
				}
			}
			// check video
			for (int i = 0; i < VIDEO_EXT.length; i++) {
				if (ext.equalsIgnoreCase(VIDEO_EXT[i])) {
					return FileType.VIDEO;
				}
			}

			// check picture
			for (int i = 0; i < PICTURE_EXT.length; i++) {
				if (ext.equalsIgnoreCase(PICTURE_EXT[i])) {
					return FileType.PICTURE;
				}
			}
			return FileType.UNKNOWN;
		} else {// no ext name
			return FileType.UNKNOWN;
		}

	}
}
