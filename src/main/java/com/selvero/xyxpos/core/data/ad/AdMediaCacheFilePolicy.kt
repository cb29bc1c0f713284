/*
 * Names cached ad media files from a sanitized cache id, a double hyphen, a hash of the source and
 * cache version, and a resolved extension, so a changed source or version yields a new file name.
 */
package com.selvero.xyxpos.core.data.ad

import java.security.MessageDigest

import kotlin.text.Charsets
import kotlin.text.Regex

object AdMediaCacheFilePolicy {

    fun fileName(
        cacheId: String,
        sourceUri: String,
        isVideo: Boolean,
        cacheVersion: String
    ): String {
        val extension = AdMediaFileExtensionResolver.resolve(sourceUri, isVideo)
        // Example: cacheId "a b" with a video source ending "/clip.MOV?x=1" gives "a_b--" plus 16
        // hex digits plus ".mov".
        return "${cacheId.safeCacheId()}--${cacheIdentity(sourceUri, cacheVersion)}.$extension"
    }

    private fun String.safeCacheId(): String =
        replace(Regex("[^A-Za-z0-9._-]"), "_")

    // Hex of the first bytes of SHA-256 over the source and the cache version.
    private fun cacheIdentity(sourceUri: String, cacheVersion: String): String {
        // The NUL separator keeps source "ab" with version "c" from hashing the same text as "a"
        // with "bc".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$sourceUri\u0000$cacheVersion".toByteArray(Charsets.UTF_8))
        return buildString(CACHE_ID_HEX_LENGTH) {
            for (index in 0 until CACHE_ID_BYTE_LENGTH) {
                val value = digest[index].toInt() and 0xff
                append(HEX_CHARS[value ushr 4])
                append(HEX_CHARS[value and 0x0f])
            }
        }
    }

    /**
     * Only the first 8 of SHA-256's 32 bytes are used, each becoming two hex digits, hence 16.
     */
    private const val CACHE_ID_BYTE_LENGTH = 8
    private const val CACHE_ID_HEX_LENGTH = 16
    private const val HEX_CHARS = "0123456789abcdef"
}
