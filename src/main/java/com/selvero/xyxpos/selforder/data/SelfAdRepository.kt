/*
 * Turns the cached ad targets into the ad items shown on the self-order screen, and reports when
 * the ad schedule next changes. loadAdItems reads the cache on the IO dispatcher, and peekAdItems
 * reads it on the caller's thread; both pass the targets to buildAdItems. That method keeps the
 * plans enabled at the current shop-zone time, prefers plans targeted at this device, and expands
 * each plan's sorted materials into items. Each material is dropped unless it is enabled and
 * belongs to the current shop, and its local media is preferred over the remote URL.
 */
package com.selvero.xyxpos.selforder.data

import android.content.Context
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdMediaLocalResolver
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.ad.AdPlaybackSchedulePolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.ADPlanCache
import com.selvero.xyxpos.core.util.ADTargetCache
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.selforder.bean.SelfAdItemUiState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelfAdRepository(private val context: Context) {
    /**
     * This reads every cached plan, including plans aimed at other devices, so the change time can
     * come from plans that buildAdItems never shows.
     */
    suspend fun nextScheduleChangeAt(): Long? = withContext(Dispatchers.IO) {
        AdPlaybackSchedulePolicy.nextChangeAt(
            windows = AdPlaybackSchedulePolicy.planWindows(
                plans = ADManagerUtil.loadCacheList().flatMap { it.plans }.map { it.plan }
            ),
            now = System.currentTimeMillis(),
            zone = CoreTimeManager.currentShopTimeZone()
        )
    }

    suspend fun loadAdItems(): List<SelfAdItemUiState> = withContext(Dispatchers.IO) {
        val targets = ADManagerUtil.loadCacheList()
        buildAdItems(targets)
    }

    /**
     * Returns null only when the cache has nothing to peek at, which keeps that case apart from a
     * cache that yields no items.
     */
    fun peekAdItems(): List<SelfAdItemUiState>? {
        val targets = ADManagerUtil.peekCacheList() ?: return null
        return buildAdItems(targets)
    }

    // Plans targeted at this device win; untargeted plans are used only when those yield nothing.
    private fun buildAdItems(
        targets: List<ADTargetCache>
    ): List<SelfAdItemUiState> {
        // A blank serial makes every device match fail, so only untargeted plans can then supply
        // items.
        val deviceSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
        val enabledPlans = targets.flatMap { target -> target.plans }
            .filter { plan -> plan.plan.isEnabledNow() }
        val deviceSpecificPlans = enabledPlans.filter {
            it.plan.targetSrc.matchesSelfAdDeviceTarget(deviceSn)
        }
        // Plans whose target names only other devices fall into neither list and are never shown.
        val generalPlans = enabledPlans.filter { it.plan.targetSrc.isNullOrBlank() }
        val preferredPlans = deviceSpecificPlans.toSelfAdItems()
        // The fallback also applies when device plans exist but all of their materials are
        // filtered out.
        return preferredPlans.ifEmpty { generalPlans.toSelfAdItems() }
    }

    private fun List<ADPlanCache>.toSelfAdItems(): List<SelfAdItemUiState> {
        return flatMap { cache ->
            cache.adMaterials.sortedWith(
                compareBy<AdMaterialEntity> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.id }
            ).mapNotNull { it.toAdItem() }
        }.distinctBy { Triple(it.id, it.imageUrl, it.videoUrl) }
    }

    private fun AdPlanEntity.isEnabledNow(): Boolean {
        return AdPlaybackSchedulePolicy.isEnabled(
            plan = this,
            now = System.currentTimeMillis(),
            zone = CoreTimeManager.currentShopTimeZone()
        )
    }

    private fun AdMaterialEntity.toAdItem(): SelfAdItemUiState? {
        // A null status counts as enabled; only an explicit false drops the material.
        if (status == false) return null
        val currentDeptId = ShopDataScope.currentShopIdOrNull()
        // When no shop is current, only materials with a null deptId pass.
        if (deptId != currentDeptId) return null
        val mediaIsVideo = isVideoMaterial(type, url)
        val preferredVideoSource = AdMediaLocalResolver.resolvePreferredUri(context, this)
        val resolvedVideoSource = preferredVideoSource.ifBlank { url.resolveRemoteAdUrl() }
        val resolvedCoverUrl = thumbnailUrl.resolveRemoteAdUrl()
        // A video uses its thumbnail as the still image and falls back to the video source; an
        // image uses its own source and falls back to the thumbnail.
        val resolvedImageUrl = if (mediaIsVideo) {
            resolvedCoverUrl.ifBlank { resolvedVideoSource }
        } else {
            resolvedVideoSource.ifBlank { resolvedCoverUrl }
        }
        if (resolvedImageUrl.isBlank()) return null
        return SelfAdItemUiState(
            id = id,
            imageUrl = resolvedImageUrl,
            durationMillis = duration.toSelfAdDurationMillis(),
            isVideo = mediaIsVideo,
            videoUrl = resolvedVideoSource.takeIf { mediaIsVideo && it.isNotBlank() }
        )
    }

    private fun isVideoMaterial(type: String?, url: String?): Boolean {
        val normalizedType = type.orEmpty().lowercase(Locale.US)
        // A type containing "video", or exactly "2", wins before the URL is checked.
        if (normalizedType.contains("video") || normalizedType == "2") return true
        // The query string is stripped first, so "a.MP4?x=1" becomes "a.mp4" and matches.
        val normalizedUrl = url.orEmpty().lowercase(Locale.US)
            .substringBefore('?')
        return listOf(".mp4", ".mov", ".m4v", ".avi", ".webm").any(normalizedUrl::endsWith)
    }

    private fun String?.resolveRemoteAdUrl(): String {
        val value = this?.trim().orEmpty()
        return PosNetworkConfig.resolveImageUrl(value)
            ?: if (value.startsWith("//")) "https:$value" else value
    }
}
