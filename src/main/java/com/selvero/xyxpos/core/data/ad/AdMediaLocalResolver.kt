/*
 * Picks where an ad material's media should be loaded from, in this order: the material's own
 * value when it is already a non-empty local file, then a non-empty copy in the current shop's
 * cache directories, then the resolved remote URL. Returns an empty string when the material is
 * null, there is no current shop id, the material belongs to another shop, or it has no URL.
 */
package com.selvero.xyxpos.core.data.ad

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.PosNetworkConfig
import java.io.File
import java.util.Locale

object AdMediaLocalResolver {
    fun resolvePreferredUri(context: Context?, material: AdMaterialEntity?): String {
        if (material == null) return ""
        val deptId = ShopDataScope.currentShopIdOrNull() ?: return ""
        // A material whose deptId differs from the current shop id yields an empty string.
        if (material.deptId != deptId) return ""

        // Falls back to thumbnailUrl when url is blank.
        val remote = material.url.orEmpty().ifBlank { material.thumbnailUrl.orEmpty() }
        if (remote.isBlank()) return ""

        // The stored value may already be a local path; an existing non-empty file is returned as
        // is.
        val localFile = File(remote)
        if (localFile.isFile && localFile.length() > 0L) {
            return localFile.absolutePath
        }

        val resolvedRemote = PosNetworkConfig.resolveImageUrl(remote) ?: remote
        val cacheKey = "online:${material.id}"
        // The cache file name is derived from the material id, the resolved URL, the video flag
        // and updateTime.
        val fileName = AdMediaCacheFilePolicy.fileName(
            cacheId = cacheKey,
            sourceUri = resolvedRemote,
            isVideo = isVideoMaterial(material),
            cacheVersion = material.updateTime.orEmpty()
        )
        // The context directory is searched only when a context is given, and it is searched
        // before the previous shared directory.
        val searchDirectories = listOfNotNull(
            context?.let { AdMediaCacheDirectory.online(it, deptId) },
            AdMediaCacheDirectory.previousSharedOnline(deptId)
        )
        val matchedCacheFile = searchDirectories
            .map { directory -> File(directory, fileName) }
            .firstOrNull { candidate -> candidate.isFile && candidate.length() > 0L }

        return matchedCacheFile?.absolutePath ?: resolvedRemote
    }

    /**
     * A material counts as video when its trimmed, upper-cased type is one of the listed codes, or
     * when its url without the query ends in .mp4; for example "a/b.MP4?t=1" gives true.
     */
    private fun isVideoMaterial(material: AdMaterialEntity): Boolean {
        val type = material.type
            .orEmpty()
            .trim()
            .uppercase(Locale.ROOT)

        if (type in setOf("VIDEO", "VID", "MP4", "2")) return true

        return material.url
            .orEmpty()
            .substringBefore('?')
            .lowercase(Locale.ROOT)
            .endsWith(".mp4")
    }
}
