/*
 * Holds the print-handover-ticket toggle as Compose state backed by a named preference file.
 * rememberShiftHandoverPrintPreferenceState builds the state from the in-memory cache, then loads
 * the stored value on the IO dispatcher and passes it to restore. Calling update marks the state
 * as user-changed, so a later restore cannot overwrite that choice. update also writes the cache
 * and the preference file.
 */
package com.selvero.xyxpos.pos.handover

import android.content.Context

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShiftHandoverPrintPreferenceState internal constructor(
    private val context: Context,
    defaultEnabled: Boolean
) {
    /**
     * Starts from the cached value if one exists in this process, else defaultEnabled, so the
     * first frame does not wait on a disk read.
     */
    private val enabledState = mutableStateOf(ShiftHandoverPrintPreferenceStore.peek(defaultEnabled))

    /**
     * Set by update and never cleared; it stops restore from replacing a user choice when the
     * async load finishes later.
     */
    private var changedByUser = false

    val enabled: Boolean
        get() = enabledState.value

    fun update(enabled: Boolean) {
        changedByUser = true
        setEnabled(enabled)
        // The store updates its cache before the asynchronous apply(), so peek and load see the
        // new value at once.
        ShiftHandoverPrintPreferenceStore.save(context, enabled)
    }

    internal fun restore(enabled: Boolean) {
        if (!changedByUser) {
            setEnabled(enabled)
        }
    }

    private fun setEnabled(enabled: Boolean) {
        enabledState.value = enabled
    }
}

@Composable
fun rememberShiftHandoverPrintPreferenceState(
    defaultEnabled: Boolean
): ShiftHandoverPrintPreferenceState {
    val context = LocalContext.current.applicationContext
    // Keyed only on context, so a later change to defaultEnabled neither recreates the state nor
    // changes its initial value.
    val state = remember(context) {
        ShiftHandoverPrintPreferenceState(
            context = context,
            defaultEnabled = defaultEnabled
        )
    }

    // The preference file is read off the main thread; restore then runs back on the effect's
    // coroutine context.
    CoreLaunchedEffect(context) {
        val restoredEnabled = withContext(Dispatchers.IO) {
            ShiftHandoverPrintPreferenceStore.load(
                context = context,
                defaultValue = defaultEnabled
            )
        }
        state.restore(restoredEnabled)
    }

    return state
}

// Keeps the last known value in memory so later reads skip the preference file.
private object ShiftHandoverPrintPreferenceStore {
    private const val PREF_NAME = "pos_handover_print_preference"
    private const val KEY_PRINT_TICKET_ENABLED = "print_ticket_enabled"

    /**
     * Volatile so the unlocked reads in peek and in load's fast path see values written under the
     * lock on other threads.
     */
    @Volatile
    private var cachedEnabled: Boolean? = null

    fun peek(defaultValue: Boolean): Boolean {
        return cachedEnabled ?: defaultValue
    }

    fun save(context: Context, enabled: Boolean) {
        synchronized(this) { cachedEnabled = enabled }
        CorePreferenceStorage.preferences(context, PREF_NAME)
            .edit()
            .putBoolean(KEY_PRINT_TICKET_ENABLED, enabled)
            .apply()
    }

    fun load(context: Context, defaultValue: Boolean): Boolean {
        cachedEnabled?.let { return it }
        val stored = CorePreferenceStorage.preferences(context, PREF_NAME)
            .getBoolean(KEY_PRINT_TICKET_ENABLED, defaultValue)
        // Rechecks under the lock, so a value saved while the file was being read wins over the
        // stale stored value.
        return synchronized(this) { cachedEnabled ?: stored.also { cachedEnabled = it } }
    }
}
