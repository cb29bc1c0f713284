package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the three ticket switches as Compose state. Each one starts from
 * OrderPrintPreferenceStore.peek*, which is handed the matching constructor default.
 */
class OrderPrintPreferenceState(
    private val context: Context,
    defaultGuestTicketEnabled: Boolean,
    defaultKitchenTicketEnabled: Boolean,
    defaultCheckoutTicketEnabled: Boolean
) {
    /**
     * Set on the first user change and never cleared. From then on, restore calls for that ticket
     * are ignored for the life of this object.
     */
    private var guestTicketChangedByUser = false
    private var kitchenTicketChangedByUser = false
    private var checkoutTicketChangedByUser = false

    var guestTicketEnabled by mutableStateOf(
        OrderPrintPreferenceStore.peekGuestTicketEnabled(defaultGuestTicketEnabled)
    )
        private set

    var kitchenTicketEnabled by mutableStateOf(
        OrderPrintPreferenceStore.peekKitchenTicketEnabled(defaultKitchenTicketEnabled)
    )
        private set

    var checkoutTicketEnabled by mutableStateOf(
        OrderPrintPreferenceStore.peekCheckoutTicketEnabled(defaultCheckoutTicketEnabled)
    )
        private set

    /**
     * Marks the change before writing, so a restore that arrives afterwards cannot overwrite it.
     * The new value is then persisted through the store.
     */
    fun updateGuestTicketEnabled(enabled: Boolean) {
        guestTicketChangedByUser = true
        guestTicketEnabled = enabled
        OrderPrintPreferenceStore.saveGuestTicketEnabled(context, enabled)
    }

    fun updateKitchenTicketEnabled(enabled: Boolean) {
        kitchenTicketChangedByUser = true
        kitchenTicketEnabled = enabled
        OrderPrintPreferenceStore.saveKitchenTicketEnabled(context, enabled)
    }

    fun updateCheckoutTicketEnabled(enabled: Boolean) {
        checkoutTicketChangedByUser = true
        checkoutTicketEnabled = enabled
        OrderPrintPreferenceStore.saveCheckoutTicketEnabled(context, enabled)
    }

    // Restored values never override a choice the user already made.
    internal fun restoreGuestTicketEnabled(enabled: Boolean) {
        if (!guestTicketChangedByUser) {
            guestTicketEnabled = enabled
        }
    }

    /**
     * Unlike the update methods, restores change only the in-memory state and write nothing to the
     * store.
     */
    internal fun restoreKitchenTicketEnabled(enabled: Boolean) {
        if (!kitchenTicketChangedByUser) {
            kitchenTicketEnabled = enabled
        }
    }

    internal fun restoreCheckoutTicketEnabled(enabled: Boolean) {
        if (!checkoutTicketChangedByUser) {
            checkoutTicketEnabled = enabled
        }
    }
}
