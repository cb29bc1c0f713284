/*
 * Suspend task that, when invoked, persists the given activated login through
 * StaffLoginCoordinator.
 */
package com.selvero.xyxpos.login

/**
 * 登录后续工作中补写已激活的登录会话。
 */
internal class PostLoginWorkPersist(
    private val activatedLogin: ActivatedStaffLogin,
) : suspend () -> Unit {
    override suspend fun invoke() {
        StaffLoginCoordinator.persistActivatedLogin(activatedLogin)
    }
}
