/*
 * Persists KdsStationSettings in a SharedPreferences file named after the current shop, so each
 * shop keeps its own station setup. read rebuilds a settings object, using defaults for missing
 * keys and putting the work mode and time range into canonical form. save normalizes before
 * writing, and clearShopBindings resets only the stall binding. Each write bumps a process-wide
 * revision counter that callers can poll through currentRevision to notice changes.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicLong

/**
 * KDS 工作设置本地存储：只保存当前设备/店内的 KDS 工作方式。
 */
object KdsStationSettingsStore {
    private const val PREF_NAME = "kds_station_settings"
    private const val KEY_WORK_MODE_TEXT = "work_mode_text"
    private const val KEY_STALL_BINDING_MODE = "stall_binding_mode"
    private const val KEY_BOUND_STALL_IDS = "bound_stall_ids"
    private const val KEY_VOICE_PROMPT_ENABLED = "voice_prompt_enabled"
    private const val KEY_MERGE_SAME_DISH_ENABLED = "merge_same_dish_enabled"
    private const val KEY_ORDER_TIME_RANGE_TEXT = "order_time_range_text"
    private const val KEY_ALLOW_LOCAL_SOLD_OUT = "allow_local_sold_out"

    /**
     * Starts at 0 in each process and is not persisted; it counts only writes made through save
     * and clearShopBindings.
     */
    private val revision = AtomicLong(0L)

    fun currentRevision(): Long = revision.get()

    fun read(context: Context): KdsStationSettings {
        val preferences = stationPreferences(context)
        val defaults = KdsStationSettings()
        // A stored blank string is treated like a missing key and falls back to the default work
        // mode.
        val workModeText = preferences.getString(KEY_WORK_MODE_TEXT, defaults.workModeText)
            .orEmpty()
            .ifBlank { defaults.workModeText }
        // Parsing and then formatting again stores canonical text next to the parsed set, so in
        // the result workModeText matches workResponsibilities.
        val workResponsibilities = KdsWorkResponsibility.parse(workModeText)
        // Bound stall IDs come back empty when the key is absent, as after clearShopBindings.
        return KdsStationSettings(
            workResponsibilities = workResponsibilities,
            workModeText = KdsWorkResponsibility.format(workResponsibilities),
            stallBindingMode = KdsStallBindingMode.fromStorageValue(
                preferences.getString(KEY_STALL_BINDING_MODE, defaults.stallBindingMode.storageValue)
            ),
            boundStallIds = preferences.getString(KEY_BOUND_STALL_IDS, null).toStallIds(),
            voicePromptEnabled = preferences.getBoolean(
                KEY_VOICE_PROMPT_ENABLED,
                defaults.voicePromptEnabled
            ),
            mergeSameDishEnabled = preferences.getBoolean(
                KEY_MERGE_SAME_DISH_ENABLED,
                defaults.mergeSameDishEnabled
            ),
            orderTimeRangeText = KdsStationSettings.normalizeOrderTimeRangeStorageValue(
                preferences.getString(KEY_ORDER_TIME_RANGE_TEXT, defaults.orderTimeRangeText)
            ),
            allowLocalSoldOut = preferences.getBoolean(
                KEY_ALLOW_LOCAL_SOLD_OUT,
                defaults.allowLocalSoldOut
            )
        )
    }

    /**
     * The range text is normalized first, so only canonical values such as "30m" reach storage and
     * read returns them unchanged.
     */
    fun save(context: Context, settings: KdsStationSettings) {
        val normalizedSettings = settings.normalizedOrderTimeRangeSettings()
        val workModeText = KdsWorkResponsibility.format(normalizedSettings.workResponsibilities)
        // In ALL mode the bound IDs are dropped; otherwise non-positive IDs are filtered out,
        // matching what toStallIds accepts on read.
        val boundStallIds = if (normalizedSettings.stallBindingMode == KdsStallBindingMode.ALL) {
            emptySet()
        } else {
            normalizedSettings.boundStallIds.filterTo(linkedSetOf()) { it > 0L }
        }
        // IDs are written as a sorted JSON array, so {7, 3} becomes "[3,7]"; apply() updates the
        // in-memory preferences at once and writes to disk in the background.
        stationPreferences(context).edit()
            .putString(KEY_WORK_MODE_TEXT, workModeText)
            .putString(KEY_STALL_BINDING_MODE, normalizedSettings.stallBindingMode.storageValue)
            .putString(KEY_BOUND_STALL_IDS, JSONArray(boundStallIds.sorted()).toString())
            .putBoolean(KEY_VOICE_PROMPT_ENABLED, normalizedSettings.voicePromptEnabled)
            .putBoolean(KEY_MERGE_SAME_DISH_ENABLED, normalizedSettings.mergeSameDishEnabled)
            .putString(KEY_ORDER_TIME_RANGE_TEXT, normalizedSettings.orderTimeRangeText)
            .putBoolean(KEY_ALLOW_LOCAL_SOLD_OUT, normalizedSettings.allowLocalSoldOut)
            .apply()
        // Bumped after apply, so a reader that sees the new revision already gets the new values
        // from memory.
        revision.incrementAndGet()
    }

    /**
     * Resets the station to all stalls and removes the ID list, leaving the other settings
     * untouched.
     */
    fun clearShopBindings(context: Context) {
        stationPreferences(context).edit()
            .putString(KEY_STALL_BINDING_MODE, KdsStallBindingMode.ALL.storageValue)
            .remove(KEY_BOUND_STALL_IDS)
            .apply()
        revision.incrementAndGet()
    }

    /**
     * The file name embeds the current shop ID, so reads and writes follow whichever shop is
     * current at call time.
     */
    private fun stationPreferences(context: Context): SharedPreferences =
        CorePreferenceStorage.preferences(
            context,
            "${PREF_NAME}_${ShopDataScope.requireCurrentShopId()}"
        )

    /**
     * Malformed JSON yields an empty set instead of an exception, entries that are not positive
     * numbers are skipped (optLong gives 0 for non-numbers), and insertion order is kept.
     */
    private fun String?.toStallIds(): Set<Long> {
        val raw = orEmpty().trim()
        if (raw.isBlank()) return emptySet()
        return runCatching {
            val array = JSONArray(raw)
            linkedSetOf<Long>().apply {
                for (index in 0 until array.length()) {
                    val stallId = array.optLong(index)
                    if (stallId > 0L) add(stallId)
                }
            }
        }.getOrDefault(emptySet())
    }
}
