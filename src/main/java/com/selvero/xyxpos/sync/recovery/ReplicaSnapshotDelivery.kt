/*
 * Tracks, per peer, which shop-scoped snapshot a replica has restored and which pending outbox
 * events that snapshot already covers, so online delivery can skip those events. A session opened
 * by begin must still be registered when publishReady runs. Publishing consumes that session and
 * installs a ReadySnapshot, and confirmed also schedules cleanup with the returned authority key.
 * capture reads the outbox to build the covered list before publication. resetAuthority, clear,
 * disconnected and abortSession discard state, and these calls are serialized on the object
 * monitor.
 */
package com.selvero.xyxpos.sync.recovery

import android.content.Context
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.task.SyncTaskReceiveUnavailableException
import java.util.concurrent.ConcurrentHashMap

/**
 * 按 peer/session 管理副机快照投递授权。
 */
internal object ReplicaSnapshotDelivery {
    /** 可由本会话快照覆盖的业务事件类型。 */
    val coveredTypes: Set<com.selvero.xyxpos.core.data.order.BusinessMessageType> = setOf(
        com.selvero.xyxpos.core.data.order.BusinessMessageType.PICKUP_FACT,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.DINING_QUEUE_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.TABLE_STATUS_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_REMARK_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.INVENTORY_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.GOODS_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.HANDOVER_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.MEMBER_RECHARGE_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_REQUEST,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_RESULT,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.HELD_ORDER_DELETED,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.BUSINESS_DATA_RESET,
        com.selvero.xyxpos.core.data.order.BusinessMessageType.KDS_ORDER_EVENT,
    )
    /**
     * Maps a peer to the snapshot authorized for delivery; an entry appears only after
     * publishReady succeeds for that peer's current session.
     */
    private val ready = ConcurrentHashMap<String, ReadySnapshot>()
    /**
     * Maps a peer to the session id registered by begin that has not yet been published or
     * aborted.
     */
    private val sessions = ConcurrentHashMap<String, String>()
    /**
     * A change of this key wipes all state; publishReady returns it so callers know which
     * authority a snapshot was published under.
     */
    @Volatile private var authorityKey: String? = null

    @Synchronized
    fun resetAuthority(key: String): Boolean {
        // The same key returns false and leaves state untouched; a new key clears all snapshots
        // and sessions first, so nothing from the old authority survives.
        if (authorityKey == key) return false
        clear()
        authorityKey = key
        return true
    }

    internal fun isCurrentAuthority(key: String?): Boolean = authorityKey == key

    @Synchronized
    fun begin(peer: String, session: String) {
        // Starting a session drops any earlier ready snapshot for the peer, so deliveries are
        // refused until the new session publishes.
        disconnected(peer)
        sessions[peer] = session
    }

    /** 快照恢复后发布本会话的投递授权。 */
    fun replicaRestored(
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        validateOrigin: () -> Unit,
    ): String? = publishReady(peer, token, captured, session, validateOrigin)

    fun isReady(peer: String, token: ShopDataScopeToken): Boolean =
        ready[peer]?.token == token

    fun isReadyForSession(peer: String, token: ShopDataScopeToken, session: String?): Boolean {
        // A null session never matches, even when a snapshot is ready.
        val snapshot = session?.let { ready[peer] } ?: return false
        return snapshot.token == token && snapshot.session == session
    }

    /** 仅已授权且未被快照覆盖的事件参与在线投递。 */
    fun canDeliver(peer: String, token: ShopDataScopeToken, eventId: String?): Boolean {
        // With no published snapshot nothing is delivered; a null eventId passes on a token match
        // alone.
        val snapshot = ready[peer] ?: return false
        return snapshot.token == token &&
            (eventId == null || !snapshot.covered.contains(eventId))
    }

    /** 尚无授权快照时仅副机放行；否则按快照授权和覆盖范围判断。 */
    fun canDeliverOrderSnapshot(
        peer: String,
        deviceType: SyncDeviceType,
        token: ShopDataScopeToken,
        eventId: String?,
    ): Boolean {
        // Without a snapshot only SUB_DEVICE peers pass; for example, any other device type with
        // no ready entry gets false.
        val snapshot = ready[peer] ?: return deviceType == SyncDeviceType.SUB_DEVICE
        return snapshot.token == token &&
            (eventId == null || !snapshot.covered.contains(eventId))
    }

    /** KDS 首次初始化导入未确认前拒绝接收。 */
    fun requireKitchenOrderBootstrapComplete(context: Context, token: ShopDataScopeToken) {
        // Throws rather than returning, so the receive path aborts while the shop's initial import
        // is still pending.
        if (InitialDataImportStore.pending(context, token.shopId)) {
            throw SyncTaskReceiveUnavailableException(
                "KDS_INITIAL_IMPORT_PENDING",
                "KDS 首次初始化尚未确认 token=$token",
            )
        }
    }

