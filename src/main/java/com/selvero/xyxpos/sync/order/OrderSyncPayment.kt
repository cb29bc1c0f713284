/*
 * Holds one payment of an order as immutable values, with amounts and rates as BigDecimal, times
 * as unparsed strings, and every field but id and confirmedChangeAmount nullable.
 */
package com.selvero.xyxpos.sync.order

/**
 * As a data class, equality, hashCode and copy cover every constructor property; the trailing
 * staff, source and refund fields default to null and confirmedChangeAmount to zero, so callers
 * may omit them.
 */
data class OrderSyncPayment(
    val id: Long,
    val orderId: Long?,
    val payNo: String?,
    val payStatus: String?,
    val totalAmount: java.math.BigDecimal?,
    val payType: String?,
    val channelType: String?,
    val qrCode: String?,
    val payTime: String?,
    val expireTime: String?,
    val remark: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val payTypeName: String?,
    val paySource: String?,
    val vipMemId: Long?,
    val source: String?,
    val feeRate: java.math.BigDecimal?,
    val feeAmount: java.math.BigDecimal?,
    val routingType: String?,
    val targetId: Long?,
    val handoverId: Long?,
    val collectionStaffId: Long? = null,
    val collectionStaffName: String? = null,
    val collectionSourceSn: String? = null,
    val refundStaffId: Long? = null,
    val refundStaffName: String? = null,
    val refundSourceSn: String? = null,
    val confirmedChangeAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO,
    val confirmedChangeTime: String? = null,
    val refundedAmount: java.math.BigDecimal? = null
)
