/*
 * Creates a quick order from prebuilt goods and package lists and fills the other order fields
 * from the chosen dining type and the open-desk info. It turns any result other than a saved order
 * into an exception.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState

internal suspend fun submitQuickOrder(
    submitItems: List<OrderGoodsItemEntity>,
    submitPackageItems: List<OrderPackageItemEntity>,
    context: Context,
    selectedDiningType: MutableState<StartOrderDiningType>,
    runtimeOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
) {
    // Guest count text below 1 becomes 1, as does text that is not an integer: "4" gives 4, "0"
    // gives 1, and "" gives 1.
    val result = OrderUtil.createQuickOrder(
        items = submitItems,
        packageItems = submitPackageItems,
        orderSource = resolveLocalOrderSource(context),
        orderType = selectedDiningType.value.orderType,
        vipMemId = runtimeOpenDeskInfo.value.memberId,
        serviceStaffId = runtimeOpenDeskInfo.value.serviceStaffId,
        serviceStaffName = runtimeOpenDeskInfo.value.serviceStaffText,
        remark = runtimeOpenDeskInfo.value.remarkText,
        dinerCount = runtimeOpenDeskInfo.value.guestCountText
            .toIntOrNull()
            ?.coerceAtLeast(1)
            ?: 1,
        openDeskInfoReady = true,
        deliveryInfoReady = true,
    )

    // check throws IllegalStateException with this message for any other result, so the calling
    // coroutine sees the failure as an exception.
    check(result is OrderCreateResult.Saved) {
        "快速订单创建失败"
    }
}
