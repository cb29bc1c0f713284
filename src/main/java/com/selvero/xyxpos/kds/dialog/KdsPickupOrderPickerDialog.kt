/*
 * Shows a kitchen-display dialog where staff pick one order from a pickup selection to call or
 * collect. It reads live order state from the shared PickupRuntime snapshot and keeps a local
 * clock ticking so call cooldowns count down on screen. Each target becomes a row that passes the
 * target to onChoose only while that row is selectable. The caller supplies isBusy to mark orders
 * with work in flight and onDismiss to close; the dialog's only state of its own is the clock.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupManualCallPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.pickup.PickupDialogHost
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.kds.bean.KdsPickupOrderSelection
import com.selvero.xyxpos.kds.bean.KdsPickupTarget

import kotlinx.coroutines.delay

@Composable
fun KdsPickupOrderPickerDialog(
    state: KdsPickupOrderSelection,
    isBusy: (Long) -> Boolean,
    onChoose: (KdsPickupTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // Collected with lifecycle awareness, so each snapshot change recomposes the rows and, through
    // updatedAt, restarts the ticking effect below.
    val snapshot by PickupRuntime.snapshot.collectAsStateWithLifecycle()
    // One shared time base for the loop and every row, so all countdowns read the same instant.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keep the clock ticking while any call target is still in its cooldown.
    CoreLaunchedEffect(snapshot.updatedAt, state) {
        // The effect is keyed on updatedAt and state because a fresh lastCalledAt can start a new
        // cooldown after this loop has already exited; the restart picks it up.
        while (true) {
            now = System.currentTimeMillis()
            // Only the CALL action waits. A target whose order is absent from the snapshot counts
            // as not waiting, since the null result fails the == true check.
            val shouldWait = state.action == PickupAction.CALL && state.targets.any { target ->
                snapshot.ordersById[target.orderId]
                    ?.let { order ->
                        PickupManualCallPolicy.remainingSeconds(
                            lastCalledAt = order.fact.lastCalledAt,
                            now = now,
                        ) > 0
                    } == true
            }
            // Once no target has seconds left, the loop stops so the clock no longer forces
            // recomposition every quarter second.
            if (!shouldWait) break
            // Polling every 250 ms keeps the shown second within a quarter second of the real
            // boundary, for example moving from 1 to 0 almost as soon as the cooldown ends.
            delay(250L)
        }
    }
    PickupDialogHost(onDismiss) {
        // A fixed 760 by 680 dp panel on a light scrim; tapping outside or the close button both
        // route to onDismiss.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                scrimColor = Color(0x3319191C),
                dismissOnClickOutside = true,
                widthDp = 760f,
                heightDp = 680f,
                contentPaddingDp = 28f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            Column(Modifier.fillMaxSize().padding(sdp(28))) {
                Row(Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(if (state.action == PickupAction.CALL) {
                                R.string.pickup_call
                            } else {
                                R.string.pickup_collect
                            }),
                            color = Color(0xFF19191C),
                            fontSize = ssp(34),
                            lineHeight = ssp(51),
                        )
                        // The subtitle counts targets in the selection, including rows whose
                        // orders have not loaded yet.
                        Text(
                            stringResource(R.string.pickup_order_count, state.targets.size),
                            color = Color(0xFF828487),
                            fontSize = ssp(22),
                            lineHeight = ssp(33),
                        )
                    }
                    CoreDialogCloseButton(onDismiss)
                }
                Spacer(Modifier.height(sdp(20)))
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // Rows are keyed by orderId, so each orderId must be unique within targets.
                    // LazyColumn requires distinct keys, and the key keeps row identity stable
                    // when the snapshot updates.
                    items(state.targets, key = { it.orderId }) { target ->
                        val order = snapshot.ordersById[target.orderId]
                        // Cooldown seconds apply only to calls on loaded orders; collect rows and
                        // unloaded orders always use 0.
                        val remaining = if (state.action == PickupAction.CALL && order != null) {
                            PickupManualCallPolicy.remainingSeconds(
                                lastCalledAt = order.fact.lastCalledAt,
                                now = now,
                            )
                        } else {
                            0
                        }
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = sdp(12)),
                            shape = RoundedCornerShape(sdp(12)),
                            color = Color(0xFFF5F5F5),
                        ) {
                            // A row is tappable only when the snapshot belongs to the token's
                            // shop, the runtime is connected, the order is loaded, the caller
                            // reports it idle, and no cooldown is left. With 3 seconds remaining
                            // it stays disabled until the ticking clock brings remaining to 0.
                            Column(
                                Modifier.testTag("kds-pickup-select-${target.orderId}")
                                    .clickable(
                                        enabled = snapshot.shopId == state.token.shopId &&
                                            snapshot.connected &&
                                            order != null &&
                                            !isBusy(target.orderId) &&
                                            remaining == 0,
                                    ) { onChoose(target) }
                                    .heightIn(min = sdpAtLeast(60, 44f))
                                    .padding(sdp(16)),
                            ) {
                                Text(target.displayNumber, color = Color(0xFF19191C), fontSize = ssp(28))
                                Text(
                                    target.orderIdentity,
                                    modifier = Modifier.testTag("kds-pickup-identity-${target.orderId}"),
                                    color = Color(0xFF828487),
                                    fontSize = ssp(20),
                                )
                                // Status precedence: a running cooldown wins, then loading,
                                // collected, ready and preparing, in that order.
                                Text(
                                    if (remaining > 0) {
                                        stringResource(R.string.pickup_call_wait, remaining)
                                    } else {
                                        stringResource(
                                            when {
                                                order == null -> R.string.pickup_loading
                                                // A null fact or a null or zero collectedAt counts
                                                // as not yet collected.
                                                order.fact?.collectedAt ?: 0L > 0L -> R.string.pickup_collected
                                                order.ready -> R.string.pickup_ready
                                                else -> R.string.pickup_preparing
                                            },
                                        )
                                    },
                                    color = Color(0xFF828487),
                                    fontSize = ssp(20),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The preview renders sample selection data with no-op callbacks and no busy orders, so rows are
 * enabled only by snapshot state.
 */
@Preview
@Composable
private fun KdsPickupOrderPickerPreview() {
    OrderSystemTheme {
        KdsPickupOrderPickerDialog(
            state = com.selvero.xyxpos.kds.KdsPickupPreviewData.selection,
            isBusy = { false },
            onChoose = {},
            onDismiss = {},
        )
    }
}
