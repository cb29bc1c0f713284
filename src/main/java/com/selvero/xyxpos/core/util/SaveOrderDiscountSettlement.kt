/*
 * Submits one order's settlement changes (discount, diners, payments, erase choice, manual fees)
 * as an authoritative mutation and returns whether it went through. The shop token is checked up
 * front and passed into the submit. Failures other than cancellation are logged and become false.
 * Only a successful submit triggers a discount-cache refresh.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException

suspend fun saveOrderDiscountSettlement(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    commandDatabase: CoreRoomDatabase,
    currentOrder: OrderInfoEntity,
    discount: OrderSettlementDiscount,
    dinerCount: Int,
    receivedPayments: List<OrderSettlementPaymentLine>,
    selectedEraseConfigId: Long?,
    manualAdditionalFeeAmounts: Map<Long, BigDecimal>
): Boolean {
    ShopDataScope.requireUnchanged(shopToken)
    // Any exception from the submit is caught here, so a normal return gives true and a thrown
    // error gives false.
    return runCatching {
        // Base revision, desk record, table name and source come from currentOrder. A null
        // revision is sent as 0, a missing take number as an empty table name, and a missing
        // source as "cashier".
        OrderUtil.submitAuthoritativeOrder(
            database = commandDatabase,
            request = OrderMutationRequest(
                type = OrderMutationType.UPDATE_SETTLEMENT,
                orderId = orderId,
                baseOrderRevision = currentOrder.revision ?: 0,
                expectedDeskRecordId = currentOrder.deskRecordId,
                tableName = currentOrder.takeNo.orEmpty(),
                items = emptyList(),
                orderSource = currentOrder.orderSource ?: "cashier",
                settlementInput = OrderSettlementMutationInput(
                    discount = discount,
                    dinerCount = dinerCount,
                    receivedPayments = receivedPayments,
                    selectedEraseConfigId = selectedEraseConfigId,
                    manualAdditionalFeeAmounts = manualAdditionalFeeAmounts
                )
            ),
            expectedShopToken = shopToken
        )
        true
    }.onFailure {
        // Cancellation is rethrown so a cancelled coroutine is not swallowed into a logged false
        // result.
        if (it is CancellationException) throw it
        CoreLogger.e("OrderUtil", "保存订单结算金额失败 orderId=$orderId", it)
    }.getOrDefault(false).also { accepted ->
        if (accepted) {
            // Runs only when the submit was accepted. The lambda reloads this order's discount
            // cache from the database, published under the discount action's cache phase.
            OrderUtil.publishCommittedOrderStep(
                action = "discount",
                phase = "discount_cache",
                token = shopToken,
                orderIds = listOf(orderId)
            ) { OrderUtil.refreshOrderDiscountCacheFromDatabase(orderId) }
        }
    }
}
