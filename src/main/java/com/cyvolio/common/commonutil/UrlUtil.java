package com.cyvolio.common.commonutil;

import com.cyvolio.common.commonutil.FileTypeUtil.FileType;

public class UrlUtil {
	/** Whether the name or URL ends in a video file's extension. */
	public static boolean isVideoUrl(String nameOrUrl) {
		return nameOrUrl != null && FileTypeUtil.getFileType(nameOrUrl) == FileType.VIDEO;
	}
}
