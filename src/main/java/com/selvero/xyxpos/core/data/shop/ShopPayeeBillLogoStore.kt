/*
 * Keeps one downloaded bill logo per shop in app storage, under a name derived from the SHA-256 of
 * its trimmed URL, and removes files the database no longer points to. reconcileFromDatabase
 * drives the flow: it reads the current URL, prepare downloads it into a temp file outside the
 * shop lock and renames it into place only if the scope token, database instance, both epochs and
 * the URL are unchanged, and commit then prunes other logo files in that shop's directory. A lock
 * object per shop serializes the file operations, while the per-shop and global epoch counters let
 * delete and deleteAll invalidate downloads already in flight.
 */
package com.selvero.xyxpos.core.data.shop

import android.graphics.BitmapFactory
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Android 设备本地的店铺收款方票据 Logo 文件缓存。
 *
 * Room 只保存 Logo 远端 URL；二进制图片保存在 Android 设备本地 filesDir，
 * 由 Core 负责下载、落盘和在店铺收款方刷新后回收无引用文件。
 */
internal object ShopPayeeBillLogoStore {

    private const val TAG = "ShopPayeeBillLogo"
    private const val ROOT_DIRECTORY_NAME = "shop_payee_bill_logo"
    private const val LOGO_FILE_PREFIX = "logo_"
    private const val LOGO_FILE_SUFFIX = ".img"
    private const val TEMP_FILE_SUFFIX = ".part"
    /**
     * Caps both the download and any file accepted as valid: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private const val MAX_LOGO_BYTES = 8L * 1024L * 1024L
    /**
     * A .part file older than one hour (3,600,000 ms) counts as a leftover and is removed by
     * cleanupStaleTempFiles.
     */
    private const val TEMP_FILE_MAX_AGE_MILLIS = 60L * 60L * 1000L
    /**
     * Lock objects are created on demand and never removed, so a given shop id keeps using the
     * same monitor.
     */
    private val shopLocks = ConcurrentHashMap<Long, Any>()
    private val shopEpochs = ConcurrentHashMap<Long, AtomicLong>()
    private val globalEpoch = AtomicLong(0L)

    /**
     * 读取与远端 URL 对应且已验证的本地图片。
     */
    fun read(shopId: Long, remoteUrl: String?): File? {
        // Non-positive ids and shops outside ShopDataScope return null without touching the disk.
        if (shopId <= 0L || !ShopDataScope.contains(shopId)) return null
        val normalizedUrl = normalizeLogoUrl(remoteUrl) ?: return null
        return synchronized(shopLock(shopId)) {
            val file = fileFor(shopId, normalizedUrl)
            file.takeIf { isValidImageFile(it) }
        }
    }

    /**
     * 校验并替换本店铺 Logo。函数只接触局部目录，不递归删除店铺或账号目录。
     */
    private fun prepare(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        remoteUrl: String?,
    ): File? {
        val shopId = expectedShopToken.shopId
        require(shopId > 0L) { "票据 Logo 缺少有效店铺编号" }
        val normalizedUrl = normalizeLogoUrl(remoteUrl) ?: return null
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Both epochs are captured before the download starts, so a delete or deleteAll that runs
        // during the download changes at least one of them.
        val beginGlobalEpoch = globalEpoch.get()
        val beginShopEpoch = shopEpoch(shopId).get()
        val targetFile = fileFor(shopId, normalizedUrl)
        // Only the check and cleanup hold the lock; the network download below runs unlocked, so
        // read is not blocked by it.
        synchronized(shopLock(shopId)) {
            if (isValidImageFile(targetFile)) return targetFile
            // An existing file that fails the image check is removed before downloading again.
            deleteIfExists(targetFile)
            cleanupStaleTempFiles(targetFile.parentFile)
        }
        val tempFile = downloadToTempFile(normalizedUrl, targetFile)
        try {
            val stillCurrent = ShopDataScope.withUnchanged(expectedShopToken) {
                check(CoreDatabaseManager.database === database) { "票据 Logo 数据来源已更换" }
                synchronized(shopLock(shopId)) {
                    // Example: if delete(7) runs mid-download, shop 7's epoch goes from 0 to 1,
                    // the comparison fails and the downloaded file is discarded.
                    if (globalEpoch.get() != beginGlobalEpoch || shopEpoch(shopId).get() != beginShopEpoch ||
                        currentUrl(database, shopId) != normalizedUrl
                    ) {
                        CoreLogger.i(TAG, "票据 Logo 下载已过期 shopId=$shopId url=$normalizedUrl")
                        return@synchronized false
                    }
                    // A concurrent prepare for the same URL may already have placed a valid file;
                    // in that case the temp copy is simply dropped in finally.
                    if (!isValidImageFile(targetFile)) {
                        deleteIfExists(targetFile)
                        check(tempFile.renameTo(targetFile)) { "票据 Logo 本地文件替换失败" }
                    }
                    true
                }
            }
            if (!stillCurrent) return null
            CoreLogger.i(TAG, "票据 Logo 已保存 shopId=$shopId bytes=${targetFile.length()}")
            return targetFile
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // downloads that were not used.
            deleteIfExists(tempFile)
        }
    }

