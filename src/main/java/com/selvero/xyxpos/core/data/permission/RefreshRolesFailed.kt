/*
 * Retries the role ids in pendingRoles with up to four concurrent workers that pull from one
 * shared iterator. It then merges the ids each worker found retryable into a single set. A null
 * element counts as an empty queue, which starts no workers and returns an empty set.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.refreshRolesFailed(
    pendingRoles: Ref.ObjectRef<Set<Long>>,
    api: PosRolePermissionApiService,
    token: ShopDataScopeToken,
    permanentRoleFailure: AtomicBoolean,
    validateOrigin: () -> Unit,
    generation: Long,
    accessToken: String
): Set<Long> {
    val queue = pendingRoles.element.orEmpty()
    val iterator = queue.iterator()
    // The lock makes sure that no two workers pull from the iterator at the same time.
    val queueLock = Any()
    // At most four workers fetch roles concurrently.
    return List(minOf(4, queue.size)) {
        async {
            refreshRolesFailedWorker(
                queueLock = queueLock,
                api = api,
                token = token,
                permanentRoleFailure = permanentRoleFailure,
                validateOrigin = validateOrigin,
                generation = generation,
                accessToken = accessToken,
                iterator = iterator
            )
        }
    }.awaitAll().flatten().toSet()
}
