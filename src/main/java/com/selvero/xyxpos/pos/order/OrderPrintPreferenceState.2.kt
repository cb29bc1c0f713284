package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberOrderPrintPreferenceState(
    defaultGuestTicketEnabled: Boolean,
    defaultKitchenTicketEnabled: Boolean,
    defaultCheckoutTicketEnabled: Boolean = true
): OrderPrintPreferenceState {
    val context = LocalContext.current.applicationContext
    // Keyed only on the application context, so changed default arguments on recomposition do not
    // rebuild the state; they only seed the first instance.
    val state = remember(context) {
        OrderPrintPreferenceState(
            appContext = context,
            initialGuestTicketEnabled = defaultGuestTicketEnabled,
            initialKitchenTicketEnabled = defaultKitchenTicketEnabled,
            initialCheckoutTicketEnabled = defaultCheckoutTicketEnabled
        )
    }
    // Also keyed on context, so stored values load once; until then the state holds the defaults
    // passed in.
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
        // All three values are read before any is restored, so no ticket type is updated ahead of
        // the others.
        state.restoreGuestTicketEnabled(preferences.first)
        state.restoreKitchenTicketEnabled(preferences.second)
        state.restoreCheckoutTicketEnabled(preferences.third)
    }
    return state
}
