/*
 * Lets a picker walk local storage for images: roots() gives the starting volumes, and list()
 * reads one directory, returning entries whose paths can be passed back to list() to go one level
 * deeper. Loaded pairs the volume root and the current path with those entries. No state is kept
 * between calls, so each call reads the disk again.
 */
package com.selvero.xyxpos.core.storage

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地存储卷的种类：机身存储或外接存储（SD 卡、U 盘）。
 */
enum class CoreLocalImageStorageKind {
    INTERNAL,
    EXTERNAL
}

/**
 * 本地图片目录的读取状态。
 */
sealed class CoreLocalImageDirectoryLoadState {
    object Loading : CoreLocalImageDirectoryLoadState()

    data class Loaded(
        val rootPath: String,
        val currentPath: String,
        val entries: List<CoreLocalImageEntry>
    ) : CoreLocalImageDirectoryLoadState()
}

/**
 * 浏览本机存储中的图片：列出已挂载的存储卷，以及目录下的子目录和图片文件。
 *
 * Both calls read the disk on Dispatchers.IO.
 */
object CoreLocalImageFiles {
    /**
     * Matched against the lowercased extension, so IMG.JPG passes, while a file with no extension
     * is left out.
     */
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

    /** Mounted, readable volumes; the primary volume is INTERNAL, every other one EXTERNAL. */
    suspend fun roots(context: Context): List<CoreLocalImageEntry> = withContext(Dispatchers.IO) {
        val volumes = mutableListOf<Pair<File, Boolean>>()
        // StorageVolume.getDirectory() exists only from API 30, so older devices work out the
        // volume roots from the app's own directories instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val storageManager = context.getSystemService(StorageManager::class.java)
            storageManager?.storageVolumes.orEmpty()
                .filter { it.state == Environment.MEDIA_MOUNTED || it.state == Environment.MEDIA_MOUNTED_READ_ONLY }
                .forEach { volume -> volume.directory?.let { volumes += it to volume.isPrimary } }
        } else {
            @Suppress("DEPRECATION")
            volumes += Environment.getExternalStorageDirectory() to true
            // App-specific directories reveal the other volumes' roots ("<root>/Android/data/...").
            context.getExternalFilesDirs(null).drop(1).filterNotNull().forEach { appDir ->
                val root = appDir.absolutePath.substringBefore("/Android/data/", "")
                // The first app directory lies on the primary volume and was dropped above. For
                // /storage/ABCD-1234/Android/data/pkg/files the root is /storage/ABCD-1234, and a
                // path without the marker gives an empty root and is skipped.
                if (root.isNotEmpty()) volumes += File(root) to false
            }
        }
        // Missing or unreadable directories are removed here, and a path reported twice keeps its
        // first pairing, so that entry's primary flag decides the kind.
        volumes
            .filter { (directory, _) -> directory.isDirectory && directory.canRead() }
            .distinctBy { (directory, _) -> directory.absolutePath }
            .map { (directory, primary) ->
                CoreLocalImageEntry(
                    path = directory.absolutePath,
                    name = directory.name,
                    directory = true,
                    storageKind = if (primary) CoreLocalImageStorageKind.INTERNAL else CoreLocalImageStorageKind.EXTERNAL
                )
            }
    }

    /**
     * Visible sub-directories first, then image files, each sorted by name. An unreadable directory
     * throws.
     */
    suspend fun list(context: Context, path: String): List<CoreLocalImageEntry> = withContext(Dispatchers.IO) {
        val directory = File(path)
        // listFiles() returns null both for a path that is not a directory and on an I/O error, so
        // both cases throw with the path in the message, while an empty directory yields an empty
        // list.
        val children = directory.listFiles() ?: error("LOCAL_IMAGE_DIRECTORY_UNREADABLE path=$path")
        // false sorts before true, so directories come first, and names compare in lower case, so
        // b.png comes before C.jpg.
        children
            .filter { !it.isHidden && (it.isDirectory || it.extension.lowercase(Locale.ROOT) in imageExtensions) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
            .map { file ->
                CoreLocalImageEntry(path = file.absolutePath, name = file.name, directory = file.isDirectory)
            }
    }
}
