package com.selvero.xyxpos.pos.handover

import android.content.Context

import androidx.compose.runtime.mutableStateOf

class ShiftHandoverPrintPreferenceState internal constructor(
    private val context: Context,
    defaultEnabled: Boolean
) {
    private val enabledState = mutableStateOf(ShiftHandoverPrintPreferenceStore.peek(defaultEnabled))

    /**
     * Once the user has toggled, restore() is ignored, so a later restored value cannot override
     * the user's choice.
     */
    private var changedByUser = false

    val enabled: Boolean
        get() = enabledState.value

    fun update(enabled: Boolean) {
        changedByUser = true
        setEnabled(enabled)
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
