/*
 * Immutable value pairing a target sn with an epoch and a lease id.
 */
package com.selvero.xyxpos.sync

private data class SwitchMasterCommand(
    val targetSn: String,
    val epoch: Long,
    val leaseId: String
)
