/*
 * Picks a shop's available employees with positive user ids, ordered by userId.
 */
package com.selvero.xyxpos.core.data.staff

internal fun List<EmployeeUserEntity>.authorizationEligibleEmployees(shopId: Long): List<EmployeeUserEntity> =
    filter { it.shopId == shopId && it.userId > 0 && it.isAvailable() }
        .sortedBy { it.userId }
