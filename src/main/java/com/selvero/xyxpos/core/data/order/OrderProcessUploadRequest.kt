package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * Fields from goodsId onward default to null and can be omitted. Amounts are BigDecimal so money
 * values keep exact decimal digits without binary floating-point rounding.
 */
data class OrderProcessUploadRequest(
    val id: Long,
    val orderId: Long?,
    val recordId: Long?,
    val processType: String,
    val description: String?,
    val operatorId: Long?,
    val operatorName: String?,
    val createTime: String,
    val goodsId: Long? = null,
    val goodsSnapshotId: Long? = null,
    val operationQuantity: BigDecimal? = null,
    val authorizerId: Long? = null,
    val authorizerName: String? = null,
    val authorizationTime: String? = null,
    val orderAmount: BigDecimal? = null,
    val impactAmount: BigDecimal? = null,
    val beforeAmount: BigDecimal? = null,
    val afterAmount: BigDecimal? = null,
    val reasonId: Long? = null,
    val reasonType: String? = null,
    val reasonText: String? = null,
    val reasonRemark: String? = null,
    val settleTime: String? = null,
    val businessDate: String? = null,
    val operationSource: String? = null,
)
