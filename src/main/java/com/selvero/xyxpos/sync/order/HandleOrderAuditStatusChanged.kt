/*
 * Applies a terminal order-approval status that the master POS sends to the local order detail
 * table. The sender is checked first: shop, membership, whether the source is the current master,
 * and that this device is not the host. Then the snapshot is decoded, its shop and ids must match
 * the message envelope, and its status must be terminal. The write runs inside
 * MasterDataVersionStore.withIncomingVersion and a Room transaction, and the source is checked
 * again at each stage. After the write, the approval queue entry is removed and listeners are
 * notified, or a view refresh is deferred.
 */
package com.selvero.xyxpos.sync.order

import androidx.room.withTransaction
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderApprovalSnapshotCodec
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

import org.json.JSONObject

/**
 * 校验来源后，按主数据版本应用主 POS 下发的订单审核终态。
 */
internal suspend fun OrderSyncTaskService.handleOrderAuditStatusChanged(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val manager = requireNotNull(message.receivedSyncManager)
    // The source is validated before the body is parsed, so a message from a non-master device
    // fails without its JSON being read.
    validateSource(manager, token, message)
    val body = JSONObject(message.body)
    val snapshotJson = body.getString("detailSnapshot")
    val detail = OrderApprovalSnapshotCodec.decode(snapshotJson)
    val detailId = requireNotNull(detail.id)
    val orderId = requireNotNull(detail.orderId)
    // All four conditions must hold or an IllegalArgumentException is thrown. A null
    // message.orderId skips only the last one.
    require(detail.deptId == token.shopId &&
        detailId == body.getLong("detailId") &&
        orderId == body.getLong("orderId") &&
        (message.orderId == null || orderId == message.orderId)
    )
    val approval = OrderApprovalStatus.fromValue(detail.approveStatus)
    // An unknown status (null) and any non-terminal status are both rejected.
    require(approval != null && approval.isTerminal)
    val database = checkNotNull(message.receivedDatabase)
    MasterDataVersionStore.withIncomingVersion(
        database = database,
        token = token,
        version = message.masterDataVersion,
        validateOrigin = { validateSource(manager, token, message) },
        block = {
            database.withTransaction {
                // This is checked again inside the transaction, so the row is written only if the
                // source still passes at write time.
                validateSource(manager, token, message)
                // The shop was checked above, so the row is written as the master sent it.
                val detailDao = database.orderInfoDetailDao()
                // The upsert looks up the row by detail id within the token's shop. It inserts
                // when no row exists and updates otherwise.
                if (detailDao.getByDetailId(detailId, token.shopId) == null) {
                    detailDao.insert(detail)
                } else {
                    detailDao.update(detail)
                }
            }
        },
    )
    // This runs only if withIncomingVersion returns without throwing.
    OrderApproveQueueManager.remove(detailId)
    // If no listener takes the import (false), a refresh of the committed view is deferred
    // instead.
    if (!OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)) {
        ConfirmedLocalMutation.deferCommittedViewRefresh(database, token, orderId)
    }
}

/** 复核成员资格、消息是否来自当前主 POS，以及本机是否为主 POS。 */
internal fun validateSource(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    message: BusinessMessage,
) {
    OrderSyncTaskService.requireMembershipRuntime(manager, token)
    require(
        message.shopId == token.shopId &&
            OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn)
    ) { "审核终态必须来自当前主 POS" }
    check(OrderSyncTaskService.currentLocalIsHost() != true) { "主 POS 不接受分机审核副本" }
}
