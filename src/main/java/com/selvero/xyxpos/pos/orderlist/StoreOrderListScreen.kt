package com.selvero.xyxpos.pos.orderlist

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.app.PageContentPriority
import com.selvero.xyxpos.core.base.FlowTraceContent
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

private const val STORE_ORDER_INCREMENTAL_BATCH_LIMIT = 8
private const val TAG_PAGE_TRACE = "PageTrace"
private const val TAG_REFRESH_TRACE = "RefreshTrace"

@Composable
fun StoreOrderListScreen(
    modifier: Modifier = Modifier,
    state: StoreOrderListUiState = StoreOrderRuntimeData.emptyListUiState(),
    status: StoreOrderStatus? = state.selectedStatus,
    orderId: Long? = null
) {
    val startedAt = remember { SystemClock.elapsedRealtime() }
    val trace = LocalFlowTrace.current
    val shopScope by StoreOrderRuntimeBridge.shopScopeState.collectAsStateWithLifecycle()
    // Captured once at first composition and never updated by later epoch changes.
    val initialEpoch = remember {
        shopScope.epoch
    }
    // Until the scope is initialized, this falls back to the current shop id, which may be null.
    val shopId = if (shopScope.initialized) shopScope.shopId else ShopDataScope.currentShopIdOrNull()

    val runtimeAttached = remember { mutableStateOf(false) }
    val runtimeDrawn = remember { mutableStateOf(false) }
    // Keyed on the epoch, so each shop change starts from false until the new content draws.
    val contentDrawn = remember(shopScope.epoch) { mutableStateOf(false) }

    FlowTraceContent(
        "order.screen",
        "runtimeAttached=${runtimeAttached.value} runtimeDrawn=${runtimeDrawn.value} contentDrawn=${contentDrawn.value}"
    )
    PageContentPriority(contentDrawn.value)
    // Attach the runtime content only after the first frame has been drawn.
    CoreLaunchedEffect(Unit) {
        // Suspends until the next frame, so the shell draws before the runtime content is
        // composed.
        withFrameNanos { }
        runtimeAttached.value = true
        trace?.event("order.runtime_attach_requested")
    }
    CoreLaunchedEffect(shopScope.epoch) {
        // After a shop change, the first-frame shell shows again until the recreated runtime
        // content reports it has drawn.
        if (shopScope.epoch != initialEpoch) {
            runtimeDrawn.value = false
        }
    }
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The shell is the first Box child, so the runtime content draws over it while both are
        // present.
        if (!runtimeDrawn.value) {
            StoreOrderListFirstFrameShell(modifier = Modifier.fillMaxSize())
        }
        if (runtimeAttached.value) {
            // Recreate the runtime content whenever the shop scope changes.
            key(shopScope.epoch) {
                // Only the epoch seen at first composition uses the passed-in state. Any later
                // shop scope starts from an empty list, so orders from the previous shop are not
                // shown.
                val runtimeState = if (shopScope.epoch == initialEpoch) {
                    state
                } else {
                    StoreOrderRuntimeData.emptyListUiState()
                }
                StoreOrderListRuntimeScreen(
                    modifier = Modifier.fillMaxSize(),
                    state = runtimeState,
                    status = status,
                    orderId = orderId,
                    shopId = shopId,
                    startedAt = startedAt,
                    onRuntimeDrawn = { runtimeDrawn.value = true },
                    onContentDrawn = { contentDrawn.value = true }
                )
            }
        }
    }
}
