/*
 * Chooses the absolute path of the cache file only when it is a regular non-empty file; a missing
 * or empty one falls back.
 */
package com.selvero.xyxpos.ad.data

import java.io.File

/**
 * 广告播放源的最小决策：有完整本地副本就播本地，否则播放远程真源。
 */
internal object AdMediaPlaybackSourcePolicy {
    fun resolveUri(networkUri: String, exactCacheFile: File): String {
        return if (exactCacheFile.isFile && exactCacheFile.length() > 0L) {
            exactCacheFile.absolutePath
        } else {
            networkUri
        }
    }
}
