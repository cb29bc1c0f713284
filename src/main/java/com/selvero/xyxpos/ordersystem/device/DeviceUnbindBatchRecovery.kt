/*
 * Replays stored device-unbind records for one shop data scope. It reads the pending records and
 * cleans up those already confirmed, then hands the rest to uploadDeviceUnbindBatches with
 * callbacks that re-check the scope token before routing, confirming and picking each batch. After
 * each confirmed batch, only that batch's requestIds are re-read and cleaned up. Two gates keyed
 * by the same token wrap whole recovery runs and cleanup passes. The final complete call runs
 * inside the cleanup gate.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.CancellationException

internal class DeviceUnbindBatchRecovery {
    private val requests = KeyedSuspendOperationGate<ShopDataScopeToken>()
    /**
     * Used by both cleanupConfirmed and the final complete step, so those two share one gate per
     * token.
     */
    private val cleanups = KeyedSuspendOperationGate<ShopDataScopeToken>()

    suspend fun recover(
        token: ShopDataScopeToken,
        read: () -> List<JSONObject>,
        route: () -> DeviceBackendRoute?,
        send: suspend (DeviceBackendRoute, List<String>) -> Unit,
        confirm: (List<JSONObject>) -> Unit,
        cleanup: suspend (JSONObject) -> Unit,
        cleanupFailed: (JSONObject, Throwable) -> Unit,
        complete: suspend () -> Unit,
        failed: (List<JSONObject>, Exception) -> Unit
    ) {
        requests.runExclusive(token) {
            ShopDataScope.requireUnchanged(token)
            // pending is read before the first cleanup, so it may still hold records that pass
            // handles; pendingBatch later re-reads the store to drop them.
            val pending = read()
            cleanupConfirmed(token, read, cleanup, cleanupFailed)
            uploadDeviceUnbindBatches(
                records = pending,
                route = {
                    ShopDataScope.requireUnchanged(token)
                    route()
                },
                send = send,
                confirm = { batch ->
                    ShopDataScope.withUnchanged(token) { confirm(batch) }
                    val requestIds = batch.map { it.getString("requestId") }.toSet()
                    cleanupConfirmed(
                        token = token,
                        read = {
                            read()
                                .filter { it.getString("requestId") in requestIds }
                        },
                        cleanup = cleanup,
                        cleanupFailed = cleanupFailed
                    )
                },
                failed = failed,
                pendingBatch = { unreported ->
                    ShopDataScope.requireUnchanged(token)
                    val currentUnreported = read()
                        .filter { !it.getBooleanValue("reported") }
                        .map { it.getString("requestId") }
                        .toSet()
                    unreported.filter { it.getString("requestId") in currentUnreported }
                }
            )
            ShopDataScope.requireUnchanged(token)
            // complete runs under the cleanups gate, so it cannot overlap a cleanupConfirmed pass
            // for the same token.
            cleanups.runExclusive(token) {
                ShopDataScope.requireUnchanged(token)
                complete()
            }
        }
    }

    suspend fun cleanupConfirmed(
        token: ShopDataScopeToken,
        read: () -> List<JSONObject>,
        cleanup: suspend (JSONObject) -> Unit,
        cleanupFailed: (JSONObject, Throwable) -> Unit
    ) {
        cleanups.runExclusive(token) {
            ShopDataScope.requireUnchanged(token)
            val confirmed = read()
                .filter { it.getBooleanValue("reported") && !it.getBooleanValue("isLocal") }
            confirmed.forEach { sale ->
                try {
                    ShopDataScope.requireUnchanged(token)
                    cleanup(sale)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Throwable) {
                    cleanupFailed(sale, error)
                }
            }
        }
    }
}
