/*
 * UI state for one permission: its identifier, whether it is granted, and whether it is required
 * (true by default).
 */
package com.selvero.xyxpos.ordersystem.ui

data class PermissionUiState(
    val permission: String,
    val granted: Boolean,
    val required: Boolean = true
)
