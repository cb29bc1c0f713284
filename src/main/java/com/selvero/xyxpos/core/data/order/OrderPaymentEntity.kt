package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**支付释义表*/
data class OrderPaymentEntity(
    val id: Long?,
    val orderId: Long?,
    val payNo: String?,
    val payStatus: String?,
    val totalAmount: BigDecimal?,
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
    val payTypeName: String? = null,
    val paySource: String? = null,
    val vipMemId: Long? = null,
    val source: String? = null,
    val feeRate: BigDecimal? = null,
    val feeAmount: BigDecimal? = null,
    val routingType: String? = null,
    val targetId: Long? = null,
    val handoverId: Long? = null,
    val collectionStaffId: Long? = null,
    val collectionStaffName: String? = null,
    val collectionSourceSn: String? = null,
    val refundStaffId: Long? = null,
    val refundStaffName: String? = null,
    val refundSourceSn: String? = null,
    val confirmedChangeAmount: BigDecimal = BigDecimal.ZERO,
    val confirmedChangeTime: String? = null,
    val refundedAmount: BigDecimal? = null
)
