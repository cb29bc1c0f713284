/*
 * Shows the detail of one stored order by id. The order is loaded in a coroutine that restarts
 * whenever the order id, the refresh key, the retry count, the shop binding generation or the
 * bound shop id changes. Loads that fail or are overtaken by a shop-scope change mark the state as
 * failed. A load or retry panel is shown until visibleOrder yields an order, which is then drawn
 * as a detail pane beside an info pane. A preview renders those panes with sample data.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.orderlist.StoreOrderDetailPanel
import com.selvero.xyxpos.pos.orderlist.StoreOrderInfoPanel
import com.selvero.xyxpos.pos.orderlist.loadStoreOrderDetailUiState
import java.util.concurrent.CancellationException

@Composable
fun TerminalOrderDetailScreen(orderId: Long?, refreshKey: Int) {
    // Keyed on orderId, so the count returns to 0 for each new order. Incrementing it changes a
    // produceState key and restarts the load.
    var retryCount by remember(orderId) { mutableIntStateOf(0) }
    // Each new binding generation is also a produceState key, so the order is reloaded for the new
    // binding.
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    val recordShopId = ShopInfoManager.currentBoundShopIdOrNull()
    // produceState keeps one state across key changes: the old value stays visible while the new
    // producer runs.
    val state by produceState(
        initialValue = TerminalOrderDetailUiState(),
        orderId,
        refreshKey,
        retryCount,
        bindingGeneration,
        recordShopId
    ) {
        // Ids that are null, 0 or negative mark failure without loading, e.g. orderId = 0 gives
        // failed = true.
        if (orderId == null || orderId <= 0L) {
            value = TerminalOrderDetailUiState(failed = true)
            return@produceState
        }
        // Defer loading until the next frame
        withFrameNanos { }
        // The token is captured before the load and checked after it. A scope change during the
        // load makes requireUnchanged throw, and that becomes a failure. A null result or an order
        // whose id differs from orderId also throws into the generic catch.
        try {
            val requestToken = ShopDataScope.captureToken()
            val order = requireNotNull(loadStoreOrderDetailUiState(orderId))
            ShopDataScope.requireUnchanged(requestToken)
            require(order.id == orderId)
            // The token is stored with the order so that visibleOrder can be given the current
            // shop id and generation.
            value = TerminalOrderDetailUiState(
                order = order,
                scope = requestToken
            )
            CoreLogger.i(
                "OrderTerminalDetail",
                "历史订单详情加载 orderId=$orderId shopId=${requestToken.shopId} status=${order.status} dishes=${order.dishes.size} orderRows=${order.orderInfoRows.size} paymentRows=${order.paymentRows.size} paidRows=${order.paidRows.size} logs=${order.logs.size}"
            )
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown, so a restart caused by a key change or leaving composition
            // is not recorded as a failure.
            throw throwable
        } catch (throwable: Throwable) {
            CoreLogger.e("OrderTerminalDetail", "历史订单详情加载失败 orderId=$orderId", throwable)
            // Copying keeps any previously loaded order and only sets failed.
            value = value.copy(failed = true)
        }
    }
    // The order to show is picked by visibleOrder from the current id, shop id and binding
    // generation. A null result falls through to the load panel.
    val order = state.visibleOrder(
        orderId = orderId,
        shopId = recordShopId,
        generation = bindingGeneration
    )
    if (order == null) {
        // Retry only bumps retryCount, which reruns the producer with the same id.
        OrderDetailLoadPanel(
            loadFailed = state.failed,
            onRetry = { retryCount++ }
        )
    } else {
        TerminalOrderDetailPanels(order)
    }
}

@Composable
internal fun TerminalOrderDetailPanels(order: StoreOrderDetailUiState) {
    // The primary pane has a 720 minimum width, no maximum and a 0.55 weight. Each pane receives
    // the layout's modifier as it.
    CoreAdaptiveSplitLayout(
        primaryPaneMinWidth = 720f,
        primaryPaneMaxWidth = null,
        primaryPaneWeight = 0.55f,
        primaryPane = {
            StoreOrderDetailPanel(
                order = order,
                modifier = it
            )
        },
        secondaryPane = {
            StoreOrderInfoPanel(
                order = order,
                modifier = it
            )
        }
    )
}

/**
 * The sample dish prices 9920.00 + 9203.00 add up to the 19123.00 shown in both the goods total
 * and the paid total rows.
 */
@Preview(name = "历史订单详情-横屏", widthDp = 1200, heightDp = 720, showBackground = true)
@Composable
private fun TerminalOrderDetailPreview() {
    OrderSystemTheme {
        TerminalOrderDetailPanels(
            order = StoreOrderDetailUiState(
                id = 202326103521L,
                title = "202326103521",
                orderNo = "202326103521",
                businessDate = "06/24",
                orderTime = "06/24 17:24:25",
                settlementTime = null,
                status = StoreOrderStatus.SETTLE,
                dishSummaryText = "2",
                logs = emptyList(),
                dishes = listOf(
                    StoreOrderDishLineUiState("鲜米牛杂称（5斤）", "x3", "9920.00"),
                    StoreOrderDishLineUiState("香辣泡椒海带（4斤）", "x5", "9203.00")
                ),
                orderInfoRows = listOf(
                    StoreOrderInfoRowUiState("订单号", "202326103521"),
                    StoreOrderInfoRowUiState("下单时间", "06/24 17:24:25"),
                    StoreOrderInfoRowUiState("配送类型", "加急单"),
                    StoreOrderInfoRowUiState("取餐码", "30R"),
                    StoreOrderInfoRowUiState("用户昵称", "微信用户95"),
                    StoreOrderInfoRowUiState("用户手机", "13800000000")
                ),
                paymentRows = listOf(
                    StoreOrderInfoRowUiState("餐盒费", "0.00"),
                    StoreOrderInfoRowUiState("堂食时段", "不计算"),
                    StoreOrderInfoRowUiState("支付渠道", "微信支付"),
                    StoreOrderInfoRowUiState("支付详情", "")
                ),
                paidRows = listOf(
                    StoreOrderInfoRowUiState("商品总额", "19123.00"),
                    StoreOrderInfoRowUiState("菜品优惠", "0.00"),
                    StoreOrderInfoRowUiState("满减优惠", "0.00"),
                    StoreOrderInfoRowUiState("订单优惠", "0.00", accent = true),
                    StoreOrderInfoRowUiState("实付总额", "19123.00")
                )
            )
        )
    }
}
