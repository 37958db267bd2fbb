/*
 * Maps a file name to a category through the type FileTypeUtil gives its extension. Five types
 * each have their own category; a null name, or any type the switch does not list, falls to
 * E_OTHER_CATEGORY.
 */
package com.cyvolio.downloadprovider.businessutil;

import com.cyvolio.common.commonutil.FileTypeUtil;

/**
 * File category of a task by its name, on top of FileTypeUtil's extension lists.
 */
public class XLFileTypeUtil
{
    public enum EFileCategoryType
    {
        E_OTHER_CATEGORY, E_SOFTWARE_CATEGORY, E_BOOK_CATEGORY, E_MUSIC_CATEGORY, E_PICTURE_CATEGORY, E_VIDEO_CATEGORY
    }

    public static EFileCategoryType getFileCategoryTypeByName(String name)
    {
        // Checked before the switch, so FileTypeUtil is never asked about a null name.
        if (name == null)
        {
            return EFileCategoryType.E_OTHER_CATEGORY;
        }
        // Each case returns directly, so there is no fall-through between categories.
        switch (FileTypeUtil.getFileType(name))
        {
            case APK:
                return EFileCategoryType.E_SOFTWARE_CATEGORY;
            case DOC:
                return EFileCategoryType.E_BOOK_CATEGORY;
            case MUSIC:
                return EFileCategoryType.E_MUSIC_CATEGORY;
            case PICTURE:
                return EFileCategoryType.E_PICTURE_CATEGORY;
            case VIDEO:
                return EFileCategoryType.E_VIDEO_CATEGORY;
            default:
                return EFileCategoryType.E_OTHER_CATEGORY;
        }
    }
}
