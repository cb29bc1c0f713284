/*
 * Keeps three kiosk device settings in private SharedPreferences and mirrors each one in a
 * volatile in-memory cache. A getter returns the cached value when there is one. Otherwise it
 * takes a lock on the object, checks the cache again, reads preferences and caches the result.
 * Setters update the cache before queuing an asynchronous preference write, so later reads see the
 * new value at once. The cache methods change memory only and leave stored preferences untouched.
 */
package com.selvero.xyxpos.selforder.data

import android.content.Context
import android.content.SharedPreferences

object SelfDeviceSettingsStore {
    /**
     * The idle timeout is clamped to this range on read, set and cache, so 200 becomes 120 and 10
     * becomes 30.
     */
    const val MIN_IDLE_TIMEOUT_SECONDS = 30
    const val MAX_IDLE_TIMEOUT_SECONDS = 120
    private const val DEFAULT_IDLE_TIMEOUT_SECONDS = 60

    private const val PREF_NAME = "self_order_device_settings"
    private const val KEY_IDLE_TIMEOUT_SECONDS = "idle_timeout_seconds"
    private const val KEY_HUMAN_SENSOR_ENABLED = "human_sensor_enabled"
    private const val KEY_SCREEN_WAKE_ENABLED = "screen_wake_enabled"

    @Volatile
    private var cachedIdleTimeoutSeconds: Int? = null

    @Volatile
    private var cachedHumanSensorEnabled: Boolean? = null

    @Volatile
    private var cachedScreenWakeEnabled: Boolean? = null

    fun idleTimeoutSeconds(context: Context): Int {
        // This fast path takes no lock, and the volatile field makes a value cached by another
        // thread visible here.
        cachedIdleTimeoutSeconds?.let { return it }
        return synchronized(this) {
            // The recheck inside the lock stops concurrent first callers from each reading
            // preferences. A stored value outside the range is clamped before it is cached.
            cachedIdleTimeoutSeconds ?: settingsPreferences(context)
                .getInt(KEY_IDLE_TIMEOUT_SECONDS, DEFAULT_IDLE_TIMEOUT_SECONDS)
                .coerceIn(MIN_IDLE_TIMEOUT_SECONDS, MAX_IDLE_TIMEOUT_SECONDS)
                .also { cachedIdleTimeoutSeconds = it }
        }
    }

    fun setIdleTimeoutSeconds(context: Context, seconds: Int) {
        val safeSeconds = seconds.coerceIn(MIN_IDLE_TIMEOUT_SECONDS, MAX_IDLE_TIMEOUT_SECONDS)
        cacheIdleTimeoutSeconds(safeSeconds)
        settingsPreferences(context).edit().putInt(KEY_IDLE_TIMEOUT_SECONDS, safeSeconds).apply()
    }

    fun cacheIdleTimeoutSeconds(seconds: Int) {
        cachedIdleTimeoutSeconds = seconds.coerceIn(MIN_IDLE_TIMEOUT_SECONDS, MAX_IDLE_TIMEOUT_SECONDS)
    }

    fun humanSensorEnabled(context: Context): Boolean {
        cachedHumanSensorEnabled?.let { return it }
        return synchronized(this) {
            // The human sensor defaults to on when nothing is stored, while screen wake below
            // defaults to off.
            cachedHumanSensorEnabled ?: settingsPreferences(context)
                .getBoolean(KEY_HUMAN_SENSOR_ENABLED, true)
                .also { cachedHumanSensorEnabled = it }
        }
    }

    fun setHumanSensorEnabled(context: Context, enabled: Boolean) {
        cacheHumanSensorEnabled(enabled)
        settingsPreferences(context).edit().putBoolean(KEY_HUMAN_SENSOR_ENABLED, enabled).apply()
    }

    fun cacheHumanSensorEnabled(enabled: Boolean) {
        cachedHumanSensorEnabled = enabled
    }

    fun screenWakeEnabled(context: Context): Boolean {
        cachedScreenWakeEnabled?.let { return it }
        return synchronized(this) {
            cachedScreenWakeEnabled ?: settingsPreferences(context)
                .getBoolean(KEY_SCREEN_WAKE_ENABLED, false)
                .also { cachedScreenWakeEnabled = it }
        }
    }

    fun setScreenWakeEnabled(context: Context, enabled: Boolean) {
        cacheScreenWakeEnabled(enabled)
        settingsPreferences(context).edit().putBoolean(KEY_SCREEN_WAKE_ENABLED, enabled).apply()
    }

    fun cacheScreenWakeEnabled(enabled: Boolean) {
        cachedScreenWakeEnabled = enabled
    }

    /**
     * Each field comes from its own getter rather than under one lock, so a concurrent setter can
     * change one field between reads.
     */
    fun snapshot(context: Context): SelfDeviceSettingsSnapshot {
        return SelfDeviceSettingsSnapshot(
            idleTimeoutSeconds = idleTimeoutSeconds(context),
            humanSensorEnabled = humanSensorEnabled(context),
            screenWakeEnabled = screenWakeEnabled(context)
        )
    }

    private fun settingsPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
