/*
 * Saves an opened desk's remark via OrderUtil; the remark handler ignores the returned record.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun updateOpenDeskRemarkTask(
    deskId: Long,
    remark: String,
): DeskRecordEntity? = OrderUtil.updateOpenDeskRemark(deskId, remark)
