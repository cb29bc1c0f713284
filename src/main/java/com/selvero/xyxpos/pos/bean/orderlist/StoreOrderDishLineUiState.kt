/*
 * Holds one dish line of a store order for display: preformatted texts, optional resource ids and
 * arguments for localized lines, and an approval status with its reason.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import com.selvero.xyxpos.core.data.order.OrderApprovalStatus

data class StoreOrderDishLineUiState(
    val name: String,
    val quantityText: String,
    val priceText: String,
    val detailLines: List<String> = emptyList(),
    val refundedTag: String? = null,
    val itemKey: String = "",
    val originalPriceText: String? = null,
    val nameResId: Int? = null,
    val detailLineResIds: List<Int> = emptyList(),
    val refundedTagResId: Int? = null,
    val detailLineArguments: List<String> = emptyList(),
    val approvalStatus: OrderApprovalStatus? = null,
    val approvalReason: String? = null
) {
    /**
     * True only for CANCEL or REFUSE; a null status counts as active.
     */
    val isApprovalInactive: Boolean
        get() = approvalStatus == OrderApprovalStatus.CANCEL ||
            approvalStatus == OrderApprovalStatus.REFUSE
}
