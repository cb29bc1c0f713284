/*
 * Resolves where ad media lives: an Advertisements folder holding adConfig.txt on primary external
 * storage, a per-shop private cache from AdMediaCacheDirectory, and Advertisements folders on
 * other mounted volumes such as USB drives. The shopId defaults read the current shop from
 * ShopDataScope at call time.
 */
package com.selvero.xyxpos.ad.data

import android.content.Context
import android.os.Environment
import com.selvero.xyxpos.core.data.ad.AdMediaCacheDirectory
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.io.File

object AdStorage {

    const val AD_DIR_NAME = "Advertisements"
    const val CONFIG_FILE_NAME = "adConfig.txt"

    fun localAdDir(): File =
        File(Environment.getExternalStorageDirectory(), AD_DIR_NAME)

    fun localConfigFile(): File =
        File(localAdDir(), CONFIG_FILE_NAME)

    fun onlineAdDir(context: Context, shopId: Long = ShopDataScope.requireCurrentShopId()): File =
        AdMediaCacheDirectory.online(context, shopId)

    fun ensureOnlineDir(context: Context, shopId: Long = ShopDataScope.requireCurrentShopId()): File =
        onlineAdDir(context, shopId).apply {
            // Throws IllegalStateException only when the directory is absent and cannot be
            // created, and an existing directory is returned as is.
            if (!isDirectory && !mkdirs()) {
                error("广告私有缓存目录无法创建 path=$absolutePath")
            }
        }

    fun mountedUsbAdvertisementDirs(context: Context): List<File> {
        val localRoot = Environment.getExternalStorageDirectory().absolutePath
        val roots = mutableListOf<File>()

        // These roots are scanned one level down. A child is kept only if it is readable, is not
        // the primary storage root, has no /emulated in its path and holds a readable
        // Advertisements directory.
        roots += File("/storage")
        roots += File("/mnt/media_rw")

        // Each app-specific external dir is cut back to its volume root by dropping everything
        // from /Android/ onward, and a blank result is skipped.
        context.getExternalFilesDirs(null).orEmpty()
            .filterNotNull()
            .mapNotNull { dir ->
                dir.path.substringBefore("/Android/").takeIf { it.isNotBlank() }?.let { File(it) }
            }
            .forEach(roots::add)

        // Candidate volumes are the children of each root directory.
        return roots
            .flatMap { root -> root.listFiles().orEmpty().asList() }
            .distinctBy { it.absolutePath }
            .filter { volume ->
                volume.canRead() &&
                    volume.absolutePath != localRoot &&
                    !volume.absolutePath.contains("/emulated")
            }
            .map { File(it, AD_DIR_NAME) }
            .filter { it.exists() && it.isDirectory && it.canRead() }
    }
}
