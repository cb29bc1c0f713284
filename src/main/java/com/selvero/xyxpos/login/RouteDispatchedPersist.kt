/*
 * File-private suspend task that persists the captured activated login through
 * StaffLoginCoordinator.
 */
package com.selvero.xyxpos.login

/**
 * 路由分发后持久化已激活的登录会话。
 */
private class RouteDispatchedPersist(
    private val activatedLogin: ActivatedStaffLogin,
) : suspend () -> Unit {
    override suspend fun invoke() {
        StaffLoginCoordinator.persistActivatedLogin(activatedLogin)
    }
}
