/*
 * Holds open-desk form state: nullable member, staff and quick-order record ids, and text fields
 * that default to empty.
 */
package com.selvero.xyxpos.pos.bean.startorder

data class StartOrderOpenDeskInfoUiState(
    val memberId: Long? = null,
    val memberText: String = "",
    val serviceStaffId: Long? = null,
    val serviceStaffText: String = "",
    val guestCountText: String = "",
    val remarkText: String = "",
    val quickOrderDeskRecordId: Long? = null
)
