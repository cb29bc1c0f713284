/*
 * Immutable permission state: accounts by id, each with a role id, and permission code sets by
 * role id. decision() answers one staff member and one code. indexed() must run after accounts or
 * roles change, because approvers() reads its precomputed code-to-accounts map and then re-checks
 * each candidate through decision().
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount

data class PosPermissionSnapshot(
    val token: ShopDataScopeToken? = null,
    val revision: Long = 0L,
    val accountsById: Map<Long, PosStaffAccount> = emptyMap(),
    val roles: Map<Long, Set<String>> = emptyMap(),
    val approversByPermission: Map<String, List<PosStaffAccount>> = emptyMap(),
    val refreshing: Boolean = false,
    val confirmedRoleIds: Set<Long>? = null
) {

    /**
     * False while confirmedRoleIds is null; an empty confirmed set counts as confirmed.
     */
    val rolesConfirmed: Boolean
        get() = confirmedRoleIds?.all(roles::containsKey) == true

    internal fun indexed(): PosPermissionSnapshot {
        // A linked map keeps codes in first-seen order, and accounts stay in accountsById order.
        val approvers = linkedMapOf<String, MutableList<PosStaffAccount>>()
        accountsById.values.forEach { account ->
            roles[account.roleId].orEmpty().forEach { code ->
                approvers.getOrPut(code, ::mutableListOf).add(account)
            }
        }
        return copy(approversByPermission = approvers.mapValues { (_, value) -> value.toList() })
    }

    /**
     * Example: account with roleId 3, confirmedRoleIds {3}, roles[3] = {"pos_settings"} gives
     * ALLOWED for "pos_settings"; with confirmedRoleIds null and no roles[3] it gives UNKNOWN.
     */
    fun decision(staffId: Long, code: String): PosPermissionDecision {
        val account = accountsById[staffId] ?: return PosPermissionDecision.UNKNOWN
        if (code.isBlank()) return PosPermissionDecision.UNKNOWN
        // An empty confirmed set denies every code for a known account, even one without a role
        // id.
        if (confirmedRoleIds?.isEmpty() == true) return PosPermissionDecision.DENIED
        val roleId = account.roleId ?: return PosPermissionDecision.UNKNOWN
        if (confirmedRoleIds != null && roleId !in confirmedRoleIds) return PosPermissionDecision.DENIED
        val permissions = roles[roleId] ?: return PosPermissionDecision.UNKNOWN
        return if (code in permissions) PosPermissionDecision.ALLOWED else PosPermissionDecision.DENIED
    }

    fun approvers(code: String): List<PosStaffAccount> {
        // The decision() filter drops accounts whose role is outside confirmedRoleIds, even if
        // stale indexing listed them.
        return approversByPermission[code].orEmpty().filter { decision(it.id, code) == PosPermissionDecision.ALLOWED }
    }
}
