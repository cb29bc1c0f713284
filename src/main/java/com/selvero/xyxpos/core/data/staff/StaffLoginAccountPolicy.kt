/*
 * Decides which employees are login-eligible and whether account and snapshot state is ready.
 */
package com.selvero.xyxpos.core.data.staff

/**
 * Unlike authorization eligibility, userId isn't checked here, but POS support and login
 * visibility are.
 */
internal fun List<EmployeeUserEntity>.loginEligibleEmployees(shopId: Long): List<EmployeeUserEntity> =
    filter { employee ->
        employee.shopId == shopId &&
            employee.isAvailable() &&
            employee.supportsPos() &&
            employee.canAppearOnStaffLogin()
    }.sortedBy { it.userId }

/**
 * An unready cache always yields false, even for a listed account.
 */
internal fun isCurrentStaffLoginAccount(
    attemptedAccount: PosStaffAccount,
    currentAccounts: List<PosStaffAccount>,
    cacheReady: Boolean,
): Boolean = cacheReady && currentAccounts.any { account -> account == attemptedAccount }

internal fun isEmployeeSnapshotReady(
    hasLocalEmployees: Boolean,
    snapshotCommitted: Boolean,
): Boolean = hasLocalEmployees || snapshotCommitted
