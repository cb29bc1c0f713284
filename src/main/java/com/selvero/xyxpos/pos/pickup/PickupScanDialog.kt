/*
 * Shows a dialog for finding pickup orders by a scanned or typed code: a text field, a card for
 * each matching order, and a refresh button. Typed text and hardware scanner codes both reach the
 * same onInput callback, so the caller owns both input and rows and the dialog only displays them.
 * Scanner codes come from CoreScannerInputManager through a listener that follows the screen's
 * lifecycle and is removed when the dialog leaves composition. Each card's actions go to onAction
 * together with that card's order.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.pickup.PickupDialogFrame
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField

@Composable
fun PickupScanDialog(
    rows: List<PickupOrderUiState>,
    input: String,
    onInput: (String) -> Unit,
    onAction: (PickupOrder, PickupAction) -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // The listener below is created once per lifecycle, so it reads onInput through this updated
    // state to call the newest callback without being registered again.
    val latestOnInput by rememberUpdatedState(onInput)
    // Scanner input is only listened to while the screen is resumed.
    DisposableEffect(lifecycleOwner) {
        val listener = CoreScannerInputManager.Listener { code -> latestOnInput(code) }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) CoreScannerInputManager.addListener(listener)
            if (event == Lifecycle.Event.ON_PAUSE) CoreScannerInputManager.removeListener(listener)
        }
        lifecycleOwner.addObserver(observer)
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)) CoreScannerInputManager.addListener(listener)
        // Removing the listener here as well as on ON_PAUSE matters because dismissing the dialog
        // while the screen stays resumed sends no pause event, and scans would otherwise keep
        // arriving.
        onDispose {
            lifecycleOwner.removeObserver(observer)
            CoreScannerInputManager.removeListener(listener)
        }
    }
    val portrait = isPortraitWindow()
    PickupDialogFrame(
        title = stringResource(R.string.pickup_scan_action),
        description = stringResource(R.string.pickup_scan_description),
        width = if (portrait) 720f else 1400f,
        height = if (portrait) 1440f else 800f,
        false,
        onDismiss,
        actions = {
            PickupButton(
                text = stringResource(R.string.pickup_refresh),
                onClick = onRefresh,
                modifier = Modifier.weight(1f),
                heightDp = 64f,
            )
        },
    ) {
        CoreManagedOutlinedTextField(
            value = input,
            onValueChange = { onInput(it.take(128)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(fontSize = 24.ssp(), lineHeight = 36.ssp()),
            label = { Text(stringResource(R.string.pickup_scan_action)) },
        )
        Spacer(Modifier.height(24.sdp()))
        // The dialog does not look at input here, so this message also shows before anything has
        // been entered.
        if (rows.isEmpty()) {
            Text(
                stringResource(R.string.pickup_scan_missing),
                fontSize = 24.ssp(),
                lineHeight = 36.ssp(),
            )
        }
        rows.forEach { state ->
            key(state.order.orderId) {
                // Cards are never shown busy here, and each gets a test tag built from its order
                // id.
                PickupOrderCard(item = state, busy = false, modifier = Modifier.testTag("pickup-scan-result-${state.order.orderId}")) { action -> onAction(state.order, action) }
            }
        }
    }
}
