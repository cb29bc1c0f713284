/*
 * Picks a file extension from the last path segment of a URI, ignoring query and fragment, and
 * falls back to a default by media kind.
 */
package com.selvero.xyxpos.core.data.ad

import kotlin.text.Regex
import kotlin.text.substringAfterLast
import kotlin.text.substringBefore

object AdMediaFileExtensionResolver {

    fun resolve(sourceUri: String, isVideo: Boolean): String {
        val extension = sourceUri
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('/')
            .substringAfterLast('.', "")
            .lowercase()
        // Example: "x/movie" or "a.tar-gz" yields no match, so a video gets "mp4"; "A.PNG#t" gives
        // "png".
        return extension.takeIf { it.matches(safeExtension) }
            ?: if (isVideo) "mp4" else "jpg"
    }

    private val safeExtension = Regex("[A-Za-z0-9]{1,8}")
}