    @Synchronized
    fun disconnected(peer: String) {
        // Only the ready entry is removed; the registered session stays, so a later publish for
        // that session can still succeed.
        ready.remove(peer)
    }

    @Synchronized
    fun abortSession(peer: String, session: String) {
        // The two-argument remove deletes only when the stored session equals the given one, so
        // aborting a stale session leaves a newer session and its snapshot in place.
        if (sessions.remove(peer, session)) ready.remove(peer)
    }

    @Synchronized
    fun clear() {
        ready.clear()
        sessions.clear()
        // Once the key is null, the next resetAuthority with any non-null key clears again and
        // returns true.
        authorityKey = null
    }

    /** 判断待投递事件是否属于可由快照覆盖的范围。 */
    fun isCovered(event: SyncOutboxEntity): Boolean = when (event.eventType) {
        "ORDER_SYNC_TASK_OUTBOX" -> JSON.parseObject(event.payloadJson)
            .getString("taskType") == "order_sync"
        // KDS 状态事件仅在本机为订单供应主机时视为覆盖。
        "KDS_STATE_CHANGED" -> OrderSyncBridge.isHostProvider?.invoke() == true
        else -> coveredTypes.any { it.name == event.eventType }
    }

    /** 记录当前店铺未完成且属于覆盖范围的待投递事件。 */
    fun capture(token: ShopDataScopeToken): List<SnapshotCoveredEvent> {
        // Fails fast if the shop scope has changed since the token was issued.
        ShopDataScope.requireUnchanged(token)
        val database = CoreDatabaseManager.database
        // Only ids are read, in created_at then event_id order; each row is reloaded through the
        // DAO below.
        val pendingIds = database.openHelper.readableDatabase.query(
            "SELECT event_id FROM sync_outbox_event " +
                "WHERE shop_id=? AND state<>'COMPLETED' ORDER BY created_at,event_id",
            arrayOf(token.shopId),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        // The scope is rechecked for each event, so a shop switch mid-scan aborts capture; events
        // that have vanished or belong to another shop are dropped.
        return pendingIds.mapNotNull { eventId ->
            ShopDataScope.requireUnchanged(token)
            database.syncLedgerDao().getOutbox(eventId)
                ?.takeIf { it.shopId == token.shopId }
                ?.let { event ->
                    try {
                        // Exceptions from isCovered, such as an unparsable ORDER_SYNC_TASK_OUTBOX
                        // payload, fall through to the catch.
                        event.takeIf(::isCovered)?.let { SnapshotCoveredEvent.capture(it) }
                    } catch (e: Exception) {
                        // 解析失败时事件保持未覆盖。
                        CoreLogger.e(
                            "ReplicaSnapshot",
                            "快照投递范围解析失败，保留原事件 event=$event",
                            e,
                        )
                        // Returning null leaves the event out of the covered list, so it stays
                        // deliverable online.
                        null
                    }
                }
        }
    }

    /**
     * Publishes first, then hands the returned authority key to cleanup; if publishing throws, no
     * cleanup is scheduled.
     */
    fun confirmed(
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        validateOrigin: () -> Unit,
    ) {
        val database = CoreDatabaseManager.database
        val authority = publishReady(peer, token, captured, session, validateOrigin)
        SnapshotDeliveryCleanup.schedule(
            database, peer, token, captured, session, authority, validateOrigin,
        ) { listOf(peer) }
    }

    private fun publishReady(
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        validateOrigin: () -> Unit,
    ): String? {
        // Runs both outside and inside the lock, so the origin is checked before the set is built
        // and again right before installing.
        validateOrigin()
        ShopDataScope.requirePublishedBinding(token)
        // Every captured event must belong to the token's shop; otherwise this throws
        // IllegalArgumentException.
        require(captured.all { it.shopId == token.shopId })
        // Only event ids are kept, because canDeliver needs only membership lookups.
        val snapshot = ReadySnapshot(token, captured.mapTo(HashSet(), SnapshotCoveredEvent::eventId), session)
        return ShopDataScope.withUnchanged(token) {
            synchronized(this) {
                validateOrigin()
                // The session must still be the one begin registered; an abort, a newer begin or
                // clear in between makes this throw IllegalStateException.
                check(sessions[peer] == session) {
                    "全库会话已失效 peer=$peer session=$session token=$token"
                }
                // Consuming the session makes a second publish for the same session fail the check
                // above.
                sessions.remove(peer, session)
                ready[peer] = snapshot
                // Read under the same monitor that resetAuthority uses, so it is the authority in
                // force when the snapshot was installed.
                authorityKey
            }
        }
    }

    /**
     * Holds the token, the covered event ids and the session that produced it.
     */
    private data class ReadySnapshot(
        val token: ShopDataScopeToken,
        val covered: Set<String>,
        val session: String,
    )
}
