/*
 * Holds one desk record row with nullable fields, plus a check for whether the record is a running
 * desk session. The no-arg constructor sets every field to null except orderId, which is 0, and
 * leaves the deletion fields at their defaults. isDeleted and deletedAt are kept out of JSON
 * output.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.annotation.JSONField

data class DeskRecordEntity(
    var id: Long?,

    var deskId: Long?,

    var dinerNumber: Int?,

    var orderId: Long? = 0,

    var memberId: Long? = null,

    var memberText: String? = null,

    var serviceStaffText: String? = null,

    var openDeskRemarkText: String? = null,

    var closeTime: String?,

    var status: Boolean? = null,

    var deptId: Long?,

    var orderFlowStatus: String?,

    var deskFlowStatus: String?,

    var orderType: String? = null,

    var createBy: String?,

    var createTime: String?,

    var updateBy: String?,

    var updateTime: String?,

    @get:JSONField(serialize = false)
    val isDeleted: Boolean = false,

    @get:JSONField(serialize = false)
    val deletedAt: Long = 0
) {
    constructor() : this(
        null, null, null, 0L, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null
    )
}

/**
 * 未删除且桌态为非空闲的生命周期状态时视为运行中。
 */
fun DeskRecordEntity.isRuntimeActive(): Boolean {
    // Matches deskFlowStatus against the storageValue of each non-EMPTY status, ignoring case. A
    // null deskFlowStatus matches none of them, so the record counts as not running.
    return !isDeleted && DeskLifecycleStatus.entries.any { status ->
        status != DeskLifecycleStatus.EMPTY &&
            status.storageValue.equals(deskFlowStatus, ignoreCase = true)
    }
}
