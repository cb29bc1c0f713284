/*
 * Caches the current shop's area display settings in memory and stores them per shop as a JSON
 * array in a preference file whose name includes the shop id. read returns the cached value when
 * it belongs to the current shop and loads it under a lock otherwise. save, clear and clearMemory
 * change the cache under the same lock and publish a new value on the revision flow. save also
 * tells the order approve queue to refresh its receive-source preferences.
 */
package com.selvero.xyxpos.core.data.desk

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

object TableDisplayAreaSettingsStore {
    private const val PREF_NAME = "table_display_area_settings"
    private const val KEY_SELECTED_AREA_IDS = "selected_area_ids"

    private val cacheLock = Any()
    /**
     * incrementAndGet gives each change a new, higher value, so collectors of revision see every
     * update.
     */
    private val revisionCounter = AtomicLong()
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision
    /**
     * Both cache fields are volatile so the lock-free fast path in read sees writes made under the
     * lock.
     */
    @Volatile
    private var cachedSettings: TableDisplayAreaSettings? = null
    @Volatile
    private var cachedShopId: Long? = null

    fun read(context: Context): TableDisplayAreaSettings {
        val shopId =
            ShopDataScope.requireCurrentShopId()
        val cached = cachedSettings
        val cachedScope = cachedShopId
        if (cached != null && cachedScope == shopId) {
            return cached
        }

        // The cache is checked again under the lock so that concurrent callers do not each load
        // from preferences.
        return synchronized(cacheLock) {
            val lockedCached = cachedSettings
            val lockedScope = cachedShopId
            if (lockedCached != null && lockedScope == shopId) {
                return@synchronized lockedCached
            }

            val preferenceName = preferenceName(shopId)
            // A missing key defaults to "[]", which parses to an empty set, meaning all areas are
            // shown.
            val raw =
                CorePreferenceStorage.preferences(context, preferenceName)
                    .getString(KEY_SELECTED_AREA_IDS, "[]")
                    .orEmpty()
            TableDisplayAreaSettings(readAreaIds(raw)).also {
                cachedSettings = it
                cachedShopId = shopId
            }
        }
    }

    fun save(
        context: Context,
        settings: TableDisplayAreaSettings,
    ) {
        val shopId =
            ShopDataScope.requireCurrentShopId()
        // Ids at or below zero are dropped and the rest are sorted, so {3, 0, 1} is stored as
        // [1,3].
        val normalizedIds =
            settings.selectedAreaIds
                .filter { it > 0L }
                .sorted()
        synchronized(cacheLock) {
            cachedSettings = TableDisplayAreaSettings(normalizedIds.toSet())
            cachedShopId = shopId
            // apply writes in the background, but the cache is already updated, so the next read
            // sees the new settings at once.
            CorePreferenceStorage.preferences(context, preferenceName(shopId)).edit()
                .putString(KEY_SELECTED_AREA_IDS, JSONArray(normalizedIds).toString())
                .apply()
        }
        _revision.value = revisionCounter.incrementAndGet()
        OrderApproveQueueManager.refreshReceiveSourcePreferences()
    }

    fun clear(context: Context) {
        // With no current shop, this caches empty settings under a null shop id and leaves
        // preferences untouched.
        val shopId = ShopDataScope.currentShopIdOrNull()
        synchronized(cacheLock) {
            cachedSettings = TableDisplayAreaSettings()
            cachedShopId = shopId
            _revision.value = revisionCounter.incrementAndGet()
            if (shopId != null) {
                CorePreferenceStorage.preferences(context, preferenceName(shopId)).edit()
                    .remove(KEY_SELECTED_AREA_IDS)
                    .apply()
            }
        }
    }

    /**
     * Dropping both fields forces the next read to load from preferences again.
     */
    internal fun clearMemory() {
        synchronized(cacheLock) {
            cachedSettings = null
            cachedShopId = null
            _revision.value = revisionCounter.incrementAndGet()
        }
    }

    /**
     * This never loads from preferences; it returns null when there is no current shop or the
     * cache belongs to another shop.
     */
    fun peek(): TableDisplayAreaSettings? {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return cachedSettings?.takeIf { cachedShopId == shopId }
    }

    private fun preferenceName(shopId: Long): String = "${PREF_NAME}_$shopId"

    private fun readAreaIds(raw: String): Set<Long> {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return emptySet()
        // Malformed JSON yields an empty set, and optLong gives 0 for entries it cannot convert,
        // so those entries are dropped by the positive check.
        return runCatching {
            val array = JSONArray(trimmed)
            buildSet {
                for (index in 0 until array.length()) {
                    val value = array.optLong(index)
                    if (value > 0L) add(value)
                }
            }
        }.getOrDefault(emptySet())
    }
}
