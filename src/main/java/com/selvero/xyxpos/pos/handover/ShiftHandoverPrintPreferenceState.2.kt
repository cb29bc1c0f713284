package com.selvero.xyxpos.pos.handover

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberShiftHandoverPrintPreferenceState(
    defaultEnabled: Boolean
): ShiftHandoverPrintPreferenceState {
    // The application context outlives any screen, so neither the remembered state nor the
    // process-wide store keeps an Activity alive.
    val context = LocalContext.current.applicationContext
    // Keyed only on context, so a later change to defaultEnabled does not rebuild the state.
    val state = remember(context) {
        ShiftHandoverPrintPreferenceState(
            context = context,
            initialEnabled = defaultEnabled
        )
    }

    // Until this disk read finishes, enabled shows defaultEnabled.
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

class ShiftHandoverPrintPreferenceState internal constructor(
    private val context: Context,
    initialEnabled: Boolean
) {
    /**
     * Held as Compose state so readers recompose when update or restore changes it.
     */
    var enabled by mutableStateOf(initialEnabled)
        private set

    fun update(nextEnabled: Boolean) {
        // An unchanged value is not written again.
        if (enabled == nextEnabled) return
        enabled = nextEnabled
        ShiftHandoverPrintPreferenceStore.save(
            context = context,
            enabled = nextEnabled
        )
    }

    internal fun restore(restoredEnabled: Boolean) {
        if (enabled == restoredEnabled) return
        enabled = restoredEnabled
        ShiftHandoverPrintPreferenceStore.save(
            context = context,
            enabled = restoredEnabled
        )
    }
}

// Keeps the last known value in memory so later reads skip the preference file.
private object ShiftHandoverPrintPreferenceStore {
    private const val PREF_NAME = "pos_handover_print_preference"
    private const val KEY_PRINT_TICKET_ENABLED = "print_ticket_enabled"

    /**
     * Written from the main thread by update and from the IO dispatcher by load.
     */
    @Volatile
    private var cachedEnabled: Boolean? = null

    fun peek(defaultValue: Boolean): Boolean {
        return cachedEnabled ?: defaultValue
    }

    fun save(context: Context, enabled: Boolean) {
        cachedEnabled = enabled
        CorePreferenceStorage.preferences(context, PREF_NAME)
            .edit()
            .putBoolean(KEY_PRINT_TICKET_ENABLED, enabled)
            .apply()
    }

    fun load(context: Context, defaultValue: Boolean): Boolean {
        // Once set, the cached value wins over the file for the rest of the process.
        cachedEnabled?.let { return it }
        return CorePreferenceStorage.preferences(context, PREF_NAME)
            .getBoolean(KEY_PRINT_TICKET_ENABLED, defaultValue)
            .also { cachedEnabled = it }
    }
}