    /**
     * Keeps only the file matching the database's current URL; when that URL is null, every .img
     * file goes and the directory is removed if nothing else is left in it. A .part file is
     * removed here only once it is stale.
     */
    private fun commit(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        ShopDataScope.withUnchanged(token) {
            check(CoreDatabaseManager.database === database) { "票据 Logo 数据来源已更换" }
            synchronized(shopLock(token.shopId)) {
                val currentUrl = currentUrl(database, token.shopId)
                val currentName = currentUrl?.let { fileFor(token.shopId, it).name }
                val directory = directoryFor(token.shopId)
                directory.listFiles().orEmpty().forEach { file ->
                    if (file.name.endsWith(LOGO_FILE_SUFFIX) && file.name != currentName) {
                        deleteIfExists(file)
                    }
                }
                cleanupStaleTempFiles(directory)
                deleteIfEmpty(directory)
            }
        }
    }

    /**
     * 删除一个店铺的本地 Logo 目录，并提升该店铺代际使进行中的下载结果失效。
     */
    fun delete(shopId: Long) {
        if (shopId <= 0L) return
        synchronized(shopLock(shopId)) {
            shopEpoch(shopId).incrementAndGet()
            deleteDirectoryContents(directoryFor(shopId))
        }
    }

    /**
     * 删除全部店铺的本地 Logo，并提升全局代际使进行中的下载结果失效。
     */
    fun deleteAll() {
        // The global epoch is raised first and each shop lock is then taken in turn, so a download
        // that already passed its check finishes its rename before the files are removed.
        globalEpoch.incrementAndGet()
        shopLocks.values.forEach { lock -> synchronized(lock) { } }
        deleteDirectoryContents(rootDirectory())
    }

    /**
     * 按数据库中的店铺收款方资料同步本地 Logo；除取消外的异常只记录日志。
     */
    internal fun reconcileFromDatabase(token: ShopDataScopeToken) {
        // Declared outside try so the failure log can show which URL was attempted.
        var attemptedUrl: String? = null
        try {
            ShopDataScope.requireUnchanged(token)
            val database = CoreDatabaseManager.database
            attemptedUrl = currentUrl(database, token.shopId)
            // The result is ignored; commit runs even when prepare returned null as stale, pruning
            // against whatever URL the database holds then.
            prepare(database, token, attemptedUrl)
            commit(database, token)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            CoreLogger.e(
                TAG,
                "票据 Logo 下载失败 shopId=${token.shopId} generation=${token.generation} url=$attemptedUrl",
                exception,
            )
        }
    }

    /**
     * 读取数据库中当前店铺收款方的 Logo 远端地址。
     */
    private fun currentUrl(database: CoreRoomDatabase, shopId: Long): String? {
        // Only the first row returned for the shop is used.
        val currentPayee = database.shopPayeeBillDao().getAll(shopId).firstOrNull()
        return normalizeLogoUrl(currentPayee?.logo)
    }

