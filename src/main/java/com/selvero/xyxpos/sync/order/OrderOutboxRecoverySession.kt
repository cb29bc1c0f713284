/*
 * Holds a mutex and an outbox cursor for one request context and role key. belongsTo needs the
 * same producer and an equal key, where null matches only null.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

import kotlinx.coroutines.sync.Mutex

internal class OrderOutboxRecoverySession(
    private val request: DeviceControlRequestContext,
    private val roleKey: String?,
) {
    val mutex = Mutex()
    var cursor: SyncOutboxEntity? = null

    fun belongsTo(source: DeviceControlRequestContext, expectedRoleKey: String?): Boolean =
        request.sameProducerAs(source) && roleKey == expectedRoleKey
}
