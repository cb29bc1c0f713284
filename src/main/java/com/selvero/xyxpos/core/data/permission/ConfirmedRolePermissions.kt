/*
 * Pairs the permission codes of each role id with a nullable set of confirmed role ids.
 */
package com.selvero.xyxpos.core.data.permission

data class ConfirmedRolePermissions(
    val roles: Map<Long, Set<String>>,
    val confirmedRoleIds: Set<Long>?
)
