/*
 * Names the shop, leader serial, epoch and lease behind a table-status snapshot; isValid needs
 * positive numbers and non-blank strings.
 */
package com.selvero.xyxpos.core.data.order

data class TableStatusSnapshotAuthority(
    val shopId: Long,
    val leaderSn: String,
    val epoch: Long,
    val leaseId: String,
) {
    fun isValid(): Boolean {
        return shopId > 0L &&
            leaderSn.isNotBlank() &&
            epoch > 0L &&
            leaseId.isNotBlank()
    }
}
