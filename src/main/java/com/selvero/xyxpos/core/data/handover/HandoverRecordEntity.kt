package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

/**
 * Handover record.
 */
data class HandoverRecordEntity(

    /** Local ID */
    val id: Long,

    /** Store ID */
    val deptId: Long?,

    /** Clerk ID */
    val empId: Long,

    /** Handover start time */
    val beginTime: String,

    /** Handover end time */
    val endTime: String,

    /** Original reserve amount */
    val originalCashReserve: BigDecimal,

    /** Modified reserve amount */
    val modifiedCashReserve: BigDecimal,

    /** Original cash handover amount */
    val originalCash: BigDecimal,

    /** Modified cash handover amount */
    val modifiedCash: BigDecimal,

    /** Cashier collection */
    val cashierPayment: BigDecimal,

    /** Other collection */
    val otherPayment: BigDecimal,

    /** Create time */
    val createTime: String,

    /** backend handover id */
    val remoteHandoverId: Long? = null,

    @get:JSONField(serialize = false)
    val isDeleted: Boolean = false,

    @get:JSONField(serialize = false)
    val deletedAt: Long = 0
)
