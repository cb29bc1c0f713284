package com.selvero.xyxpos.core.preference

import android.content.Context

/**
 * Cached result of the last authoritative activation check. Nothing stored means not active.
 */
object CorePreferenceCache {
    private const val PREFS_NAME = "core_preference_cache"
    private const val KEY_ACTIVATION_ACTIVE = "cached_activation_active"

    fun getCachedActivationActive(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ACTIVATION_ACTIVE, false)

    fun saveCachedActivationStatus(context: Context, active: Boolean) {
        prefs(context).edit().putBoolean(KEY_ACTIVATION_ACTIVE, active).apply()
    }

    /** Writes synchronously; false when the write did not reach storage. */
    fun saveCachedActivationStatusCommitted(context: Context, active: Boolean): Boolean =
        prefs(context).edit().putBoolean(KEY_ACTIVATION_ACTIVE, active).commit()

    fun clearCachedActivationStatus(context: Context) {
        prefs(context).edit().remove(KEY_ACTIVATION_ACTIVE).apply()
    }

    private fun prefs(context: Context) = CorePreferenceStorage.preferences(context, PREFS_NAME)
}
