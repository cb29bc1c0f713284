/*
 * Releases the shared snapshot held in a mutable reference: a null element returns null without
 * calling releaseSnapshot, otherwise it returns Unit.
 */
package com.selvero.xyxpos.sync.recovery

import kotlin.jvm.internal.Ref

internal class DatabaseBootstrapExchangeSnapshotRelease(
    private val snapshot: Ref.ObjectRef<DatabaseBootstrapExchange.SharedSnapshot?>,
) {
    suspend operator fun invoke(): Unit? {
        DatabaseBootstrapExchange.releaseSnapshot(snapshot.element ?: return null)
        return Unit
    }
}
