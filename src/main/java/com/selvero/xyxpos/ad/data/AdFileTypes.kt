/*
 * Sorts file names into images or videos by their extension, compared in lowercase so case is
 * ignored. A name with no dot has an empty extension and matches neither set. isMedia also
 * requires the path to be an existing regular file.
 */
package com.selvero.xyxpos.ad.data

import java.io.File

object AdFileTypes {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
    private val videoExtensions = setOf("mp4", "flv", "avi", "rm", "rmvb", "wmv", "mov", "m4v", "mkv", "3gp", "webm")

    fun isImage(name: String): Boolean = extensionLowercase(name) in imageExtensions

    fun isVideo(name: String): Boolean = extensionLowercase(name) in videoExtensions

    fun isMedia(file: File): Boolean {
        return file.isFile && (isImage(file.name) || isVideo(file.name))
    }

    private fun extensionLowercase(name: String): String {
        // Only the text after the last dot is used, so "clip.MP4" gives "mp4" and "a.tar.gz" gives
        // "gz".
        return name.substringAfterLast('.', "").lowercase()
    }
}
