/*
 * Shows a pickup call button that stays disabled during a cooldown after the order's last call,
 * and shows a seconds countdown instead of its label while it waits. The remaining time comes from
 * PickupManualCallPolicy, computed once on composition and then refreshed by a loop that runs only
 * while the lifecycle is STARTED.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupManualCallPolicy
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import kotlinx.coroutines.delay

@Composable
fun PickupManualCallButton(
    order: PickupOrder,
    text: String,
    disabled: Boolean,
    modifier: Modifier = Modifier,
    style: PickupButtonStyle,
    outlined: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    lines: Int = 3,
    onClick: () -> Unit
) {
    val lastCalledAt = order.fact.lastCalledAt
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on order id and lastCalledAt, so a new call or another order starts a fresh countdown
    // instead of keeping the old value.
    val remainingSeconds = remember(order.orderId, lastCalledAt) {
        mutableIntStateOf(PickupManualCallPolicy.remainingSeconds(lastCalledAt, System.currentTimeMillis()))
    }
    CoreLaunchedEffect(order.orderId, lastCalledAt, lifecycle) {
        // Stopping below STARTED cancels the loop, and returning restarts it from the clock, so
        // time spent stopped is still counted.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                val now = System.currentTimeMillis()
                val remainingMillis = PickupManualCallPolicy.remainingMillis(lastCalledAt, now)
                // Round up so a partial second still counts as one.
                remainingSeconds.intValue = ((remainingMillis + 999) / 1000).toInt()
                if (remainingMillis == 0L) break
                // Waits at most one second, or only what is left: with 1400 ms remaining it shows
                // 2, sleeps 1000, then shows 1, sleeps 400, reads 0 and exits.
                delay(minOf(remainingMillis, 1000L))
            }
        }
    }
    val seconds = remainingSeconds.intValue
    PickupButton(
        text = if (seconds > 0) stringResource(R.string.pickup_call_wait, seconds) else text,
        onClick = onClick,
        modifier = modifier,
        style = style,
        enabled = !disabled && seconds == 0,
        textStyle = textStyle,
        fallbackMaxLines = lines
    )
}
