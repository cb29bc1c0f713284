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
import com.selvero.xyxpos.pos.bean.orderlist.OrderInfoRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailDishUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.orderlist.StoreOrderDetailPanel
import com.selvero.xyxpos.pos.orderlist.StoreOrderInfoPanel
import com.selvero.xyxpos.pos.orderlist.loadStoreOrderDetailUiState
import java.util.concurrent.CancellationException

@Composable
fun TerminalOrderDetailScreen(orderId: Long?, refreshKey: Int) {
    // Keyed on orderId, so the counter starts at 0 for each order. Raising it changes a
    // produceState key and runs the load again.
    var retryCount by remember(orderId) { mutableIntStateOf(0) }
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // Read on every recomposition and used as a key, so a change of bound shop reloads the detail.
    val recordShopId = ShopInfoManager.currentBoundShopIdOrNull()
    val state by produceState(
        initialValue = TerminalOrderDetailUiState(),
        orderId,
        refreshKey,
        retryCount,
        bindingGeneration,
        recordShopId
    ) {
        // A null, zero or negative id fails at once and never reaches the loader.
        if (orderId == null || orderId <= 0L) {
            value = TerminalOrderDetailUiState(failed = true)
            return@produceState
        }
        // Defer loading until the next frame
        withFrameNanos { }
        try {
            val requestToken = ShopDataScope.captureToken()
            val order = requireNotNull(loadStoreOrderDetailUiState(orderId))
            // The token is captured before the load and checked after it, so a shop binding change
            // during the request throws into the failure branch instead of showing another shop's
            // order.
            ShopDataScope.requireUnchanged(requestToken)
            // A result for a different order id counts as a failure.
            require(order.id == orderId)
            value = TerminalOrderDetailUiState(
                order = order,
                requestToken = requestToken
            )
            CoreLogger.i(
                "OrderTerminalDetail",
                "历史订单详情加载 orderId=$orderId shopId=${requestToken.shopId} status=${order.status} dishes=${order.dishes.size} orderRows=${order.orderInfoRows.size} paymentRows=${order.paymentRows.size} paidRows=${order.paidRows.size} logs=${order.logs.size}"
            )
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown because a key change restarts this producer, and that
            // restart must not be logged or shown as a load failure.
            throw throwable
        } catch (throwable: Throwable) {
            CoreLogger.e("OrderTerminalDetail", "历史订单详情加载失败 orderId=$orderId", throwable)
            // copy keeps any order and token already loaded and only marks the attempt as failed.
            value = value.copy(failed = true)
        }
    }
    // produceState keeps the last value across restarts, so the order is checked against the
    // current request id, shop and binding generation before it is shown.
    val order = state.visibleOrder(
        requestOrderId = orderId,
        recordShopId = recordShopId,
        bindingGeneration = bindingGeneration
    )
    if (order == null) {
        OrderDetailLoadPanel(
            failed = state.failed,
            onRetry = { retryCount++ }
        )
    } else {
        TerminalOrderDetailPanels(order)
    }
}

@Composable
internal fun TerminalOrderDetailPanels(order: StoreOrderDetailUiState) {
    CoreAdaptiveSplitLayout(
        splitMinWidth = 720.dp,
        splitMaxWidth = null,
        landscapeWeights = 0.55f,
        dualPane = {
            StoreOrderDetailPanel(
                order = order,
                modifier = it
            )
        },
        singlePane = {
            StoreOrderInfoPanel(
                order = order,
                modifier = it
            )
        }
    )
}

@Preview(name = "历史订单详情-横屏", widthDp = 1200, heightDp = 720, showBackground = true)
@Composable
private fun TerminalOrderDetailPreview() {
    OrderSystemTheme {
        TerminalOrderDetailPanels(
            order = StoreOrderDetailUiState(
                id = 202326103521L,
                subtotal = 19123.00,
                totalAmount = 19123.00,
                finalAmount = 19123.00,
                dishes = listOf(
                    StoreOrderDetailDishUiState("鲜米牛杂称（5斤）", "3", "1", 9920.00),
                    StoreOrderDetailDishUiState("香辣泡椒海带（4斤）", "5", "1", 9203.00)
                ),
                orderInfoRows = listOf(
                    OrderInfoRowUiState("订单号", "202326103521"),
                    OrderInfoRowUiState("下单时间", "06/24 17:24:25"),
                    OrderInfoRowUiState("配送类型", "加急单"),
                    OrderInfoRowUiState("取餐码", "30R"),
                    OrderInfoRowUiState("用户昵称", "微信用户95"),
                    OrderInfoRowUiState("用户手机", "13800000000")
                ),
                paymentRows = listOf(
                    OrderInfoRowUiState("餐盒费", "0.00"),
                    OrderInfoRowUiState("堂食时段", "不计算"),
                    OrderInfoRowUiState("支付渠道", "微信支付"),
                    OrderInfoRowUiState("支付详情", "")
                ),
                paidRows = listOf(
                    OrderInfoRowUiState("商品总额", "19123.00"),
                    OrderInfoRowUiState("菜品优惠", "0.00"),
                    OrderInfoRowUiState("满减优惠", "0.00"),
                    OrderInfoRowUiState("订单优惠", "0.00", highlight = true),
                    OrderInfoRowUiState("实付总额", "19123.00")
                )
            )
        )
    }
}
