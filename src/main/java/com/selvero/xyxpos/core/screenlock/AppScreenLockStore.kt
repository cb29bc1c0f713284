/*
 * Keeps the screen lock's enabled and locked flags in SharedPreferences and mirrors them in
 * StateFlows for observers. initialize loads both flags once and caches the application context,
 * and setEnabled and markLocked call it first to ensure that. markUnlocked does nothing before
 * initialization. The mutating methods are synchronized on this object.
 */
package com.selvero.xyxpos.core.screenlock

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppScreenLockStore {

    private const val PREFERENCES_NAME = "app_screen_lock"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LOCKED = "locked"

    private val mutableEnabled = MutableStateFlow(false)
    private val mutableLocked = MutableStateFlow(false)

    /**
     * Set once by initialize; while it is non-null, later initialize calls return early.
     */
    private var applicationContext: Context? = null

    val enabled: StateFlow<Boolean> = mutableEnabled.asStateFlow()
    val locked: StateFlow<Boolean> = mutableLocked.asStateFlow()

    @Synchronized
    fun initialize(context: Context) {
        if (applicationContext != null) {
            return
        }

        // Keeps the application context rather than the passed one, so a short-lived Activity is
        // not held.
        applicationContext = context.applicationContext
        val preferences = applicationContext!!.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        mutableEnabled.value = preferences.getBoolean(KEY_ENABLED, false)
        mutableLocked.value = preferences.getBoolean(KEY_LOCKED, false)
    }

    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        initialize(context)
        mutableEnabled.value = enabled
        requireContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()

        // Disabling the lock also clears the locked flag, both in memory and on disk.
        if (!enabled) {
            markUnlocked()
        }
    }

    @Synchronized
    fun markLocked(context: Context) {
        initialize(context)
        mutableLocked.value = true
        requireContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LOCKED, true)
            .apply()
    }

    @Synchronized
    fun markUnlocked() {
        // Before initialize has run there is no context, so the call is silently ignored.
        val context = applicationContext ?: return
        mutableLocked.value = false
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LOCKED, false)
            .apply()
    }

    fun isEnabled(): Boolean = mutableEnabled.value

    fun isLocked(): Boolean = mutableLocked.value

    private fun requireContext(): Context {
        return checkNotNull(applicationContext) { "AppScreenLockStore 尚未初始化" }
    }
}
