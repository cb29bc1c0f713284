/*
 * Renders the call and collect button row under a kitchen display order card, for one order or for
 * a group of orders that share one target key. If no pickup operations are provided through the
 * composition local, the function wraps itself in KdsPickupActionsScope and calls itself again.
 * Order facts come from PickupRuntime's snapshot, kept only when it belongs to the captured shop,
 * and a ticking clock drives the manual-call cooldown shown on the call button. Both buttons send
 * the whole id list through operations.request, with CALL or COLLECT.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupManualCallPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.kds.R
import kotlinx.coroutines.delay

/**
 * Single-order shortcut: the id's decimal string becomes the targetKey used in the test tags.
 */
@Composable
fun KdsPickupActions(orderId: Long) = KdsPickupActions(listOf(orderId), orderId.toString())

@Composable
fun KdsPickupActions(orderIds: List<Long>, targetKey: String) {
    val operations = LocalKdsPickupOperations.current
    // The early return stops this pass from running on with a null operations value; only the
    // re-entered call inside the scope goes on to draw the buttons.
    if (operations == null) {
        KdsPickupActionsScope {
            KdsPickupActions(orderIds, targetKey)
        }
        return
    }
    val state by PickupRuntime.snapshot.collectAsStateWithLifecycle()
    val shopId = ShopDataScope.captureTokenOrNull()
    // With no captured shop, or a snapshot from another shop, the list is empty, which disables
    // both buttons. Duplicate ids collapse and ids absent from ordersById are dropped.
    val orders = remember(state, shopId, orderIds) {
        if (shopId == null || state.shopId != shopId.shopId) emptyList() else orderIds.distinct().mapNotNull { state.ordersById[it] }
    }
    // Cooldown, call count and collected state are read only for exactly one distinct id: [5, 5]
    // still counts as one order, but [5, 6] gives null, so remaining is 0 and the labels fall back
    // to their defaults.
    val order = if (orderIds.distinct().size == 1) orders.singleOrNull() else null
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lastCalledAt = order?.fact?.lastCalledAt
    // Ticks the clock while the manual-call cooldown is running.
    CoreLaunchedEffect(lastCalledAt) {
        now = System.currentTimeMillis()
        while (order != null && PickupManualCallPolicy.remainingSeconds(order.fact.lastCalledAt, now) > 0) {
            delay(250L)
            now = System.currentTimeMillis()
        }
    }
    val remaining = order?.let { PickupManualCallPolicy.remainingSeconds(it.fact.lastCalledAt, now) } ?: 0
    // Busy only when every order is busy, so one idle order in a group keeps the buttons enabled.
    val busy = orders.isNotEmpty() && orders.all { operations.isBusy(it.orderId) }
    val callantEnabled = orders.isNotEmpty() && state.connected && !busy
    // A null or zero collectedAt means not collected. Otherwise the button switches to the undo
    // label and rollback icon, yet it still sends COLLECT.
    val collected = (order?.fact?.collectedAt ?: 0L) > 0L
    val callText = if (remaining > 0) {
        stringResource(CoreR.string.pickup_call_wait, remaining)
    } else {
        stringResource(
            if ((order?.fact?.callCount ?: 0) > 0) CoreR.string.pickup_call_again else CoreR.string.pickup_call,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(KdsDesignTokens.cardFooterBackground)
            .padding(start = 16.sdp(), top = 8.sdp(), end = 16.sdp(), bottom = 16.sdp()),
        horizontalArrangement = Arrangement.spacedBy(8.sdp()),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed on operations and ids, so clock ticks don't create a new click lambda on each
        // recomposition.
        val onCall = remember(operations, orderIds) {
            { operations.request(orderIds, PickupAction.CALL) }
        }
        // The call button needs both a connected, non-busy state and a finished cooldown, and it
        // passes the remaining seconds as its visible count.
        KdsPickupIconButton(
            label = callText,
            iconRes = R.drawable.ic_kds_pickup_call,
            modifier = Modifier
                .weight(1f)
                .testTag("kds-pickup-call-$targetKey"),
            selected = false,
            enabled = callantEnabled && remaining == 0,
            count = remaining,
            onClick = onCall,
        )
        val onCollect = remember(operations, orderIds) {
            { operations.request(orderIds, PickupAction.COLLECT) }
        }
        KdsPickupIconButton(
            label = stringResource(if (collected) CoreR.string.pickup_undo_collect else CoreR.string.pickup_collect),
            iconRes = if (collected) R.drawable.ic_kds_rollback else R.drawable.ic_kds_pickup_collect,
            modifier = Modifier
                .weight(1f)
                .testTag("kds-pickup-collect-$targetKey"),
            selected = true,
            enabled = callantEnabled,
            onClick = onCollect,
        )
    }
}

@Composable
private fun KdsPickupIconButton(
    label: String,
    iconRes: Int,
    modifier: Modifier,
    selected: Boolean,
    enabled: Boolean,
    count: Int = 0,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.sdp()),
        color = if (selected) KdsDesignTokens.selectedOrange else KdsDesignTokens.filterBackground,
    ) {
        // The clickable modifier with enabled false ignores taps, while the alpha of 0.45 only
        // dims the content; the surface colour behind it stays fully opaque.
        Row(
            modifier = Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .heightIn(min = 44.sdpAtLeast(44f))
                .padding(horizontal = 4.sdp())
                .alpha(if (enabled) 1f else 0.45f),
            horizontalArrangement = Arrangement.spacedBy(4.sdp(), Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(24.sdp()),
                tint = Color.White,
            )
            // A zero count, as on the collect button, shows the icon alone.
            if (count > 0) {
                Text(
                    count.toString(),
                    color = Color.White,
                    fontSize = 18.sspAtLeast(10f),
                )
            }
        }
    }
}
