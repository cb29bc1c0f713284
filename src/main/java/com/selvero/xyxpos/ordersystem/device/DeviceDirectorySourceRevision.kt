/*
 * Holds shop, leader, epoch and a revision string as one comparable value.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceDirectorySourceRevision(
    val shopId: Long,
    val leader: String,
    val epoch: Long,
    val revision: String,
)
