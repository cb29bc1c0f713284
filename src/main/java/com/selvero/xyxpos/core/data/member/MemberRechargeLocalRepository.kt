/*
 * Keeps local member recharge records in step with the shop's other devices. On a device with
 * local order authority, it publishes successful recharges as business messages and retries them
 * on a fixed delay ladder. It also merges recharge payloads arriving from remote into the local
 * table inside a shop-scoped transaction. Background jobs run on a private supervisor scope on the
 * IO dispatcher. Two concurrent key sets keep the same database, shop token and payment from being
 * scheduled twice while a job for it is still running. The resume and apply entry points only move
 * the calls of same-named package functions onto the IO dispatcher.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.member.applyConfirmedRecharge as applyConfirmedRechargeIo
import com.selvero.xyxpos.core.data.member.resumeConfirmedRecharges as resumeConfirmedRechargesIo
import com.selvero.xyxpos.core.data.member.resumePendingPublications as resumePendingPublicationsIo
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会员充值记录的本地承接：充值发布、到账补保存与远端充值记录合并。
 */
object MemberRechargeLocalRepository {
    /**
     * Looks up each record in turn on the IO dispatcher. The linked map keeps input order keyed by
     * record id, and a later record with the same id overwrites the earlier name. Example: three
     * records where only the second matches a shift give a one-entry map.
     */
    suspend fun resolveTransactionOperatorNames(
        records: List<MemberBalanceRecordEntity>
    ): Map<Long, String> {
        // An empty page returns at once without switching dispatcher.
        if (records.isEmpty()) return emptyMap()
        return withContext(Dispatchers.IO) {
            // 批量解析整页余额明细的操作人，解析不到的记录不放入结果。
            val names = linkedMapOf<Long, String>()
            records.forEach { record ->
                resolveTransactionOperatorName(record.payNo, record.createBy, record.createTime)
                    ?.let { name -> names[record.id] = name }
            }
            names
        }
    }

