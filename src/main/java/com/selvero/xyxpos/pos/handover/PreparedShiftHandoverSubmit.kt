/*
 * Holds what is computed for one shift handover before submission: identifiers, time texts,
 * checkout stats and an optional backend shift-open request.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest

internal data class PreparedShiftHandoverSubmit(
    val shopId: Long,
    val shiftId: String,
    val handoverId: Long,
    val createTimeText: String,
    val beginTimeText: String,
    val endTimeText: String,
    val includeMemberBalance: Boolean,
    val stats: ShiftHandoverCheckoutStats,
    val backendOpenRequest: HandoverShiftOpenRequest? = null,
)
