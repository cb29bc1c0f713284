/*
 * Keeps online ad media in a per-shop cache directory. resolvePlaybackItems maps each http(s) item
 * to a target file and tries copying it in from the previous shared directory. It then records the
 * shop token and target paths as expected, deletes other files, and returns local paths for
 * complete files while starting background downloads for the rest. Each download writes a uniquely
 * named .part file and renames it into place; back on the main thread it checks the same token and
 * path are still expected before a debounced onCacheUpdated fires. downloadLock guards the job map
 * and temp-path set; close stops all of it.
 */
package com.selvero.xyxpos.ad.data

import android.content.Context
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.ad.AdMediaCacheDirectory
import com.selvero.xyxpos.core.data.ad.AdMediaCacheFilePolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.download.CoreDownloadLog
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.CoreDownloadRoute
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCacheUpdated runs on Dispatchers.Main after the debounce, so re-running resolvePlaybackItems
 * then returns the newly cached local paths.
 */
class AdMediaCacheRepository(
    private val context: Context,
    private val onCacheUpdated: () -> Unit = {}
) {
    // SupervisorJob keeps one failed download from cancelling the other downloads in this scope.
    private val repositoryScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)
    )
    private val downloadLock = Any()
    // Keyed by absolute target path, so at most one job downloads a given file; each job removes
    // its own entry when it finishes.
    private val inFlightDownloads = linkedMapOf<String, Job>()
    // Temp files being written right now; cleanupObsoleteFiles skips them so a concurrent resolve
    // cannot delete a half-written download.
    private val activeTempPaths = mutableSetOf<String>()
    // True while a debounced notification is scheduled, so bursts of completed downloads share one
    // callback.
    private val notificationPending = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    // Written by the latest resolve and read by IO jobs and the main thread; null after close,
    // which makes isStillExpected return false.
    @Volatile
    private var expectedCacheScope: ExpectedCacheScope? = null

    fun resolvePlaybackItems(
        items: List<AdDisplayItemUiState>,
        expectedToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): List<AdDisplayItemUiState> {
        // The same check runs again after the list is built, bracketing all the file work below.
        ShopDataScope.requireUnchanged(expectedToken)
        check(!closed.get()) { "广告素材缓存仓库已关闭" }
        val onlineDir = AdStorage.ensureOnlineDir(context, expectedToken.shopId)
        val targetFiles = items.map { item ->
            if (item.uri.isHttpUrl()) {
                File(onlineDir, AdMediaCacheFilePolicy.fileName(item.id, item.uri, item.isVideo, item.cacheVersion)).also { target ->
                    target.migrateExistingVersion(expectedToken)
                }
            } else {
                // Non-http items have no cache file and are returned unchanged.
                null
            }
        }
        val expectedTargetPaths = targetFiles
            .mapNotNull { it?.absolutePath }
            .toSet()
        // Published before cleanup and enqueueing, so jobs for paths no longer listed discard
        // their result instead of notifying.
        expectedCacheScope = ExpectedCacheScope(
            token = expectedToken,
            targetPaths = expectedTargetPaths
        )
        cleanupObsoleteFiles(onlineDir, expectedTargetPaths)
        return items.mapIndexed { index, item ->
            val targetFile = targetFiles[index] ?: return@mapIndexed item
            val playbackUri = AdMediaPlaybackSourcePolicy.resolveUri(item.uri, targetFile)
            // resolveUri returns item.uri unchanged only when the file is missing or empty, which
            // is exactly when a download is needed.
            if (playbackUri != item.uri) {
                item.copy(uri = playbackUri)
            } else {
                enqueueDownload(item, targetFile, expectedToken)
                item
            }
        }.also {
            ShopDataScope.requireUnchanged(expectedToken)
        }
    }

    fun close() {
        // compareAndSet makes a second close a no-op.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        expectedCacheScope = null
        repositoryScope.cancel()
        synchronized(downloadLock) {
            inFlightDownloads.clear()
        }
    }

    // Copies a complete file from the previous shared directory into the target; any failure is
    // logged and left to the normal download path.
    private fun File.migrateExistingVersion(token: ShopDataScopeToken) {
        if (isCompleteCacheFile()) {
            return
        }
        val source = File(
            AdMediaCacheDirectory.previousSharedOnline(token.shopId),
            name
        )
        if (!source.isCompleteCacheFile()) {
            return
        }
        // The temp sits beside the target so the rename stays within one directory, and the .part
        // suffix lets cleanup treat it as a temp file.
        val temp = File(parentFile, "$name.${UUID.randomUUID()}$TEMP_FILE_SUFFIX")
        try {
            source.copyTo(temp)
            ShopDataScope.requireUnchanged(token)
            // A copy of zero bytes or of the wrong length is rejected, so an incomplete file is
            // never renamed into place.
            check(temp.length() == source.length() && temp.length() > 0L) {
                "旧广告缓存迁移不完整 source=$source target=$this"
            }
            check(temp.renameTo(this)) {
                "旧广告缓存迁移提交失败 source=$source target=$this"
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            CoreDownloadLog.w(TAG, "旧广告缓存迁移失败 source=$source target=$this token=$token", failure)
        } finally {
            // After a successful rename the temp no longer exists; it remains only when a step
            // failed.
            if (temp.exists()) {
                temp.delete()
            }
        }
    }

    private fun enqueueDownload(
        item: AdDisplayItemUiState,
        targetFile: File,
        expectedToken: ShopDataScopeToken
    ) {
        val targetPath = targetFile.absolutePath
        synchronized(downloadLock) {
            // in-flight 的新旧 token 由主线程接收端二次校验
            if (closed.get() || targetFile.isCompleteCacheFile() || inFlightDownloads.containsKey(targetPath)) {
                return
            }
            // Started lazily so the job is in the map before it can run and remove itself;
            // otherwise a fast job could leave a stale entry that blocks later downloads.
            val job = repositoryScope.launch(start = CoroutineStart.LAZY) {
                runCatching {
                    // Re-checked before any network work in case a newer resolve or shop change
                    // arrived after enqueueing.
                    if (!isStillExpected(expectedToken, targetPath)) return@runCatching
                    val result = downloadToFile(item.uri, targetFile)
                    val committedForExpected = withContext(Dispatchers.Main.immediate) {
                        if (isStillExpected(expectedToken, targetPath)) {
                            true
                        } else {
                            // No longer wanted: only a file this job itself renamed into place is
                            // deleted.
                            deleteOwnedFileIfObsolete(result)
                            false
                        }
                    }
                    // Notifies only when this job created the file and it is still wanted; a file
                    // already present needs no refresh.
                    if (committedForExpected && result.committedByCurrentJob) {
                        scheduleCacheUpdatedNotification()
                    }
                }.onFailure { failure ->
                    if (failure is kotlinx.coroutines.CancellationException) throw failure
                    CoreDownloadLog.w(
                        TAG,
                        "广告素材缓存失败 id=${item.id} uri=${item.uri} target=${targetFile.absolutePath}",
                        failure
                    )
                }
                // Skipped when cancellation is rethrown above; close clears the map in that case.
                synchronized(downloadLock) {
                    inFlightDownloads.remove(targetPath)
                }
            }
            inFlightDownloads[targetPath] = job
            job.start()
        }
    }

    private fun scheduleCacheUpdatedNotification() {
        // Only the first caller schedules; later completions inside the window share that
        // callback.
        if (!notificationPending.compareAndSet(false, true)) return
        repositoryScope.launch {
            // Three downloads finishing within 150 ms produce a single onCacheUpdated call.
            delay(CACHE_UPDATE_DEBOUNCE_MILLIS)
            // Reset before the callback, so a download finishing during the callback schedules a
            // new one.
            notificationPending.set(false)
            if (closed.get()) return@launch
            withContext(Dispatchers.Main.immediate) {
                // closed is checked again after the dispatcher switch because close may run in
                // between.
                if (!closed.get()) {
                    onCacheUpdated()
                }
            }
        }
    }

    private fun isStillExpected(expectedToken: ShopDataScopeToken, targetPath: String): Boolean {
        val current = expectedCacheScope ?: return false
        if (current.token == expectedToken && current.targetPaths.contains(targetPath)) {
            // requireUnchanged throwing IllegalStateException means the shop scope changed, so the
            // result is treated as not expected.
            return try {
                ShopDataScope.requireUnchanged(expectedToken)
                true
            } catch (e: IllegalStateException) {
                false
            }
        }
        return false
    }

    private fun cleanupObsoleteFiles(onlineDir: File, expectedTargetPaths: Set<String>) {
        val activePaths = synchronized(downloadLock) { activeTempPaths.toSet() }
        val staleBefore = System.currentTimeMillis() - STALE_TEMP_FILE_MILLIS
        onlineDir.listFiles().orEmpty().forEach { file ->
            if (!file.isFile || file.absolutePath in expectedTargetPaths || file.absolutePath in activePaths) {
                return@forEach
            }
            // Non-temp files are deleted at once; a .part file only after 24 h, since migration
            // temps are not tracked in activeTempPaths.
            if ((file.name.endsWith(TEMP_FILE_SUFFIX) && file.lastModified() < staleBefore) ||
                !file.name.endsWith(TEMP_FILE_SUFFIX)
            ) {
                file.delete()
            }
        }
    }

    private fun downloadToFile(url: String, targetFile: File): DownloadResult {
        targetFile.parentFile?.mkdirs()
        val temp = File(targetFile.parentFile, "${targetFile.name}.${UUID.randomUUID()}$TEMP_FILE_SUFFIX")
        synchronized(downloadLock) { activeTempPaths.add(temp.absolutePath) }
        try {
            CoreDownloadManager.writeTo(
                url,
                temp,
                CoreDownloadRoute.DIRECT,
                "advertisement"
            )
            // Another job or a migration already committed the target, so this temp is discarded.
            if (targetFile.isCompleteCacheFile()) {
                return DownloadResult(file = targetFile, committedByCurrentJob = false)
            }
            // An existing but incomplete target (empty, or not a regular file) must go first or
            // the rename fails.
            if (targetFile.exists()) {
                check(targetFile.delete()) { "残缺广告素材无法替换" }
            }
            check(temp.renameTo(targetFile)) { "广告素材缓存文件无法提交" }
        } finally {
            if (temp.exists()) temp.delete()
            synchronized(downloadLock) { activeTempPaths.remove(temp.absolutePath) }
        }
        return DownloadResult(file = targetFile, committedByCurrentJob = true)
    }

    // Null results and files committed by another writer are left in place.
    private fun deleteOwnedFileIfObsolete(result: DownloadResult?) {
        // close 后拥有权不明确：宁可保留最终文件，也不删除可能已被持久化的缓存结果
        if (!closed.get() && result?.committedByCurrentJob == true) result.file.delete()
    }

    private fun String.isHttpUrl(): Boolean =
        startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)

    // An empty file counts as missing, so it is replaced rather than played.
    private fun File.isCompleteCacheFile(): Boolean = isFile && length() > 0L

    // committedByCurrentJob is true only when this job's rename placed the file.
    private data class DownloadResult(
        val file: File,
        val committedByCurrentJob: Boolean
    )

    private data class ExpectedCacheScope(
        val token: ShopDataScopeToken,
        val targetPaths: Set<String>
    )

    private companion object {
        const val TAG = "AdMediaCacheRepository"
        const val CACHE_UPDATE_DEBOUNCE_MILLIS = 150L
        /**
         * 24 h = 86,400,000 ms.
         */
        const val STALE_TEMP_FILE_MILLIS = 24L * 60 * 60 * 1000
        const val TEMP_FILE_SUFFIX = ".part"
    }
}