    internal suspend fun publishSuccessfulRecharge(
        database: CoreRoomDatabase,
        paymentId: Long,
        shopToken: ShopDataScopeToken
    ) {
        // The authority check runs first, so a device that has lost local authority fails with
        // MASTER_CHANGED, which the retry loop in schedulePublication logs and retries.
        check(OrderSyncBridge.resolveOrderMutationAuthority(shopToken) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_CHANGED"
        }
        // With no stored publication there is nothing left to send, so the call ends as a success.
        val publication = MemberRechargePublicationStore.current(database, shopToken, paymentId) ?: return
        // The handover change counter is advanced before dispatch, so it has moved even when the
        // dispatch below later fails.
        HandoverDataChangeStore.advanceCommittedChange(shopToken.shopId, HandoverDataChangeSource.MEMBER_RECHARGE)
        // The business key is derived from the payment id; payment 42 gives member_recharge_42.
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.MEMBER_RECHARGE_CHANGED,
            body = publication.value,
            businessKey = "member_recharge_$paymentId",
            expectedShopId = shopToken.shopId,
            expectedShopToken = shopToken,
            database = database
        )
        // 发布记录仍在说明同步责任没有入账，交给重试处理。
        check(MemberRechargePublicationStore.current(database, shopToken, paymentId) == null) {
            "会员充值同步责任未入账 payload=${publication.value} result=$result"
        }
    }

    internal fun schedulePublication(database: CoreRoomDatabase, paymentId: Long, shopToken: ShopDataScopeToken) {
        val key = RechargeProjectionKey(database, shopToken, paymentId)
        // add returns false when the key is already present, so a request for a payment whose job
        // is still pending is dropped rather than queued.
        if (!activeProjectionKeys.add(key)) return
        val publicationJob = projectionScope.launch {
            // Up to five attempts: immediately, then after 1, 5, 15 and 60 seconds, about 81
            // seconds in all. After the last failure the job just ends, leaving the publication
            // stored.
            for (delayMillis in RECHARGE_PROJECTION_RETRY_DELAYS_MILLIS) {
                if (delayMillis > 0L) delay(delayMillis)
                try {
                    publishSuccessfulRecharge(database, paymentId, shopToken)
                    return@launch
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the job stops instead of being logged as a
                    // failed attempt and retried.
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e(TAG, "会员充值发布失败 token=$shopToken paymentId=$paymentId", e)
                }
            }
        }
        // The completion handler runs on success, exhausted retries or cancellation, freeing the
        // key so the payment can be scheduled again.
        publicationJob.invokeOnCompletion { activeProjectionKeys.remove(key) }
    }

    internal fun scheduleConfirmedRecharge(database: CoreRoomDatabase, paymentId: Long, token: ShopDataScopeToken) {
        val key = RechargeProjectionKey(database, token, paymentId)
        if (!activeConfirmedKeys.add(key)) return
        // If launch itself throws, the key is removed again so the payment is not locked out of
        // later scheduling, and the failure is logged through diagnosticOrNull.
        val job = try {
            projectionScope.launch {
                applyConfirmedRecharge(paymentId, token, database)
            }
        } catch (e: Exception) {
            activeConfirmedKeys.remove(key)
            diagnosticOrNull("recharge_confirmed_schedule") {
                CoreLogger.e(TAG, "充值已到账，补保存调度失败 token=$token paymentId=$paymentId", e)
            }
            return
        }
        // Removing the key on completion lets a later call schedule the same payment again.
        job.invokeOnCompletion { activeConfirmedKeys.remove(key) }
    }

    suspend fun resumeConfirmedRecharges(
        token: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
        database: CoreRoomDatabase? = if (token != null) CoreDatabaseManager.getDatabase() else null
    ) {
        withContext(Dispatchers.IO) {
            // Without a captured shop scope there is nothing to resume; only the device with local
            // authority resumes confirmed recharges.
            resumeConfirmedRechargesIo(token, database)
        }
    }

    suspend fun resumePendingPublications(
        token: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
        database: CoreRoomDatabase? = if (token != null) CoreDatabaseManager.getDatabase() else null
    ) {
        withContext(Dispatchers.IO) {
            // Pending publications are walked page by page and each one is scheduled again.
            resumePendingPublicationsIo(token, database)
        }
    }

    suspend fun applyConfirmedRecharge(paymentId: Long, token: ShopDataScopeToken, database: CoreRoomDatabase) {
        withContext(Dispatchers.IO) {
            // The master confirms the payment and returns its record, which is applied locally.
            applyConfirmedRechargeIo(token, database, paymentId)
        }
    }

    internal fun scheduleCommittedRecharge(database: CoreRoomDatabase, paymentId: Long, token: ShopDataScopeToken) {
        // Devices without local authority skip publication silently here, whereas
        // publishSuccessfulRecharge throws in that case.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        schedulePublication(database, paymentId, token)
    }

    suspend fun applyRemoteRechargePayload(
        database: CoreRoomDatabase,
        body: String,
        expectedShopToken: ShopDataScopeToken
    ): Boolean {
        // 调用方的协程上下文用于在事务内校验来源是否仍然有效。
        val context = coroutineContext
        return withContext(Dispatchers.IO) {
            // A body that fails to decode or convert yields false instead of an exception.
            val incoming = runCatching { MemberRechargeSyncPayload.decode(body).toEntity() }.getOrNull() ?: return@withContext false
            // The caller's ensureActive is passed as the origin check, so cancelling the caller
            // aborts the transaction. Only the flag saying whether a row was written is returned.
            upsertRechargeRecord(database, incoming, expectedShopToken) { context.ensureActive() }.first
        }
    }

    suspend fun resolveTransactionOperatorName(
        payNo: String?,
        createBy: String?,
        createTime: String?
    ): String? = withContext(Dispatchers.IO) {
        resolveShiftOperatorName(createBy, createTime)
    }

    internal suspend fun resolveShiftOperatorName(
        createBy: String?,
        createTime: String?
    ): String? {
        // 把 UTC 充值时间映射到当时在岗的班次，取同一设备序列号班次的员工名。
        val rechargeMillis = createTime?.trim()?.takeIf(String::isNotBlank)
            ?.let(CoreTimeManager::parseUtcDateTimeMillis)
            ?: return null
        // Begin and end are the same instant, so only shifts covering that moment qualify, and the
        // first one whose source serial number equals createBy is taken.
        val createdSession = PosShiftSession.loadIntersectingShifts(
            beginAtMillis = rechargeMillis,
            endAtMillis = rechargeMillis
        ).firstOrNull { session -> session.sourceSn == createBy }
        // A missing or blank staff name gives null, so the record is left out of
        // resolveTransactionOperatorNames.
        return createdSession?.staffName?.trim()?.takeIf(String::isNotBlank)
    }

    internal fun upsertRechargeRecord(
        database: CoreRoomDatabase,
        incoming: MemberRechargeRecordEntity,
        expectedShopToken: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ): Pair<Boolean, MemberRechargeRecordEntity> {
        // A record from another shop fails with IllegalArgumentException before any transaction
        // starts.
        require(incoming.deptId == expectedShopToken.shopId) { "会员充值记录不属于当前门店" }
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, validateOrigin) {
            val existing = database.memberRechargeRecordDao().getById(incoming.id, expectedShopToken.shopId)
            // When the merge yields null, the stored row stays unchanged and is returned with
            // false. requireNotNull throws if there was no stored row.
            val merged = mergeMemberRechargeRecord(existing, incoming)
            if (merged != null) {
                database.memberRechargeRecordDao().insert(merged)
                true to merged
            } else {
                false to requireNotNull(existing)
            }
        }
    }

    /**
     * Data-class equality over all three fields means the same payment id under another database
     * or shop token is tracked as a separate key.
     */
    private data class RechargeProjectionKey(
        val database: CoreRoomDatabase,
        val shopScope: ShopDataScopeToken,
        val paymentId: Long
    )

    private const val TAG = "MemberRechargeLocalRepository"

    /**
     * SupervisorJob keeps one failed job from cancelling its siblings, and the failure handler
     * receives exceptions that escape a job.
     */
    private val projectionScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)
    )
    /**
     * Sets backed by ConcurrentHashMap allow add and remove from any thread, including completion
     * handlers.
     */
    private val activeProjectionKeys = Collections.newSetFromMap(ConcurrentHashMap<RechargeProjectionKey, Boolean>())
    /**
     * This set is separate from the publication set, so a confirmed-recharge job and a publication
     * job for the same payment do not block each other.
     */
    private val activeConfirmedKeys = Collections.newSetFromMap(ConcurrentHashMap<RechargeProjectionKey, Boolean>())

    // 充值发布失败后的重试延迟阶梯。
    internal val RECHARGE_PROJECTION_RETRY_DELAYS_MILLIS = longArrayOf(0L, 1_000L, 5_000L, 15_000L, 60_000L)
}
