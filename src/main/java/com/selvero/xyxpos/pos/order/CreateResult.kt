/*
 * Turns a submitted cart into a saved order. It records a begin event on the trace, then passes
 * the goods and package items to OrderUtil: the desk path runs when a desk id is given, and the
 * quick-order path runs otherwise. Both paths get the same order id, local order source, remark
 * and service staff.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState

/**
 * 创建订单：有桌台时创建或更新桌台订单，否则创建快捷订单
 */
suspend fun createResult(
    submitTrace: CoreFlowTrace,
    deskId: Long?,
    submitItems: List<OrderGoodsItemEntity>,
    submitPackageItems: List<OrderPackageItemEntity>,
    submissionOrderId: Long,
    context: Context,
    quickOrderType: OrderType,
    quickOrderInfo: StartOrderOpenDeskInfoUiState,
    tableName: String,
): OrderCreateResult {
    submitTrace.event("page.order_command.begin")
    // A null desk id is the only switch. The table name is used only on the desk path, while the
    // member, order type, diner count and quick desk record id are used only on the quick path.
    return if (deskId != null) {
        OrderUtil.createOrUpdateOrder(
            deskId = deskId,
            tableName = tableName,
            items = submitItems,
            packageItems = submitPackageItems,
            orderId = submissionOrderId,
            orderSource = resolveLocalOrderSource(context),
            remark = quickOrderInfo.remarkText,
            serviceStaffId = quickOrderInfo.serviceStaffId,
            serviceStaffName = quickOrderInfo.serviceStaffText,
        )
    } else {
        // The diner count parses the guest text and floors it at 1, so "4" gives 4, "0" gives 1,
        // and a blank or "abc" gives 1.
        OrderUtil.createQuickOrder(
            items = submitItems,
            packageItems = submitPackageItems,
            orderId = submissionOrderId,
            orderSource = resolveLocalOrderSource(context),
            orderType = quickOrderType,
            vipMemId = quickOrderInfo.memberId,
            serviceStaffId = quickOrderInfo.serviceStaffId,
            serviceStaffName = quickOrderInfo.serviceStaffText,
            remark = quickOrderInfo.remarkText,
            dinerCount = quickOrderInfo.guestCountText.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            pendingPaymentSelected = true,
            deskRecordId = quickOrderInfo.quickOrderDeskRecordId,
        )
    }
}
