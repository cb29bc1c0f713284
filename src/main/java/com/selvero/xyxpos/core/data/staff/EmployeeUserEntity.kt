/*
 * Holds one employee's account and role fields, and decides availability, terminal support and
 * staff-login visibility from the lock flag, the comma-separated terminal codes and the role code.
 */
package com.selvero.xyxpos.core.data.staff

data class EmployeeUserEntity(
    val userId: Long,
    val shopId: Long,
    val username: String?,
    val lockFlag: String?,
    val passwordExpireFlag: String?,
    val phone: String?,
    val avatar: String?,
    val nickname: String?,
    val name: String?,
    val shortPassword: String?,
    val email: String?,
    val roleId: Long?,
    val roleName: String?,
    val roleCode: String?,
    val roleDesc: String?,
    val dsType: Int?,
    val dsScope: String?,
    val roleType: String?,
    val deptId: Long?,
    val supportTerminalCodes: String?,
    val roleCreateBy: String?,
    val roleCreateTime: String?
) {
    /**
     * Only the NORMAL state counts as available; every other state that UserState maps the lock
     * flag to makes this false.
     */
    fun isAvailable(): Boolean = UserState.fromValue(lockFlag) == UserState.NORMAL

    /**
     * Matching ignores case and surrounding spaces on both sides, so " pos " matches "POS, KDS"; a
     * blank code or a null code list never matches.
     */
    fun supportsTerminal(code: String): Boolean {
        val normalized = code.trim().uppercase()
        if (normalized.isBlank()) return false
        return supportTerminalCodes.orEmpty()
            .split(',')
            .map { it.trim().uppercase() }
            .any { it == normalized }
    }

    fun supportsPos(): Boolean = supportsTerminal(TERMINAL_POS)

    // 获取当前员工的角色枚举
    fun resolvedRoleCode(): EmployeeRoleCode? {
        return EmployeeRoleCode.fromCode(roleCode)
    }

    /**
     * When the role code resolves to no role, the employee is shown by default.
     */
    fun canAppearOnStaffLogin(): Boolean = resolvedRoleCode()?.let { role ->
        //  staffLoginAllowed 标记这些角色允许出现在员工选择列表
        role.staffLoginAllowed
    } ?: true

    private companion object {
        const val TERMINAL_POS = "POS"
    }
}
