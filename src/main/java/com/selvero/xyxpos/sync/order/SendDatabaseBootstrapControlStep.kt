/*
 * Binds a request context so that callers need only the session id and source fingerprint to send
 * the database bootstrap control.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal class SendDatabaseBootstrapControlStep(private val request: DeviceControlRequestContext) {
    suspend operator fun invoke(sessionId: String, sourceFingerprint: String) {
        OrderSyncTaskService.sendDatabaseBootstrapControl(request, sessionId, sourceFingerprint)
    }
}
