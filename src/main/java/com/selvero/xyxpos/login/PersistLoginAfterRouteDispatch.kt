/*
 * Suspends while StaffLoginCoordinator persists the activated staff login.
 */
package com.selvero.xyxpos.login

internal suspend fun persistLoginAfterRouteDispatch(activatedLogin: ActivatedStaffLogin) {
    StaffLoginCoordinator.persistActivatedLogin(activatedLogin)
}
