/*
 * Receives kitchen display notices, records each one once per shop, local serial and event, then
 * forwards, speaks and queues it as a dialog. accept runs on the IO dispatcher under one mutex. It
 * captures the KDS device-purpose snapshot and checks for an existing consumed record. In one
 * shop-scoped transaction, optionally inside a master-data version check, it writes that record
 * and claims per-process operation keys. Only after that does it append the business message,
 * speak the notice and publish a pending dialog while the snapshot is still current. The pending
 * StateFlow is shared with refreshDialogs, dismiss and leaveDevicePurpose.
 */
package com.selvero.xyxpos.kds

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsNoticePolicy
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object KdsNoticeCenter {
    /**
     * Serializes every accept call, so the consumed-record lookup and its write cannot interleave
     * for the same event.
     */
    private val mutex = Mutex()
    private val pending = MutableStateFlow<List<KdsPendingNotice>>(emptyList())
    val dialogs: StateFlow<List<KdsPendingNotice>> = pending.asStateFlow()

    /**
     * Drops every pending dialog, whatever token it belongs to.
     */
    fun leaveDevicePurpose() {
        pending.value = emptyList()
    }

    /**
     * Narrows this token's dialogs to what KdsPendingNoticePolicy selects and returns that
     * selection even when the write-back is skipped.
     */
    internal fun refreshDialogs(
        token: ShopDataScopeToken,
        settings: KdsStationSettings,
        nowMillis: Long,
        validate: () -> Unit,
    ): List<KdsPendingNotice> {
        val current = pending.value
        val visible = KdsPendingNoticePolicy.select(current, token, settings, nowMillis)
        val selectedById = visible.associateBy { it.notice.eventId }
        // Other tokens' entries stay untouched and the order comes from current. For example,
        // [A(t), B(t), C(other)] with selection [B] gives [B, C].
        val next = current.mapNotNull { pending -> if (pending.token != token) pending else selectedById[pending.notice.eventId] }
        ShopDataScope.withUnchanged(token) {
            validate()
            // compareAndSet only writes if no accept or dismiss changed the list since it was
            // read; otherwise the update is silently dropped.
            pending.compareAndSet(current, next)
        }
        return visible
    }

    suspend fun acceptBusinessMessage(
        context: Context,
        database: CoreRoomDatabase,
        type: BusinessMessageType,
        messageId: String,
        shopId: Long,
        orderId: Long?,
        body: String,
        masterDataVersion: Long,
        token: ShopDataScopeToken,
    ) {
        // The message's shop must match the scope token, or the call fails before anything is
        // decoded.
        require(shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        when (type) {
            // Only KDS order events are handled; every other message type is ignored without
            // error.
            BusinessMessageType.KDS_ORDER_EVENT -> {
                val notice = KdsNotice.decode(body)
                // The decoded body must carry the same event id as the transport message, and a
                // non-null order id equal to the notice's, or decoding counts as failed.
                require(notice.eventId == messageId && orderId != null && notice.orderId == orderId && notice.shopId == shopId)
                accept(context, database, notice, token, masterDataVersion)
            }
            else -> Unit
        }
    }

    suspend fun accept(
        context: Context,
        database: CoreRoomDatabase,
        notice: KdsNotice,
        token: ShopDataScopeToken,
        incomingVersion: Long? = null,
    ) {
        withContext(Dispatchers.IO) {
            // When no KDS purpose snapshot is available, the notice returns early and no consumed
            // record is written, so a later delivery can still be accepted.
            val snapshot = CoreDevicePurposeLifecycle.capture(BackendDeviceType.KDS) ?: return@withContext
            // Checked before and after the transaction, so cancellation or a shop scope change
            // stops the work before any side effect.
            val ensureActive: () -> Unit = { coroutineContext.ensureActive(); ShopDataScope.requireUnchanged(token) }
            require(notice.shopId == token.shopId)
            val settings = KdsStationSettingsStore.read(context)
            val selected = KdsNoticePolicy.select(notice, settings)
            val sn = OrderSyncBridge.currentLocalSn()
            // The local serial is part of both key formats, so a blank serial is rejected.
            require(sn.isNotBlank())
            mutex.withLock {
                ensureActive()
                val dao = database.coreKeyValueDao()
                // For shop 7, serial S1 and event e9, the key is kds_notice_consumed:7:S1:e9.
                val consumedKey = "kds_notice_consumed:${token.shopId}:$sn:${notice.eventId}"
                // 同事件只能出现一次用户动作；超时重试必须使用同一身份，不能修改动作或工单内容。
                val existing = dao.getByKey(consumedKey)
                if (existing != null) {
                    // A timeout retry may differ in item order or item details, but it must name
                    // the same shop, order, action and set of detail ids as the stored notice.
                    if (notice.isTimeout) {
                        val previous = KdsNotice.decode(existing.value)
                        require(
                            previous.shopId == notice.shopId &&
                                previous.orderId == notice.orderId &&
                                previous.action == notice.action &&
                                previous.items.map { it.detailId }.toSet() == notice.items.map { it.detailId }.toSet()
                        )
                    } else {
                        require(existing.value == notice.encode()) { "同一厨房提醒身份携带不同事实" }
                    }
                    // A duplicate, whether valid or not, ends here without forwarding, speech or a
                    // dialog.
                    return@withContext
                }
                // 消费记录写入后，选中的提醒再按操作身份领取可转发的工单。
                var forwarded = selected
                // forwarded is reassigned inside the transaction, so it reflects the operation
                // claim only after consume has committed.
                val consume: () -> Unit = {
                    ShopScopedDatabaseTransaction.run(database, token, ensureActive) {
                        dao.insertOrReplace(CoreKeyValueEntity(consumedKey, notice.encode()))
                        if (selected != null) {
                            forwarded = claimOperationNotice(database, selected, sn)
                        }
                    }
                }
                if (incomingVersion == null) {
                    consume()
                } else {
                    // With a version, the consumed record is written only under
                    // MasterDataVersionStore's handling of that incoming version.
                    MasterDataVersionStore.withIncomingVersion(database, token, incomingVersion, ensureActive) { consume() }
                }
                ensureActive()
                val claimed = forwarded
                if (claimed != null) {
                    KdsReminderStore.appendBusinessMessage(
                        context,
                        notice.eventId,
                        BusinessMessageType.KDS_ORDER_EVENT,
                        notice.shopId,
                        notice.orderId,
                        claimed.encode(),
                        settings.workResponsibilities,
                    )
                }
                // The dialog is built from selected, while speech and forwarding use the claimed
                // copy, which may have fewer items or be null.
                if (selected != null && snapshot.isCurrent) {
                    if (settings.voicePromptEnabled && claimed != null) {
                        AruzeSpeechManager.speakKdsNotice(claimed, token, snapshot)
                    }
                    if (selected.requiresDialog && snapshot.isCurrent) {
                        ShopDataScope.withUnchanged(token) {
                            CoreDevicePurposeLifecycle.publishIfCurrent(snapshot) {
                                // Entries for other tokens are removed before the new notice is
                                // appended, so the list holds only the current shop scope.
                                pending.update { current -> (current.filter { it.token == token } + KdsPendingNotice(token, selected)) }
                            }
                        }
                    }
                }
                CoreLogger.i("KdsNotice", "厨房提醒已消费 selected=${selected?.encode()} original=${notice.encode()}")
            }
        }
    }

    private fun claimOperationNotice(database: CoreRoomDatabase, notice: KdsNotice, sn: String): KdsNotice? {
        // A notice without an operation id is forwarded whole, with no per-operation
        // deduplication.
        val operation = notice.operationId ?: return notice
        // 操作事实必须和精确事件消费记录处于同一本地事务。
        check(database.inTransaction())
        val dao = database.coreKeyValueDao()
        // Each process group is claimed separately. If items span P1 and P2 and P1's key already
        // exists, only the P2 items are forwarded.
        val allowedItems = notice.items.groupBy { it.process }.flatMap { (process, items) ->
            val operationKey = "kds_notice_operation_consumed:${notice.shopId}:$sn:${notice.orderId}:$operation:${notice.action}:${notice.fromProcess}:$process"
            if (dao.getByKey(operationKey) != null) {
                emptyList()
            } else {
                dao.insertOrReplace(CoreKeyValueEntity(operationKey, notice.eventId))
                items
            }
        }
        // Returns null when every process was already claimed by an earlier event of the same
        // operation.
        return notice.copy(items = allowedItems).takeIf { allowedItems.isNotEmpty() }
    }

    suspend fun acceptState(context: Context, fact: KdsStateSnapshot, token: ShopDataScopeToken) {
        // A snapshot without a notice is ignored, and accept runs without a version check.
        val notice = fact.notice ?: return
        accept(context, CoreDatabaseManager.database, notice, token)
    }

    fun dismiss(eventId: String) {
        // Removes the event from every token's entries.
        pending.update { current -> current.filterNot { it.notice.eventId == eventId } }
    }
}
