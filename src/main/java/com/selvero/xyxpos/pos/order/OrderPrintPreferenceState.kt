/*
 * Keeps the guest, kitchen and checkout ticket print toggles as Compose state backed by
 * OrderPrintPreferenceStore. A new OrderPrintPreferenceState starts from the store's peek values,
 * falling back to the caller's defaults. rememberOrderPrintPreferenceState then loads the stored
 * values on the IO dispatcher and applies them through the restore methods. User changes go
 * through the update methods, which write the state, save it to the store and mark the toggle as
 * user-chosen. Because the load may finish after a user change, that mark decides whether a
 * restored value is applied.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * context is kept only for saving. rememberOrderPrintPreferenceState passes the application
 * context here. The three setters are private, so values change only through the update and
 * restore methods.
 */
class OrderPrintPreferenceState(
    private val context: Context,
    defaultGuestTicketEnabled: Boolean,
    defaultKitchenTicketEnabled: Boolean,
    defaultCheckoutTicketEnabled: Boolean
) {
    /**
     * These flags start false and are only ever set to true, by the update methods; the restore
     * methods read them.
     */
    private var guestTicketChangedByUser = false
    private var kitchenTicketChangedByUser = false
    private var checkoutTicketChangedByUser = false

    /**
     * The starting value comes from peekGuestTicketEnabled, which takes no context, with the
     * caller's default as the fallback. The other two toggles follow the same pattern.
     */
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
     * Marks the toggle as user-chosen before writing it, then saves it with the stored context.
     * The other two update methods follow the same order.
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

@Composable
fun rememberOrderPrintPreferenceState(
    defaultGuestTicketEnabled: Boolean,
    defaultKitchenTicketEnabled: Boolean,
    defaultCheckoutTicketEnabled: Boolean = true
): OrderPrintPreferenceState {
    // The application context serves as the remember key and is what the state keeps for saving.
    val context = LocalContext.current.applicationContext
    // Keyed only on context, so later changes to the default arguments rebuild neither the state
    // nor its initial values.
    val state = remember(context) {
        OrderPrintPreferenceState(
            context = context,
            defaultGuestTicketEnabled = defaultGuestTicketEnabled,
            defaultKitchenTicketEnabled = defaultKitchenTicketEnabled,
            defaultCheckoutTicketEnabled = defaultCheckoutTicketEnabled
        )
    }
    // Keyed on the same context as remember. The loads reuse the caller's defaults as fallbacks.
    CoreLaunchedEffect(context) {
        // Stored preferences are read off the main thread, then pushed into the state.
        val preferences = withContext(Dispatchers.IO) {
            Triple(
                first = OrderPrintPreferenceStore.loadGuestTicketEnabled(
                    context = context,
                    defaultValue = defaultGuestTicketEnabled
                ),
                second = OrderPrintPreferenceStore.loadKitchenTicketEnabled(
                    context = context,
                    defaultValue = defaultKitchenTicketEnabled
                ),
                third = OrderPrintPreferenceStore.loadCheckoutTicketEnabled(
                    context = context,
                    defaultValue = defaultCheckoutTicketEnabled
                )
            )
        }
        // Example: the user switches kitchen tickets off while the load is still running, and the
        // stored value is true. restoreKitchenTicketEnabled(true) is then skipped, and the toggle
        // stays off.
        state.restoreGuestTicketEnabled(preferences.first)
        state.restoreKitchenTicketEnabled(preferences.second)
        state.restoreCheckoutTicketEnabled(preferences.third)
    }
    return state
}
