package com.cyvolio.xunleitv.vodplayer.vod;

import android.content.Context;

/**
 * TimedText file format interface.
 */
public interface TimedTextFileFormat
{
    /**
     * Read subtitle file.
     *
     * @param filePath absolute path of the subtitle file
     * @param UTF8ornot if the said file is UTF8
     * @return true if file is read fine, false if met error
     */
    public boolean loadFileToDB(
            String filePath,
            String UTF8ornot,
            Context context);
}
