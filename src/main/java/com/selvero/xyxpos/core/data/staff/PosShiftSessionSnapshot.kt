package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenRequest
import java.math.BigDecimal

/**
 * An attached backend open request must belong to this shift and staff member.
 * A backend open receipt id is only accepted together with that request and
 * must be positive.
 */
data class PosShiftSessionSnapshot(
    val shopId: Long,
    val shiftId: String,
    val staffId: Long,
    val staffName: String,
    val staffRole: String,
    val startAtMillis: Long,
    val handoverAtMillis: Long,
    val handedOver: Boolean,
    val sourceSn: String = "",
    val handoverId: Long? = null,
    val totalPayment: BigDecimal? = null,
    val backendOpenRequest: HandoverShiftOpenRequest? = null,
    val backendOpenHandoverId: Long? = null
) {
    /**
     * A mismatch throws IllegalArgumentException at construction, copy() included, so no invalid
     * snapshot can exist.
     */
    init {
        // A null request skips this check; otherwise it must name this shift and staff member.
        backendOpenRequest?.let { request ->
            require(request.sourceShiftId == shiftId && request.empId == staffId) { "班次与后台开班身份不匹配" }
        }
        // A null receipt id always passes; otherwise it needs a request and must be above zero.
        backendOpenHandoverId?.let { id ->
            require(backendOpenRequest != null && id > 0L) { "后台开班回执缺少有效原始身份" }
        }
    }
}
