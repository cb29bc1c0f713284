/*
 * Writes a new diner count for an opened desk and returns OrderUtil's nullable desk record.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun updateDinerCountTask(
    deskId: Long,
    dinerCount: Int,
): DeskRecordEntity? = OrderUtil.updateOpenDeskDinerNumber(deskId, dinerCount)
