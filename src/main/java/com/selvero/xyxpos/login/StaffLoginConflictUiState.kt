/*
 * Holds one conflict request's staff ID and devices; devices default empty.
 */
package com.selvero.xyxpos.login

data class StaffLoginConflictUiState(
    val requestId: String,
    val staffId: Long,
    val devices: List<StaffLoginConflictDevice> = emptyList()
)
