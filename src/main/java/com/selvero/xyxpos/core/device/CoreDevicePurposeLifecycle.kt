package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one current device purpose snapshot for the active shop scope.
 * Publication is synchronized and guarded by `withUnchanged` same-token checks.
 * A snapshot only counts as current while its token matches the scope's token.
 * Listener failures are logged and later listeners still run.
 */
object CoreDevicePurposeLifecycle {

    private val listeners = ConcurrentHashMap<String, (CoreDevicePurposeSnapshot?, CoreDevicePurposeSnapshot) -> Unit>()

    @Volatile
    private var snapshot: CoreDevicePurposeSnapshot? = null

    /**
     * Changed only under synchronized(this) and never reset, so revisions strictly increase.
     */
    private var sequence = 0L

    fun current(): CoreDevicePurposeSnapshot? =
        snapshot?.takeIf { current ->
            current.token == ShopDataScope.captureTokenOrNull()
        }

    fun register(
        key: String,
        listener: (CoreDevicePurposeSnapshot?, CoreDevicePurposeSnapshot) -> Unit
    ) {
        // Registering an existing key replaces its listener.
        listeners[key] = listener
    }

    fun publish(type: BackendDeviceType, token: ShopDataScopeToken): CoreDevicePurposeSnapshot {
        val (old, next) = ShopDataScope.withUnchanged(token) {
            synchronized(this) {
                // current() hides a snapshot from an earlier scope token, so a same-type snapshot
                // from an old scope is still replaced.
                val current = current()
                // Same type keeps the current snapshot; otherwise a new revision is issued.
                val next = current?.takeIf { it.type == type } ?: CoreDevicePurposeSnapshot(
                    token = token,
                    type = type,
                    revision = ++sequence
                )
                snapshot = next
                current to next
            }
        }
        // Listeners run after the lock is released and even when next is the kept old snapshot;
        // old is null when no snapshot matched the scope token.
        listeners.forEach { (key, listener) ->
            try {
                // Cancellation stops the remaining listeners; any other Exception is logged and
                // the loop continues.
                listener(old, next)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    "DevicePurpose",
                    "用途展示清理失败 listener=$key old=$old new=$next",
                    cause
                )
            }
        }
        return next
    }

    fun capture(type: BackendDeviceType): CoreDevicePurposeSnapshot? =
        current()?.takeIf { it.type == type }

    fun publishIfCurrent(expected: CoreDevicePurposeSnapshot, action: () -> Unit) {
        ShopDataScope.withUnchanged(expected.token) {
            synchronized(this) {
                // Data-class equality, so token, type and revision must all match; a reissued
                // same-type snapshot differs by revision.
                if (snapshot == expected) {
                    action()
                }
            }
        }
    }
}
