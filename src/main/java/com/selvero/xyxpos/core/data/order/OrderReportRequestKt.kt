/*
 * Maps a desk record entity onto the desk record carried in an order report.
 */
@file:JvmName("OrderReportRequestKt")

package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity

internal fun DeskRecordEntity.toOrderReportDeskRecord(): OrderReportDeskRecord {
    // remark comes from openDeskRemarkText, and a null status is reported as true.
    return OrderReportDeskRecord(
        createBy = createBy,
        createTime = createTime,
        updateBy = updateBy,
        updateTime = updateTime,
        id = id,
        deskId = deskId,
        dinerNumber = dinerNumber,
        remark = openDeskRemarkText,
        closeTime = closeTime,
        status = status ?: true,
        deptId = deptId,
    )
}
