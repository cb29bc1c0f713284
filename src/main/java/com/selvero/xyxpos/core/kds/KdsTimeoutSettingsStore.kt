/*
 * Reads and writes the current shop's three kitchen timeout thresholds, storing them as seconds in
 * Long values in a preference file named with the shop id. The shop id is resolved through
 * requireCurrentShopId on every call. read turns the stored seconds into whole minutes and
 * replaces the whole triple with the defaults if it is invalid. save rejects invalid settings and
 * otherwise writes the values as seconds.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

/**
 * 按店铺保存即将超时、超时和严重超时阈值，存储单位为秒。
 */
object KdsTimeoutSettingsStore {
    const val DEFAULT_ABOUT_TO_TIMEOUT_MINUTES = 20
    const val DEFAULT_TIMEOUT_MINUTES = 30
    const val DEFAULT_SERIOUS_TIMEOUT_MINUTES = 40

    private const val PREF_NAME = "time_out_settings"
    private const val KEY_TYPE_TIME_OUT_MAX = "type_time_out_max"
    private const val KEY_TYPE_ABOUT_TIME_OUT_MAX = "type_about_time_out_max"
    private const val KEY_TYPE_TIME_OUT_SERIOUS_MAX = "type_time_out_serious_max"
    private const val SECONDS_PER_MINUTE = 60L

    fun read(context: Context): KdsTimeoutSettings {
        val preferences = preferences(context)
        val settings = KdsTimeoutSettings(
            aboutToTimeoutMinutes = preferences.getLong(
                KEY_TYPE_ABOUT_TIME_OUT_MAX,
                DEFAULT_ABOUT_TO_TIMEOUT_MINUTES * SECONDS_PER_MINUTE
            ).toMinutes(),
            timeoutMinutes = preferences.getLong(
                KEY_TYPE_TIME_OUT_MAX,
                DEFAULT_TIMEOUT_MINUTES * SECONDS_PER_MINUTE
            ).toMinutes(),
            seriousTimeoutMinutes = preferences.getLong(
                KEY_TYPE_TIME_OUT_SERIOUS_MAX,
                DEFAULT_SERIOUS_TIMEOUT_MINUTES * SECONDS_PER_MINUTE
            ).toMinutes()
        )
        // When the order is broken, all three values fall back to the defaults, not only the value
        // that is out of order.
        return if (settings.isValid) settings else KdsTimeoutSettings()
    }

    fun save(context: Context, settings: KdsTimeoutSettings): Boolean {
        // Invalid input returns false with no write; true means the edit was handed to apply,
        // which persists it asynchronously.
        if (!settings.isValid) return false
        preferences(context).edit()
            .putLong(KEY_TYPE_ABOUT_TIME_OUT_MAX, settings.aboutToTimeoutMinutes.toSeconds())
            .putLong(KEY_TYPE_TIME_OUT_MAX, settings.timeoutMinutes.toSeconds())
            .putLong(
                KEY_TYPE_TIME_OUT_SERIOUS_MAX,
                settings.seriousTimeoutMinutes.toSeconds()
            )
            .apply()
        return true
    }

    private fun preferences(context: Context): SharedPreferences = CorePreferenceStorage.preferences(
        context,
        "${PREF_NAME}_${ShopDataScope.requireCurrentShopId()}"
    )

    /**
     * Integer division truncates, so 90 seconds gives 1 minute; 0, 59 or negative values are
     * clamped to 1.
     */
    private fun Long.toMinutes(): Int = (this / SECONDS_PER_MINUTE).toInt().coerceAtLeast(1)

    /**
     * For example, 20 minutes is stored as 1200.
     */
    private fun Int.toSeconds(): Long = this * SECONDS_PER_MINUTE
}
