/*
 * Sends a shop's pending H5 order settlement notifications, stored as key-value rows, to a remote
 * repository while this device is the host and the backend can be used. initialize starts a
 * watcher over shop binding, connectivity and host state, and that watcher calls sendPending every
 * 15 seconds; wakeUp asks for an extra run. Every run holds one mutex, so scans never overlap, and
 * a shared round budget decides which records and which scans may be tried. A delivered row is
 * deleted only if its stored value has not changed since it was read.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object H5OrderSettlementNotificationQueue {
    private const val BATCH_SIZE = 20
    private const val SCAN_BUDGET_KEY = "scan"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later wakeUp runs still
     * start; uncaught errors go to the named failure handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            CoreCoroutineFailures.handler("H5OrderSettlementNotificationQueue")
    )
    private val initialized = AtomicBoolean(false)
    private val drainMutex = Mutex()
    /**
     * The periodic loop and wakeUp runs share this budget; it is reset only under drainMutex, when
     * the watched state turns eligible.
     */
    private val roundBudget = H5NotificationRoundBudget()

    fun initialize() {
        // compareAndSet lets only the first caller start the watcher; later calls return without
        // launching a second loop.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        scope.launch {
            CoreFirstFrameGate.awaitStartupDestinationFrame()
            // A null host state counts as not host, because only isHost == true can make the
            // second value of the triple true.
            combine(
                ShopDataScope.bindingGenerationState,
                CoreConnectivityMonitor.state,
                OrderSyncBridge.localHostState
            ) { generation, network, isHost ->
                Triple(generation, isHost == true && CoreOnlineCapability.canUseBackend(network), isHost)
            }
                .distinctUntilChanged()
                .collectLatestIsolated { (_, canUseBackend, isHost) ->
                    if (isHost != true || !canUseBackend) {
                        // While the device is not host or is offline, nothing is sent until a
                        // later emission changes that.
                        return@collectLatestIsolated
                    }
                    // 条件变化后重置本轮发送预算，再定期发送。
                    drainMutex.withLock {
                        roundBudget.reset()
                    }
                    // The loop does not check eligibility itself; sendPending repeats the host,
                    // network and shop checks on each pass.
                    while (true) {
                        sendPending()
                        delay(15_000)
                    }
                }
        }
    }

    /**
     * Launches one send on request; it waits on drainMutex if a scan is already running.
     */
    fun wakeUp() {
        if (OrderSyncBridge.isHostProvider?.invoke() != true) {
            return
        }
        scope.launch {
            sendPending()
        }
    }

    /**
     * Each guard returns without error, so a call does nothing when the device is not host, is
     * offline, has no bound shop, or when the scan budget refuses another attempt.
     */
    internal suspend fun sendPending() {
        drainMutex.withLock {
            if (OrderSyncBridge.isHostProvider?.invoke() != true) {
                return
            }
            if (!CoreOnlineCapability.canUseBackend()) {
                return
            }
            // Reads and deletes below run inside withUnchanged with this token, which ties them to
            // the shop binding captured here.
            val scopeToken = ShopDataScope.captureTokenOrNull()
                ?: return
            if (!roundBudget.canAttempt(SCAN_BUDGET_KEY)) {
                return
            }
            try {
                val dao = CoreDatabaseManager.database.coreKeyValueDao()
                var afterKey = ""
                while (true) {
                    // 按 key 前缀分页读取当前店铺的待发通知。
                    val batch = ShopDataScope.withUnchanged(scopeToken) {
                        // Keyset paging starts each page after the previous page's last key, so
                        // rows deleted during delivery do not shift later pages.
                        dao.getByKeyPrefixPage(
                            keyPrefix = H5OrderSettlementNotification.prefix(scopeToken.shopId),
                            afterKey = afterKey,
                            limit = BATCH_SIZE
                        )
                    }
                    // With exactly 40 pending rows, pages of 20 and 20 are followed by this empty
                    // page, which ends the scan as a success.
                    if (batch.isEmpty()) {
                        roundBudget.succeeded(SCAN_BUDGET_KEY)
                        break
                    }
                    // Only records the budget still allows are delivered, but the whole page still
                    // moves the cursor forward.
                    deliverH5SettlementNotifications(
                            records = batch.filter { roundBudget.canAttempt(it.key) },
                            shopId = scopeToken.shopId,
                            publish = { notification ->
                                // 网络调用前再次确认仍是主机。
                                if (OrderSyncBridge.isHostProvider?.invoke() != true) {
                                    // This stops the network call if the host role was lost after
                                    // the scan began.
                                    throw IllegalStateException("MASTER_CHANGED")
                                }
                                H5OrderNotificationRemoteRepository.submit(notification, scopeToken)
                            },
                            acknowledge = { entity ->
                                ShopDataScope.withUnchanged(scopeToken) {
                                    // Deleting by key and expected value leaves a row in place if
                                    // it was rewritten after it was read, so a newer notification
                                    // stays queued.
                                    dao.deleteByKeyAndValue(
                                        key = entity.key,
                                        expectedValue = entity.value
                                    )
                                    roundBudget.succeeded(entity.key)
                                }
                            },
                            failed = { entity, error ->
                                roundBudget.failed(entity.key, error)
                                CoreLogger.e(
                                    tag = "H5SettlementNotification",
                                    message = "send failed shopId=${scopeToken.shopId} key=${entity.key} raw=${entity.value}",
                                    throwable = error
                                )
                            }
                        )
                    // With 45 rows the pages are 20, 20 and 5; the short third page ends the loop
                    // below without reading an empty page.
                    afterKey = batch.last().key
                    if (batch.size != BATCH_SIZE) {
                        roundBudget.succeeded(SCAN_BUDGET_KEY)
                        break
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is neither logged nor recorded as a scan
                // failure.
                throw error
            } catch (error: Exception) {
                // Any read or delivery error that gets this far is recorded against the scan key,
                // so the next canAttempt check for the scan sees it.
                roundBudget.failed(SCAN_BUDGET_KEY, error)
                CoreLogger.e(
                    tag = "H5SettlementNotification",
                    message = "scan failed shopId=${scopeToken.shopId}",
                    throwable = error
                )
            }
        }
    }
}
