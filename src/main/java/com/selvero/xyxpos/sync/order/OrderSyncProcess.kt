/*
 * Holds one order operation record as an immutable value: the order and goods touched, the
 * quantity, who performed and authorized it, the order, before, after and impact amounts, and the
 * reason given. Times and dates are kept as strings.
 */
package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

/**
 * Every field but id is nullable, and only the two desk names default to null, so callers must
 * pass all others explicitly.
 */
data class OrderSyncProcess(
    val id: Long,
    val orderId: Long?,
    val recordId: Long?,
    val orderSn: String?,
    val goodsId: Long?,
    val goodsSnapshotId: Long?,
    val operationQuantity: BigDecimal?,
    val processType: String?,
    val operationSource: String?,
    val createBy: String?,
    val createTime: String?,
    val description: String?,
    val deptId: Long?,
    val operatorId: Long?,
    val operatorName: String?,
    val authorizerId: Long?,
    val authorizerName: String?,
    val authorizationTime: String?,
    val orderAmount: BigDecimal?,
    val impactAmount: BigDecimal?,
    val beforeAmount: BigDecimal?,
    val afterAmount: BigDecimal?,
    val reasonId: Long?,
    val reasonType: String?,
    val reasonText: String?,
    val reasonRemark: String?,
    val orderType: String?,
    val settleTime: String?,
    val businessDate: String?,
    val sourceDeskName: String? = null,
    val targetDeskName: String? = null
)
