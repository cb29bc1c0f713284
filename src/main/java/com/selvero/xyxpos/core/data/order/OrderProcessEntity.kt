/*
 * Holds one recorded operation on an order as an immutable value with no logic of its own; only
 * the first seven fields must be passed, and the rest default to null, so callers can leave out
 * what a given operation lacks.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * As a data class, equals, hashCode and copy cover every constructor field; amounts and quantity
 * are BigDecimal, so 1.0 and 1.00 make records unequal.
 */
data class OrderProcessEntity(
    val id: Long,
    val recordId: Long?,
    val processType: String?,
    val operationSource: String?,
    val createBy: String?,
    val createTime: String?,
    val description: String?,
    val deptId: Long? = null,
    val orderId: Long? = null,
    val operatorId: Long? = null,
    val operatorName: String? = null,
    val orderSn: String? = null,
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
    val orderType: String? = null,
    val settleTime: String? = null,
    val businessDate: String? = null,
    val sourceDeskName: String? = null,
    val targetDeskName: String? = null,
)
