/*
 * One staff member's display data for the authorization UI; only the avatar fields have defaults,
 * and the rest must be given.
 */
package com.selvero.xyxpos.core.ui.authorization

data class CoreStaffAuthorizationUserUiState(
    val id: Long,
    val name: String,
    val jobNumber: String,
    val phone: String,
    val avatarText: String = "",
    val avatarUrl: String? = null,
    val avatarStartColor: Long = 0xFFFFA261
)