    /**
     * 下载到目标目录的临时文件，限制最大字节数并校验图片。
     */
    private fun downloadToTempFile(remoteUrl: String, targetFile: File): File {
        val parent = targetFile.parentFile
            ?: throw IllegalStateException("票据 Logo 本地目录无效")
        if (!parent.exists() && !parent.mkdirs()) {
            throw IllegalArgumentException("无法创建票据 Logo 本地目录")
        }
        // The temp file is created in the target's own directory, so renameTo only renames within
        // one directory.
        val tempFile = File.createTempFile(LOGO_FILE_PREFIX, TEMP_FILE_SUFFIX, parent)
        try {
            CoreDownloadManager.writeTo(
                url = remoteUrl,
                targetFile = tempFile,
                tag = "bill-logo",
                maxBytes = MAX_LOGO_BYTES,
            )
            // A download that does not decode as an image fails here, and the catch below deletes
            // it before rethrowing.
            require(isValidImageFile(tempFile)) { "票据 Logo 不是有效图片" }
            return tempFile
        } catch (throwable: Throwable) {
            deleteIfExists(tempFile)
            throw throwable
        }
    }

    private fun fileFor(shopId: Long, remoteUrl: String): File {
        // The name is "logo_" plus 64 hex characters plus ".img"; URLs that differ only in
        // surrounding whitespace map to the same file.
        return File(directoryFor(shopId), LOGO_FILE_PREFIX + remoteUrl.sha256() + LOGO_FILE_SUFFIX)
    }

    private fun directoryFor(shopId: Long): File {
        return File(rootDirectory(), shopId.toString())
    }

    private fun rootDirectory(): File {
        return File(CoreDatabaseManager.applicationContext.filesDir, ROOT_DIRECTORY_NAME)
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap stores the value with putIfAbsent, so concurrent
     * callers end up with the same lock object.
     */
    private fun shopLock(shopId: Long): Any = shopLocks.getOrPut(shopId) { Any() }

    private fun shopEpoch(shopId: Long): AtomicLong = shopEpochs.getOrPut(shopId) { AtomicLong(0L) }

    private fun cleanupStaleTempFiles(directory: File?) {
        val expiredBefore = System.currentTimeMillis() - TEMP_FILE_MAX_AGE_MILLIS
        // listFiles returns null for a missing directory, which orEmpty turns into no work.
        directory?.listFiles { file ->
            file.name.endsWith(TEMP_FILE_SUFFIX) && file.lastModified() < expiredBefore
        }.orEmpty().forEach(::deleteIfExists)
    }

    private fun isValidImageFile(file: File): Boolean {
        // Size is checked before decoding, so empty or oversized files are never read.
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_LOGO_BYTES) return false
        // Only the header is parsed; positive dimensions are the sole sign that the bytes form a
        // decodable image.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outWidth > 0 && options.outHeight > 0
    }

    /**
     * Recurses depth-first so each directory is emptied before deleting it.
     */
    private fun deleteDirectoryContents(directory: File) {
        if (!directory.exists()) return
        directory.listFiles().orEmpty().forEach { file ->
            if (file.isDirectory) deleteDirectoryContents(file) else deleteIfExists(file)
        }
        deleteIfExists(directory)
    }

    private fun deleteIfEmpty(file: File) {
        // Also removes the directory when listFiles returns null.
        if (file.isDirectory && file.listFiles().isNullOrEmpty()) deleteIfExists(file)
    }

    private fun deleteIfExists(file: File) {
        // A failed delete is only logged, never thrown.
        if (file.exists() && !file.delete()) {
            CoreLogger.w(TAG, "票据 Logo 本地文件删除失败 path=${file.absolutePath}")
        }
    }

    private fun normalizeLogoUrl(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)

    @OptIn(ExperimentalStdlibApi::class)
    private fun String.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        return digest.toHexString()
    }
}
