/*
 * Picks an order route's desk id: a non-null current id is used as is, even zero; otherwise the
 * positive id of a runtime-active bound desk, else null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.isRuntimeActive

internal fun resolveOrderRouteDeskId(
    currentDeskId: Long?,
    boundDeskRecord: DeskRecordEntity?
): Long? {
    return currentDeskId ?: boundDeskRecord
        ?.takeIf { it.isRuntimeActive() }
        ?.deskId
        ?.takeIf { it > 0L }
}
