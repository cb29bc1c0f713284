/*
 * Runs one worker loop that takes role ids from the shared iterator until it is empty or the
 * refresh stops being current. For each id it fetches and parses the role menu, saves it, adds it
 * to the in-memory roles and requests publication recovery. Retryable failures are collected and
 * returned, and any other failure sets permanentRoleFailure.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.refreshRolesFailedWorker(
    queueLock: Any,
    api: PosRolePermissionApiService,
    token: ShopDataScopeToken,
    permanentRoleFailure: AtomicBoolean,
    validateOrigin: () -> Unit,
    generation: Long,
    accessToken: String,
    iterator: Iterator<Long>
): LinkedHashSet<Long> {
    val failedRoles = LinkedHashSet<Long>()
    while (true) {
        // The check runs before each id, so a superseded refresh stops taking new work.
        if (!refreshRolesIsCurrent(validateOrigin, generation, accessToken, token)) return failedRoles
        currentCoroutineContext().ensureActive()
        // The iterator is shared by all workers.
        val roleId = synchronized(queueLock) {
            if (iterator.hasNext()) iterator.next() else null
        } ?: return failedRoles
        try {
            val perms = parsePosRolePermissions(api.getRoleMenu(roleId).awaitNetworkText())
            // The check is repeated after the network call because the token or generation may
            // have changed while it was in flight.
            if (refreshRolesIsCurrent(validateOrigin, generation, accessToken, token)) {
                PosRolePermissionStore.save(
                    token,
                    roleId,
                    perms,
                    RefreshRolesWorkerIsCurrent(validateOrigin, generation, accessToken, token)
                )
            } else {
                // Ids that were fetched but are now stale are neither saved nor reported as
                // failed.
                return failedRoles
            }
            refreshRolesUpdate(token, validateOrigin, generation, accessToken) {
                copy(roles = roles + (roleId to perms))
            }
            RolePermissionCommands.requestPublicationRecovery(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("PosRolePermission", "角色权限查询失败 shopId=${token.shopId} roleId=$roleId", e)
            // Only retryable errors are returned for another pass.
            if (canRetryBackendProjectionFailure(e)) failedRoles += roleId else permanentRoleFailure.set(true)
        }
    }
}
