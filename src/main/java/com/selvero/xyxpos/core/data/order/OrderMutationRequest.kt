/*
 * Carries one order change as a single value with read-only properties: type names the kind of
 * change, orderId and baseOrderRevision identify the order, and the many optional inputs hold
 * whatever data the code that reads the request takes from them.
 */
package com.selvero.xyxpos.core.data.order

/**
 * Only type, orderId, baseOrderRevision, tableName, items and orderSource have to be passed. Every
 * other property defaults to null, an empty list or false, except dinerCount, which defaults to 1,
 * and bindDeskRecordOrderId, which defaults to true. Being a data class, it also gets copy, equals
 * and hashCode over all these properties.
 */
data class OrderMutationRequest(
    val type: OrderMutationType,
    val orderId: Long,
    val baseOrderRevision: Int,
    val deskId: Long? = null,
    val expectedDeskRecordId: Long? = null,
    val tableName: String,
    val items: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity> = emptyList(),
    val orderSource: String,
    val orderType: String? = null,
    val remark: String? = null,
    val serviceStaffId: Long? = null,
    val serviceStaffName: String? = null,
    val bindDeskRecordOrderId: Boolean = true,
    val vipMemId: Long? = null,
    val memberText: String? = null,
    val dinerCount: Int = 1,
    val applySettlementSummary: Boolean = false,
    val asHeldDraft: Boolean = false,
    val remarkInput: OrderRemarkInput? = null,
    val cancelInput: OrderCancellationInput? = null,
    val dishCancellationInput: DishCancellationInput? = null,
    val moveTargetDeskId: Long? = null,
    val splitInput: List<SplitOrderMutationInput>? = null,
    val splitDiscardReason: String? = null,
    val targetDeskRecordId: Long? = null,
    val approvalOriginDetailId: Long? = null,
    val approvalContextJson: String? = null,
    val settlementInput: OrderSettlementMutationInput? = null,
    val completionInput: OrderSettlementCompletionInput? = null,
    val revokePaymentId: Long? = null,
    val urgeItemId: Long? = null,
    val manualRefundConfirmed: Boolean = false,
    val refundInput: OrderRefundInput? = null,
    val paymentCommitInput: OrderPaymentCommitInput? = null,
    val processOperatorId: Long? = null,
    val processOperatorName: String? = null
)
