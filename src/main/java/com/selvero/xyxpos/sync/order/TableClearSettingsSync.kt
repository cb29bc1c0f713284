/*
 * Keeps the shop-wide order-flow settings (auto table clear on/off, clear delay, member balance in
 * handover) aligned between the host device and the other devices. On the host, save writes
 * through ShopOrderFlowSettingsStore and then queues resumePublication, which sends a
 * TABLE_CLEAR_SETTINGS_CHANGED notice and then deletes the stored publication key. Other devices
 * call synchronize, which registers a Pending entry under a random requestId, sends
 * TABLE_CLEAR_SETTINGS_REQUEST to the leader and waits for receive to complete it with the
 * leader's snapshot, which applySnapshot stores. The pending map is shared by synchronize, receive
 * and reset, and the steps re-check the ShopSettingsOrigin through requireCurrent or requireHost.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object TableClearSettingsSync {
    /**
     * SupervisorJob keeps one failed publication from cancelling the others on this scope, and the
     * handler takes failures that nothing else catches.
     */
    private val publicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("TableClearSettings")
    )
    /**
     * Runs the action passed by save inside publicationScope; the first callback logs an error and
     * the second logs a warning when a round ends.
     */
    private val publicationRecovery = CoalescingRecoveryTask(
        publicationScope,
        { error -> CoreLogger.e("TableClearSettings", "配置已保存，可靠通知责任保留", error) },
        {
            CoreLogger.w("TableClearSettings", "配置通知本轮结束，待下次真实恢复")
        }
    )

    // Outstanding settings queries keyed by requestId, completed when the leader replies.
    private val pending = ConcurrentHashMap<String, Pending>()

    /**
     * The origin bundles the database, token, leader, fence and device request that every later
     * check and write in this object relies on.
     */
    internal suspend fun capture(token: ShopDataScopeToken): ShopSettingsOrigin =
        ShopSettingsOrigin.capture(
            database = CoreDatabaseManager.getDatabase(),
            request = OrderSyncTaskService.captureDeviceControlRequest(token)
        )

    /**
     * Captures the origin at call time and discards the returned snapshot.
     */
    suspend fun save(
        context: Context,
        token: ShopDataScopeToken,
        update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings
    ) {
        val origin = capture(token)
        save(context, origin, update)
    }

    /**
     * requireHost runs before any write, and the store also calls it back during the write.
     * Publication is queued only after the store call returns, so a failed write queues nothing.
     */
    internal suspend fun save(
        context: Context,
        origin: ShopSettingsOrigin,
        update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings
    ): ShopTableClearSettingsSnapshot = withContext(Dispatchers.IO) {
        requireHost(origin)
        // Stays null if the store never invokes the update lambda, and then no reconcile is
        // started.
        var previous: ShopOrderFlowSettings? = null
        val snapshot = ShopOrderFlowSettingsStore.capture(
            origin.database,
            origin.token,
            origin.leader,
            origin.fence.leaseId,
            { requireHost(origin) }
        ) { settings ->
            previous = settings
            update(settings)
        }
        // The database, token, runtime instance id and fence of the publication origin form the
        // key passed with the request.
        val publicationOrigin = origin.forPublication()
        publicationRecovery.request(
            Triple(
                publicationOrigin.database,
                publicationOrigin.token,
                publicationOrigin.request.runtimeInstanceId to publicationOrigin.fence
            ),
            publicationOrigin::requireCurrent,
            action = { resumePublication(publicationOrigin) }
        )
        val oldValue = previous
        // A delay change from 10 to 15 minutes starts a reconcile with pending tasks reset, while
        // a change to includeMemberBalanceInHandover alone does not.
        if (oldValue != null && tableClearPolicyChanged(oldValue, snapshot.settings)) {
            AutoTableClearCoordinator.reconcileCurrentSettingsAsync(
                context,
                origin.token,
                resetPendingTasks = true
            )
        }
        snapshot
    }

    /**
     * A host device saves the flag locally. Any other device asks the host through
     * MemberHandoverSettingsExchange, sending with this object's send.
     */
    internal suspend fun saveMemberPolicy(
        context: Context,
        token: ShopDataScopeToken,
        included: Boolean
    ) {
        val origin = capture(token)
        withContext(Dispatchers.IO) {
            origin.requireCurrent()
            val role = origin.request.readPublishedRole()
            if (role?.localProfile?.isHost == true) {
                save(context, origin) { it.copy(includeMemberBalanceInHandover = included) }
                return@withContext
            }
            applyMemberPolicyResult(context, origin, included) { type, body, target, messageKey ->
                send(origin, type, body, target, messageKey)
            }
        }
    }

    /**
     * The exchange receives a callback that applies the returned snapshot under this same origin.
     * The send function is passed in by the caller.
     */
    internal suspend fun applyMemberPolicyResult(
        context: Context,
        origin: ShopSettingsOrigin,
        included: Boolean,
        send: suspend (BusinessMessageType, String, String, String) -> Unit
    ) {
        MemberHandoverSettingsExchange.request(
            included,
            origin,
            { snapshot -> applySnapshot(context, snapshot, origin) },
            send
        )
    }

    /**
     * Fails when no local profile is published, when it is not the host, or when its sn differs
     * from the origin's leader.
     */
    private fun requireHost(origin: ShopSettingsOrigin) {
        origin.requireCurrent()
        val profile = checkNotNull(origin.request.readPublishedRole()?.localProfile)
        check(profile.isHost == true && profile.sn == origin.leader) {
            "只有主机可修改整店营业流程设置"
        }
    }

    /**
     * Sends to one target. The business key joins the type name and key, for example
     * TABLE_CLEAR_SETTINGS_REQUEST_ followed by the requestId.
     */
    internal suspend fun send(
        origin: ShopSettingsOrigin,
        type: BusinessMessageType,
        body: String,
        target: String,
        key: String
    ) {
        origin.requireCurrent()
        val result = OrderSyncTaskService.dispatchBusinessMessage(
            type = type,
            body = body,
            targetSns = setOf(target),
            businessKey = "${type.name}_$key",
            shopId = origin.token.shopId,
            expectedShopToken = origin.token,
            sourceRequest = origin.request.withExecutionValidation(origin::requireCurrent),
            database = origin.database,
            validateExecution = origin::requireCurrent
        )
        // For a settings reply, a non-blank messageId counts as success. For any other type, the
        // target must appear in successSns.
        if (type == BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED) {
            check(result.messageId.isNotBlank()) {
                "配置回复尚未可靠入账 target=$target body=$body"
            }
        } else {
            check(target in result.successSns) {
                "门店配置消息未送达 target=$target type=$type body=$body"
            }
        }
    }

    /**
     * Both the message and its JSON body must carry the origin's shopId. A request is answered by
     * the host with its current snapshot, sent to the requester. Any other message must come from
     * the leader: with a requestId it completes a waiting synchronize, and without one it starts a
     * new synchronize.
     */
    internal suspend fun receive(
        context: Context,
        message: BusinessMessage,
        origin: ShopSettingsOrigin
    ) = withContext(Dispatchers.IO) {
        origin.requireCurrent()
        val token = origin.token
        require(message.shopId == token.shopId)
        val body = JSON.parseObject(message.body)
        require(body.getLongValue("shopId") == token.shopId)
        if (message.type == BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST) {
            requireHost(origin)
            val requestId = requireNotNull(body.getString("requestId"))
            val snapshot = ShopOrderFlowSettingsStore.capture(
                origin.database,
                token,
                origin.leader,
                origin.fence.leaseId,
                { requireHost(origin) }
            )
            send(
                origin,
                type = BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
                body = JSONObject().fluentPut("shopId", token.shopId)
                    .fluentPut("requestId", requestId)
                    .fluentPut("snapshot", JSON.toJSON(snapshot))
                    .toJSONString(),
                target = message.sourceSn,
                key = requestId
            )
        } else {
            require(message.sourceSn == origin.leader)
            val requestId = body.getString("requestId")
            if (requestId != null) {
                // An unknown or already removed requestId, for example after a timeout or reset,
                // is dropped. Returning here also skips setting
                // backendReportSatisfiedOnCurrentDevice.
                val request = pending[requestId] ?: return@withContext
                request.origin.requireReceived(message)
                val snapshotJson = requireNotNull(body.getJSONObject("snapshot"))
                val snapshot = decode(snapshotJson.toJSONString())
                // A reply from another source, another shop or a term other than the fence's
                // leaseId throws. The pending entry then stays until its own timeout.
                require(
                    snapshot.sourceSn == origin.leader &&
                        snapshot.shopId == token.shopId &&
                        snapshot.term == origin.fence.leaseId
                )
                // Kept so that the error log in synchronize can show what the leader sent.
                request.responseBody = message.body
                request.result.complete(snapshot)
            } else {
                synchronize(context, origin)
            }
        }
        // Reached only when every check above passed and the message was handled.
        message.backendReportSatisfiedOnCurrentDevice = true
    }

    /**
     * The default send routes through this object's send with this origin, and callers may pass
     * their own.
     */
    internal suspend fun synchronize(
        context: Context,
        origin: ShopSettingsOrigin,
        send: (suspend (BusinessMessageType, String, String, String) -> Unit) =
            { type, body, target, key -> this.send(origin, type, body, target, key) }
    ) {
        origin.requireCurrent()
        val requestId = UUID.randomUUID().toString()
        val request = Pending(origin, CompletableDeferred())
        // Registered before sending, so a reply that arrives before await is reached still finds
        // its entry.
        pending[requestId] = request
        try {
            // The 15 000 ms limit covers both the send and the wait. A timeout throws an
            // Exception, which is logged and rethrown below.
            val remote = withTimeout(15_000) {
                send(
                    BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST,
                    JSONObject().fluentPut("shopId", origin.token.shopId)
                        .fluentPut("requestId", requestId)
                        .toJSONString(),
                    origin.leader,
                    requestId
                )
                request.result.await()
            }
            // Checked again after the wait, because the origin may have turned stale while waiting
            // for the reply.
            origin.requireCurrent()
            applySnapshot(context, remote, origin)
        } catch (error: Exception) {
            CoreLogger.e(
                "TableClearSettings",
                "配置查询未完成 requestId=$requestId token=${origin.token} fence=${origin.fence} response=${request.responseBody}",
                error
            )
            throw error
        } finally {
            // The two-argument remove deletes only this call's entry, and does nothing after reset
            // has cleared the map.
            pending.remove(requestId, request)
        }
    }

    internal fun applySnapshot(
        context: Context,
        incoming: ShopTableClearSettingsSnapshot,
        origin: ShopSettingsOrigin
    ) {
        origin.requireCurrent()
        // The stored value is read before applyRemote so the result can be compared against it.
        val previous = ShopOrderFlowSettingsStore.read(origin.database, origin.token)
        val applied = ShopOrderFlowSettingsStore.applyRemote(
            origin.database,
            incoming,
            origin.token,
            origin.fence.leaseId,
            origin::requireCurrent
        )
        if (tableClearPolicyChanged(previous, applied)) {
            AutoTableClearCoordinator.reconcileCurrentSettingsAsync(
                context,
                origin.token,
                resetPendingTasks = true
            )
        }
    }

    /**
     * Every field is required, and a missing one throws IllegalArgumentException through
     * requireNotNull.
     */
    internal fun decode(body: String): ShopTableClearSettingsSnapshot {
        val json = JSON.parseObject(body)
        val settings = requireNotNull(json.getJSONObject("settings"))
        return ShopTableClearSettingsSnapshot(
            shopId = requireNotNull(json.getLong("shopId")),
            sourceSn = requireNotNull(json.getString("sourceSn")),
            settings = ShopOrderFlowSettings(
                autoTableClearEnabled = requireNotNull(settings.getBoolean("autoTableClearEnabled")),
                autoTableClearDelayMinutes = requireNotNull(
                    settings.getInteger("autoTableClearDelayMinutes")
                ),
                includeMemberBalanceInHandover = requireNotNull(
                    settings.getBoolean("includeMemberBalanceInHandover")
                )
            ),
            term = requireNotNull(json.getString("term")),
            sequence = requireNotNull(json.getLong("sequence"))
        )
    }

    /**
     * Only the enable flag and the delay count here; includeMemberBalanceInHandover is ignored.
     */
    internal fun tableClearPolicyChanged(
        previous: ShopOrderFlowSettings,
        next: ShopOrderFlowSettings
    ): Boolean =
        previous.autoTableClearEnabled != next.autoTableClearEnabled ||
            previous.autoTableClearDelayMinutes != next.autoTableClearDelayMinutes

    /**
     * Builds a fresh origin and does nothing unless the local profile is the host.
     */
    internal suspend fun resumePublication(token: ShopDataScopeToken) {
        val origin = capture(token)
        if (origin.request.readPublishedRole()?.localProfile?.isHost == true) {
            resumePublication(origin)
        }
    }

    private suspend fun resumePublication(origin: ShopSettingsOrigin) {
        withContext(Dispatchers.IO) {
            val context = coroutineContext
            // Run before each execution step of the dispatch and the delete, this fails once the
            // coroutine is cancelled or host status is lost.
            val verifyContinue: () -> Unit = {
                context.ensureActive()
                requireHost(origin)
            }
            requireHost(origin)
            val dao = origin.database.coreKeyValueDao()
            // With no stored publication key there is nothing to announce.
            val pending = dao.getByKey(
                ShopOrderFlowSettingsStore.publicationKey(origin.token.shopId)
            ) ?: return@withContext
            // The body carries no requestId, so receivers take the synchronize branch in receive
            // and pull the full snapshot. Each attempt gets a unique business key.
            OrderSyncTaskService.dispatchBusinessMessage(
                type = BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
                body = JSONObject().fluentPut("shopId", origin.token.shopId).toJSONString(),
                businessKey = "table_clear_${UUID.randomUUID()}",
                shopId = origin.token.shopId,
                expectedShopToken = origin.token,
                sourceRequest = origin.request.withExecutionValidation(verifyContinue),
                database = origin.database,
                validateExecution = verifyContinue
            ).also { result ->
                check(result.messageId.isNotBlank()) {
                    "门店配置可靠通知尚未入账 token=${origin.token} pending=$pending"
                }
            }
            ShopScopedDatabaseTransaction.run(
                database = origin.database,
                token = origin.token,
                validateOrigin = verifyContinue
            ) {
                // The key is removed only after a messageId has been recorded, and the delete
                // matches both the key and the value read above.
                dao.deleteByKeyAndValue(pending.key, pending.value)
            }
        }
    }

    /**
     * Awaiting synchronize calls fail with this CancellationException, which their catch logs and
     * rethrows.
     */
    internal fun reset() {
        pending.values.forEach {
            it.result.completeExceptionally(CancellationException("门店配置原通信实例已释放"))
        }
        pending.clear()
    }

    /**
     * responseBody is volatile because receive writes it and synchronize's error path reads it,
     * possibly on other threads.
     */
    private data class Pending(
        val origin: ShopSettingsOrigin,
        val result: CompletableDeferred<ShopTableClearSettingsSnapshot>,
        @Volatile var responseBody: String? = null
    )
}
