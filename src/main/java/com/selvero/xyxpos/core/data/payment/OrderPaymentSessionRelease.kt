/*
 * Releases the local payment session for one order: reads its snapshot from the registry, hands
 * the session id to the caller's release callback, then removes the snapshot locally. The function
 * returns true when nothing matches or removal succeeds. Errors go to onFailure and give false,
 * while cancellation is always rethrown.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException

suspend fun releaseLocalPaymentSession(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    registry: OrderPaymentLocalSessionRegistry,
    shopId: Long,
    orderId: Long,
    expectedPaymentId: Long? = null,
    onlyAcquired: Boolean = false,
    expectedSessionId: String? = null,
    expectedSnapshot: OrderPaymentLocalSessionSnapshot? = null,
    release: suspend (sessionId: String) -> Boolean,
    onFailure: (Exception) -> Unit
): Boolean {
    // A null snapshot means no session matches these filters, so the function returns true without
    // calling release.
    val snapshot = try {
        registry.snapshotForRelease(
            database = database,
            token = token,
            shopId = shopId,
            orderId = orderId,
            expectedPaymentId = expectedPaymentId,
            onlyAcquired = onlyAcquired,
            expectedSessionId = expectedSessionId
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        onFailure(exception)
        return false
    } ?: return true
    // If the caller passed a snapshot, it must equal the current one; otherwise nothing is
    // released and the result is false.
    if (expectedSnapshot != null && snapshot != expectedSnapshot) {
        return false
    }

    // Acquired-only or consumed sessions are removed locally even if the release call fails.
    val sessionExisted = onlyAcquired || snapshot.phase == OrderPaymentLocalSessionPhase.CONSUMED
    val released = try {
        release(snapshot.sessionId)
    } catch (cancellation: CancellationException) {
        // A session counted as existing is still removed on cancellation, and any removal error is
        // attached as suppressed.
        if (sessionExisted) {
            try {
                registry.removeReleasedSnapshot(database, token, snapshot)
            } catch (removalFailure: Throwable) {
                cancellation.addSuppressed(removalFailure)
            }
        }
        throw cancellation
    } catch (exception: Exception) {
        onFailure(exception)
        // This exception keeps even acquired or consumed sessions in the registry; other errors
        // fall through with released set to false.
        if (!sessionExisted || exception is OrderPaymentSessionReleaseNotRecordedException) {
            return false
        }
        false
    }
    // Example: a session that is not consumed, with onlyAcquired false and release returning
    // false, stays in the registry.
    if (!released && !sessionExisted) return false
    return try {
        registry.removeReleasedSnapshot(database, token, snapshot)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        onFailure(exception)
        false
    }
}
