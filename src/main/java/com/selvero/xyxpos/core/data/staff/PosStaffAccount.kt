/*
 * Holds a staff member's identity, role, avatar display values and optional contact and credential
 * fields.
 */
package com.selvero.xyxpos.core.data.staff

/**
 * Generated equality and copy cover every field, shortPassword included.
 */
data class PosStaffAccount(
    val id: Long,
    val name: String,
    val avatarText: String,
    val role: String,
    val avatarStartColor: Long,
    val avatarEndColor: Long,
    val avatarUrl: String? = null,
    val jobNumber: String = "",
    val phone: String = "",
    val shortPassword: String = "",
    val roleId: Long? = null,
)
