/*
 * Imports advertising media from a mounted USB ad directory into a local directory and saves the
 * ad config, reporting progress as it goes. The public sync call runs on the IO dispatcher. It
 * waits for the USB directory and its media, then picks a config and copies only changed files
 * through temporary files. Next it saves the config, writes it back to the USB drive if the drive
 * had none, and deletes local media that the drive lacks. Permission checks between steps throw a
 * private exception, which the sync call turns into StoragePermissionRequired.
 */
package com.selvero.xyxpos.ad.data

import android.content.Context
import com.selvero.xyxpos.ad.bean.AdConfig
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 从挂载的 U 盘导入广告素材，并同步广告配置。
 */
internal class AdFileSyncRepository(
    private val context: Context,
    private val configRepository: AdConfigRepository = AdConfigRepository()
) {
    /**
     * 将 U 盘广告目录中的媒体文件复制到本机目录，并保存广告配置。
     */
    suspend fun syncMountedUsbAdvertisements(
        onProgress: suspend (AdFileSyncProgress) -> Unit = {}
    ): AdFileSyncResult = withContext(Dispatchers.IO) {
        // Devices not registered as ad displays return NotActivated before any storage access.
        if (!isAdDeviceActivated()) {
            return@withContext AdFileSyncResult.NotActivated
        }
        try {
            importUsbAdvertisements(onProgress)
        } catch (_: UsbStoragePermissionRequiredException) {
            AdFileSyncResult.StoragePermissionRequired
        } catch (exception: Exception) {
            // 只处理真正缺失的文件访问权限；协程取消与其他异常必须继续向上传播。
            if (exception is CancellationException || CorePermissionManager.canAccessPublicFiles(context)) {
                throw exception
            }
            CoreLogger.e("AdFileSync", "导入期间存储权限失效", exception)
            AdFileSyncResult.StoragePermissionRequired
        }
    }

    /**
     * 检查是否挂载了带广告目录的 U 盘。
     *
     * 这里只做一次快速检查，不轮询扫描；完整导入交给 [syncMountedUsbAdvertisements] 处理。
     */
    suspend fun hasMountedUsbAdvertisements(): Boolean = withContext(Dispatchers.IO) {
        CorePermissionManager.canAccessPublicFiles(context) &&
            AdStorage.mountedUsbAdvertisementDirs(context).isNotEmpty()
    }

    private suspend fun importUsbAdvertisements(
        onProgress: suspend (AdFileSyncProgress) -> Unit
    ): AdFileSyncResult {
        val adDir = waitForUsbAdvertisementDir()
            ?: return AdFileSyncResult.NoStorage
        val usbMediaFiles = waitForUsbMediaFiles(adDir)
        ensureStorageAccess()

        val usbConfig = configRepository.readUsbConfig(adDir)
        // A USB config always wins. Otherwise a local config is reused as is only when the USB
        // drive has no media; if it has media, a default config is built from them, keeping the
        // local mode. With neither config, the default is built from the USB files, which may be
        // an empty list.
        val config = usbConfig
            ?: configRepository.readLocalConfig()?.let { local ->
                local.takeIf { usbMediaFiles.isEmpty() } ?: configRepository.createDefaultConfig(usbMediaFiles).copy(mode = local.mode)
            }
            ?: configRepository.createDefaultConfig(usbMediaFiles)
        // Activation is checked again because offline-mode configs are only known once the config
        // has been chosen.
        if (config.isOfflineMode() && !isAdDeviceActivated()) {
            return AdFileSyncResult.NotActivated
        }

        val localDir = AdStorage.localAdDir()
        // Files are matched by name and byte length only: a 10 MB USB file with a 10 MB local
        // namesake is skipped, while a 9 MB local copy is replaced.
        val filesToCopy = usbMediaFiles.filterNot { source ->
            val target = File(localDir, source.name)
            target.exists() && target.length() == source.length()
        }
        // Totals count only files that will be copied, not every USB file.
        val totalImages = filesToCopy.count { AdFileTypes.isImage(it.name) }
        val totalVideos = filesToCopy.count { AdFileTypes.isVideo(it.name) }
        var currentImages = 0
        var currentVideos = 0

        if (filesToCopy.isNotEmpty()) {
            ensureStorageAccess()
            if (!localDir.isDirectory && !localDir.mkdirs()) {
                error("无法创建本机广告目录 path=${localDir.absolutePath}")
            }
        }

        filesToCopy.forEachIndexed { index, source ->
            if (AdFileTypes.isImage(source.name)) {
                currentImages++
            }
            if (AdFileTypes.isVideo(source.name)) {
                currentVideos++
            }
            // Progress is sent on the main thread before each copy, so the third of five files
            // reports 3/5 while it is still being copied.
            withContext(Dispatchers.Main) {
                onProgress(
                    AdFileSyncProgress(
                        index + 1,
                        filesToCopy.size,
                        currentImages,
                        totalImages,
                        currentVideos,
                        totalVideos
                    )
                )
            }
            copyMedia(source, File(localDir, source.name))
        }

        // The config is saved only after every copy has finished, so a cancelled import leaves the
        // old local config in place.
        coroutineContext.ensureActive()
        ensureStorageAccess()
        if (!configRepository.saveLocalConfig(config)) {
            error("本机广告配置写入失败 path=${AdStorage.localConfigFile()}")
        }
        // Writing the config back makes later imports from this drive read the same config.
        if (usbConfig == null) {
            configRepository.writeUsbConfig(adDir, config)
            ensureStorageAccess()
        }

        // Returning here skips the cleanup below, so local media is not deleted when the USB drive
        // is empty.
        if (usbMediaFiles.isEmpty()) {
            return AdFileSyncResult.NoFiles
        }

        // Local media whose names are not on the USB drive are removed, so the local set mirrors
        // the drive.
        val usbFileNames = usbMediaFiles.mapTo(mutableSetOf()) { it.name }
        localDir.listFiles().orEmpty()
            .filter { AdFileTypes.isMedia(it) }
            .filterNot { usbFileNames.contains(it.name) }
            .forEach {
                ensureStorageAccess()
                it.delete()
            }
        // Reports all USB media files and how many were actually copied.
        return AdFileSyncResult.Success(usbMediaFiles.size, filesToCopy.size)
    }

    private suspend fun copyMedia(source: File, target: File) {
        ensureStorageAccess()
        // The temporary file lives in the target directory. The finally block removes it when
        // copying or renaming fails; after a successful rename it no longer exists.
        val temporaryFile = File.createTempFile("ad-", ".part", target.parentFile)
        try {
            source.copyTo(temporaryFile, overwrite = true)
            coroutineContext.ensureActive()
            // 复制耗时可能较长，替换前再次确认存储权限仍然有效。
            ensureStorageAccess()
            // renameTo signals failure only through its return value, so it is turned into an
            // exception here.
            if (!temporaryFile.renameTo(target)) {
                throw IOException("广告素材替换失败 source=$source target=$target")
            }
        } finally {
            temporaryFile.delete()
        }
    }

    /**
     * Throws the private exception that the sync call catches; permission loss is checked before
     * each storage step.
     */
    private fun ensureStorageAccess() {
        if (!CorePermissionManager.canAccessPublicFiles(context)) {
            throw UsbStoragePermissionRequiredException()
        }
    }

    private suspend fun waitForUsbAdvertisementDir(): File? {
        // Up to 12 scans one second apart, with no wait after the last, so a missing drive costs
        // about 11 seconds.
        repeat(USB_SCAN_RETRY_COUNT) { attempt ->
            ensureStorageAccess()
            AdStorage.mountedUsbAdvertisementDirs(context).firstOrNull()?.let { return it }
            if (attempt < USB_SCAN_RETRY_COUNT - 1) {
                delay(USB_SCAN_RETRY_INTERVAL_MILLIS)
            }
        }
        ensureStorageAccess()
        return null
    }

    /**
     * Polls the same way as the directory scan; finding no media after all attempts returns an
     * empty list rather than failing.
     */
    private suspend fun waitForUsbMediaFiles(adDir: File): List<File> {
        repeat(USB_SCAN_RETRY_COUNT) { attempt ->
            ensureStorageAccess()
            val mediaFiles = adDir.listFiles().orEmpty()
                .filter { AdFileTypes.isMedia(it) }
            if (mediaFiles.isNotEmpty()) {
                return mediaFiles
            }
            if (attempt < USB_SCAN_RETRY_COUNT - 1) {
                delay(USB_SCAN_RETRY_INTERVAL_MILLIS)
            }
        }
        ensureStorageAccess()
        return emptyList()
    }

    private fun isAdDeviceActivated(): Boolean {
        // Without a saved sync config the device counts as not activated; otherwise its device
        // type must be AD_DISPLAY.
        val store = SyncLocalConfigStore(context.applicationContext)
        if (!store.hasSavedConfig()) {
            return false
        }
        val saved = store.load(context.getString(R.string.core_common_digital_signage))
        return saved.deviceType == SyncDeviceType.AD_DISPLAY
    }

    /**
     * Subclasses SecurityException, and the sync call catches it before the general Exception
     * handler.
     */
    private class UsbStoragePermissionRequiredException : SecurityException()

    private companion object {
        /** 扫描 U 盘广告目录与素材时的轮询次数和间隔。 */
        const val USB_SCAN_RETRY_COUNT = 12
        const val USB_SCAN_RETRY_INTERVAL_MILLIS = 1_000L
    }
}
