/*
 * Holds the display-ready state of one dish row in an order view. It carries batch, approval,
 * refund, package and localized-text fields. Its helpers read only the approval status, so callers
 * can tell pending rows, cancelled or refused rows, and rows that count toward payment apart.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.data.order.OrderApprovalStatus

data class OrderDishUiState(
    val id: String,
    val itemId: Long? = null,
    val packageItemId: Long? = null,
    val batchId: Long? = null,
    val batchNumber: Int = 1,
    val batchTime: String = "",
    val batchOperatorName: String = "",
    val batchSourceType: OrderBatchSourceType = OrderBatchSourceType.UNKNOWN,
    val approvalStatus: OrderApprovalStatus? = null,
    val approvalReason: String? = null,
    val goodsId: Long? = null,
    val name: String,
    val quantityText: String,
    val priceText: String,
    val detailLines: List<String>,
    val refundableQuantity: Int,
    val packageChildren: List<OrderPackageChildUiState> = emptyList(),
    val packageQuantity: Int = 1,
    val remarkText: String = "",
    val metaText: String = "",
    val sourceText: String? = null,
    val originalPriceText: String? = null,
    val fullyRefunded: Boolean = false,
    val selected: Boolean = false,
    val detailLineResIds: List<Int> = emptyList(),
    val remarkTextResId: Int? = null,
    val detailLineArguments: List<String> = emptyList(),
    val remarkTextArgument: String? = null,
) {
    /**
     * A null status is not pending; only INIT returns true.
     */
    fun isPendingApproval(): Boolean = approvalStatus == OrderApprovalStatus.INIT

    /**
     * Only CANCEL or REFUSE return true. INIT, PASS and null all return false, so a pending row is
     * not counted as inactive.
     */
    fun isApprovalInactive(): Boolean =
        approvalStatus == OrderApprovalStatus.CANCEL || approvalStatus == OrderApprovalStatus.REFUSE

    /**
     * 只有无审批状态或 PASS 算入应付；INIT/REFUSE/CANCEL 不算入应付。
     */
    fun isFinanciallyEffective(): Boolean = approvalStatus == null || approvalStatus == OrderApprovalStatus.PASS
}
