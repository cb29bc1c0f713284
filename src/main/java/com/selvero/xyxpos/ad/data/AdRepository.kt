/*
 * Builds the ad playlist for this device by merging materials assigned by the backend with media
 * files from the local USB ad folder. loadPlaylist runs on the IO dispatcher. It reads the local
 * config only when public files can be read, and returns only USB items in offline mode. Otherwise
 * it may refresh the backend cache first, then swaps each online item for its entry from the media
 * cache repository. A shop-scope token captured at the start is checked again with
 * ShopDataScope.requireUnchanged before the list is returned. The media cache repository is
 * released through close.
 */
package com.selvero.xyxpos.ad.data

import android.content.Context
import com.selvero.xyxpos.ad.bean.AdConfig
import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.ad.AdPlanLifecyclePolicy
import com.selvero.xyxpos.core.data.ad.AdPlaybackSchedulePolicy
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.ADTargetCache
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdRepository(
    context: Context,
    private val configRepository: AdConfigRepository = AdConfigRepository(),
    mediaCacheRepository: AdMediaCacheRepository? = null,
    onMediaCacheUpdated: () -> Unit = {},
) {
    private val appContext = context.applicationContext
    // The onMediaCacheUpdated callback is used only when no repository is passed in; the default
    // one is built on the application context.
    private val mediaCacheRepository = mediaCacheRepository ?: AdMediaCacheRepository(appContext, onMediaCacheUpdated)

    suspend fun loadPlaylist(refreshFromBackend: Boolean): List<AdDisplayItemUiState> = withContext(Dispatchers.IO) {
        val shopToken = ShopDataScope.captureToken()
        val hasPublicStorageAccess = CorePermissionManager.canReadPublicFiles(appContext)
        // Without read access to public files, both the local config and the USB items are
        // skipped.
        val localConfig = if (hasPublicStorageAccess) configRepository.readLocalConfig() else null
        val scheduledNames = AdScheduleManager.scheduledFileNames(localConfig)
        val localItems = if (hasPublicStorageAccess) loadLocalUsbItems(localConfig, scheduledNames) else emptyList()
        // In offline mode the backend is not refreshed and no online items are built, so only USB
        // items are returned.
        if (localConfig?.isOfflineMode() == true) {
            ShopDataScope.requireUnchanged(shopToken)
            return@withContext localItems
        }
        if (refreshFromBackend) {
            refreshCurrentDeviceAdvertisementCache(shopToken)
        }
        val targetCaches = ADManagerUtil.loadCacheList()
        // Passing includeFuture = true hands the cache resolver materials from every plan whose
        // status is enabled, even outside its current time window; the results are keyed by item
        // id.
        val localByMaterialId = mediaCacheRepository.resolvePlaybackItems(
            buildOnlineItems(targetCaches = targetCaches, includeFuture = true),
            shopToken,
        ).associateBy { it.id }
        // Items in the current schedule whose id has a resolved local entry are replaced by that
        // entry, and the others keep their remote uri.
        val onlineItems = buildOnlineItems(targetCaches, scheduledNames).map { item ->
            localByMaterialId[item.id] ?: item
        }
        (onlineItems + localItems).also {
            ShopDataScope.requireUnchanged(shopToken)
        }
    }

    suspend fun nextScheduleChangeAt(): Long? = withContext(Dispatchers.IO) {
        val hasPublicStorageAccess = CorePermissionManager.canReadPublicFiles(appContext)
        val localConfig = if (hasPublicStorageAccess) configRepository.readLocalConfig() else null
        // Combines the windows of every cached plan with the start and end pairs of the local
        // schedules, and evaluates them against the current time in the shop's time zone.
        AdPlaybackSchedulePolicy.nextChangeAt(
            windows = AdPlaybackSchedulePolicy.planWindows(ADManagerUtil.loadCacheList().flatMap { it.plans }.map { it.plan })
                + (localConfig?.schedules?.map { it.startTime to it.endTime }.orEmpty()),
            now = System.currentTimeMillis(),
            zone = CoreTimeManager.currentShopTimeZone(),
        )
    }

    // Synchronous and cache-only: there is no schedule filter and no media cache substitution, and
    // it returns null when peekCacheList has nothing.
    fun peekCachedPlaylist(): List<AdDisplayItemUiState>? {
        val targetCaches = ADManagerUtil.peekCacheList() ?: return null
        return buildOnlineItems(targetCaches)
    }

    private suspend fun refreshCurrentDeviceAdvertisementCache(expectedShopToken: ShopDataScopeToken) {
        // runCatching would also catch coroutine cancellation, so that is rethrown; other failures
        // are only logged, and loadPlaylist continues with the existing cache.
        runCatching {
            ShopDataScope.requireUnchanged(expectedShopToken)
            OrderSyncBridge.requestLatestAdvertisementData()
            // Checked again after the request so that a shop change during the network call is
            // detected.
            ShopDataScope.requireUnchanged(expectedShopToken)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(TAG, "广告后台刷新异常 shopId=${expectedShopToken.shopId}", throwable)
        }
    }

    fun close() {
        mediaCacheRepository.close()
    }

    private fun buildOnlineItems(
        targetCaches: List<ADTargetCache>,
        scheduledNames: Set<String>? = null,
        includeFuture: Boolean = false,
    ): List<AdDisplayItemUiState> {
        val currentDeviceSn = DeviceIdentifierUtils.cachedDeviceSn()
        return targetCaches
            .flatMap { it.plans }
            .filter { planCache ->
                if (includeFuture) {
                    // With includeFuture only the plan status is checked; otherwise isEnabledNow
                    // also applies the time window in the shop's time zone.
                    AdPlanLifecyclePolicy.isStatusEnabled(planCache.plan.status)
                } else {
                    planCache.plan.isEnabledNow()
                }
            }
            .filter { planCache -> planCache.plan.matchesDeviceTarget(currentDeviceSn) }
            .flatMap { it.adMaterials }
            .filter { it.status != false }
            .mapNotNull { material -> material.toUiState(SOURCE_ONLINE) }
            .let { items -> filterBySchedule(items, scheduledNames) }
            .distinctBy { it.id }
    }

    private fun loadLocalUsbItems(
        config: AdConfig?,
        scheduledNames: Set<String>?,
    ): List<AdDisplayItemUiState> {
        val files = AdStorage.localAdDir()
            .listFiles()
            .orEmpty()
            .filter { AdFileTypes.isMedia(it) }
        // The file entries of all schedules are keyed by file name, and with duplicate names the
        // last entry wins.
        val fileConfigs = (config?.schedules ?: emptyList())
            .flatMap { it.files }
            .associateBy { it.name }

        return files
            .map { file ->
                val fileConfig = fileConfigs[file.name]
                AdDisplayItemUiState(
                    id = "$SOURCE_USB:${file.name}",
                    name = file.name,
                    uri = file.absolutePath,
                    isVideo = AdFileTypes.isVideo(file.name),
                    durationSeconds = fileConfig?.duration?.takeIf { it > 0 }
                        ?: if (AdFileTypes.isImage(file.name)) DEFAULT_IMAGE_DURATION_SECONDS else DEFAULT_VIDEO_DURATION_SECONDS,
                    source = SOURCE_USB,
                )
            }
            .let { items -> filterBySchedule(items, scheduledNames) }
            .sortedWith(compareBy<AdDisplayItemUiState> { fileConfigs[it.name]?.sort ?: Int.MAX_VALUE }.thenBy { it.name })
    }

    private fun AdMaterialEntity.toUiState(source: String): AdDisplayItemUiState? {
        // Falls back to thumbnailUrl when url is blank; a material with neither is dropped by
        // mapNotNull.
        val url = url.takeUnless { it.isNullOrBlank() } ?: thumbnailUrl.takeUnless { it.isNullOrBlank() } ?: return null
        val normalizedUrl = normalizeAdUrl(url)
        // A blank or null name falls back to the material id as text.
        val displayName = name.orEmpty().ifBlank { id.toString() }
        val isVideo = isVideoMaterial(type, normalizedUrl)
        return AdDisplayItemUiState(
            id = "$SOURCE_ONLINE:$id",
            name = displayName,
            uri = normalizedUrl,
            isVideo = isVideo,
            durationSeconds = duration.toDurationSeconds(if (isVideo) DEFAULT_VIDEO_DURATION_SECONDS else DEFAULT_IMAGE_DURATION_SECONDS),
            source = source,
            sortOrder = sortOrder ?: Int.MAX_VALUE,
            cacheVersion = updateTime.orEmpty(),
        )
    }

    // Falls back to all items when none of them is in the schedule.
    private fun filterBySchedule(
        items: List<AdDisplayItemUiState>,
        names: Set<String>?,
    ): List<AdDisplayItemUiState> {
        // A null name set means no schedule applies, so every item is kept.
        if (names == null) return items
        val scheduled = items.filter { it.name in names }
        return scheduled.ifEmpty { items }
    }

    private fun isVideoMaterial(type: String?, url: String): Boolean {
        val normalizedType = type.orEmpty().trim().uppercase()
        // The type is compared trimmed and upper-cased, so "mp4" matches; failing that, the URL
        // itself is checked with AdFileTypes.
        return normalizedType in setOf("VIDEO", "VID", "MP4", "2") || AdFileTypes.isVideo(url)
    }

    private fun normalizeAdUrl(url: String): String {
        // The resolved URL is preferred, and the trimmed raw URL is used when resolveImageUrl
        // returns null.
        return PosNetworkConfig.resolveImageUrl(url) ?: url.trim()
    }

    // Values of 1000 or more are treated as milliseconds.
    private fun Int?.toDurationSeconds(defaultSeconds: Int): Int {
        val value = this ?: return defaultSeconds
        return if (value > 0) {
            // For example, 15000 gives 15 seconds, 1500 gives 1, and 999 stays 999 seconds.
            if (value >= 1000) (value / 1000).coerceAtLeast(1) else value
        } else {
            defaultSeconds
        }
    }

    private fun AdPlanEntity.isEnabledNow(): Boolean {
        return AdPlaybackSchedulePolicy.isEnabled(this, System.currentTimeMillis(), CoreTimeManager.currentShopTimeZone())
    }

    private fun AdPlanEntity.matchesDeviceTarget(deviceSn: String): Boolean {
        val targetSrc = targetSrc?.trim().orEmpty()
        // A plan with a blank target matches no device; otherwise both values are trimmed and
        // compared ignoring case.
        if (targetSrc.isBlank()) return false
        return targetSrc.equals(deviceSn.trim(), ignoreCase = true)
    }

    private companion object {
        const val TAG = "AdRepository"
        const val SOURCE_ONLINE = "online"
        const val SOURCE_USB = "usb"
        /**
         * Fallback durations in seconds, shared by USB files and online materials.
         */
        const val DEFAULT_IMAGE_DURATION_SECONDS = 5
        const val DEFAULT_VIDEO_DURATION_SECONDS = 30
    }
}
