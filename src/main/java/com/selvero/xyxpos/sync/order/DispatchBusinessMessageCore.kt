/*
 * Sends one business message for a shop, first checking that the execution, the shop scope and the
 * source request are all still current. A master-data sync request leaves the normal path and runs
 * a full authoritative refresh instead. Every other type gets a message built with a stable or
 * random ID. Twelve listed types take the reliable path: they are persisted to the database and
 * outbox, sent from a background coroutine, and reported to the caller as successful at once. All
 * remaining types are dispatched directly with peer refresh, and a patch-snapshot fallback is
 * scheduled from the SNs that the dispatch actually reported.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.member.MemberRechargePublicationStore
import com.selvero.xyxpos.core.data.member.MemberRechargeSyncPayload
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.message.referencesBusinessDatabaseGeneration
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * 根据业务入口构造并派发消息。
 */
internal suspend fun dispatchBusinessMessageCore(
    validateExecution: (() -> Unit)?,
    dispatchShopToken: ShopDataScopeToken?,
    sourceRequest: DeviceControlRequestContext?,
    type: com.selvero.xyxpos.core.data.order.BusinessMessageType,
    expectedShopId: Long,
    expectedShopToken: ShopDataScopeToken?,
    database: CoreRoomDatabase?,
    body: String,
    businessKey: String?,
    orderId: Long?,
    tableId: Long?,
    targetSns: Set<String>,
    publicationRequest: DeviceControlRequestContext?
): BusinessMessageDispatchResult {
    // 派发前校验执行条件、店铺作用域和来源请求仍然有效。
    validateExecution?.invoke()
    if (dispatchShopToken != null) {
        ShopDataScope.requireUnchanged(dispatchShopToken)
    }
    sourceRequest?.requireCurrent()

    if (type == com.selvero.xyxpos.core.data.order.BusinessMessageType.MASTER_DATA_SYNC_REQUEST) {
        // 拉取全量主数据：没有来源请求上下文时返回空结果；
        // 校验店铺后转入全量刷新流程，不再走正常消息派发。
        val request = sourceRequest ?: return OrderSyncTaskService.emptyBusinessMessageDispatchResult()
        // A source request scoped to another shop throws IllegalArgumentException. When an
        // expected token is given, the whole token must also match, not just the shop ID.
        require(request.token.shopId == expectedShopId)
        if (expectedShopToken != null) {
            require(request.token == expectedShopToken)
        }
        return OrderSyncTaskService.refreshAuthoritativeDatabaseFromMasterNow(
            showToastOnFailure = false,
            preferredRequest = request
        )
    }

    // 优先使用稳定消息 ID，没有时生成随机 ID
    val stableMessageId = OrderSyncTaskService.resolveStableBusinessMessageId(
        db = database,
        shopToken = dispatchShopToken,
        type = type,
        shopId = expectedShopId,
        body = body,
        stableKey = businessKey
    ) ?: UUID.randomUUID().toString()
    // The master data version is attached only for types that reference the business database
    // generation. It also needs both a database and a dispatch token; if either is null, the
    // version is null.
    val baseMessage = OrderSyncTaskService.businessMessageManager.buildMessage(
        type = type,
        messageId = stableMessageId,
        body = body,
        orderId = orderId,
        tableId = tableId,
        businessKey = businessKey,
        targetSns = targetSns,
        expectedShopId = expectedShopId,
        masterDataVersion = if (referencesBusinessDatabaseGeneration(type)) {
            database?.takeIf { dispatchShopToken != null }
                ?.let { MasterDataVersionStore.requestVersion(it, requireNotNull(dispatchShopToken)) }
        } else {
            null
        }
    )
    // These twelve types make up the reliable set. For any of them, a null dispatchShopToken
    // throws IllegalArgumentException on the next line, before anything is persisted.
    val requiresShopToken = type == com.selvero.xyxpos.core.data.order.BusinessMessageType.INVENTORY_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_PAYMENT_RESULT ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_REQUEST ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_RESULT ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.HELD_ORDER_DELETED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.TABLE_STATUS_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.MEMBER_RECHARGE_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.GOODS_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.HANDOVER_CHANGED ||
        type == com.selvero.xyxpos.core.data.order.BusinessMessageType.ROLE_PERMISSIONS_CHANGED
    // 只有需要可靠落库的消息类型才带店铺 Token，其余类型直接派发
    val persistenceToken = if (requiresShopToken) requireNotNull(dispatchShopToken) else null
    // 审核类消息如已存在冻结的审核消息则直接复用
    val message = if (type in setOf(
            com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_REQUEST,
            com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_RESULT
        ) && persistenceToken != null
    ) {
        // An audit request or result on the reliable path needs a database, otherwise this throws
        // IllegalStateException. If a frozen audit message is found, it replaces the freshly built
        // one, so its message ID is the one persisted and returned.
        val currentDatabase = checkNotNull(database)
        OrderSyncTaskService.reuseFrozenAuditMessageOrNull(currentDatabase, baseMessage, persistenceToken)
            ?: baseMessage
    } else {
        baseMessage
    }
    // The request is checked again after the database lookups above, so a request that became
    // stale during them stops here before anything is written.
    sourceRequest?.requireCurrent()

    if (persistenceToken != null) {
        // 可靠消息：先在数据库中持久化并写入 Outbox，
        // 再把实际投递放到后台协程，调用方不等待发送结果。
        validateExecution?.invoke()
        // The dedicated recharge path is taken only when the business key matches the decoded body
        // ID. For a body whose ID is 42, the key must be "member_recharge_42". Any other recharge
        // message falls through to the generic persist branch. The body is decoded only when the
        // type matches, because the && short-circuits.
        if (type == com.selvero.xyxpos.core.data.order.BusinessMessageType.MEMBER_RECHARGE_CHANGED &&
            businessKey == "member_recharge_${MemberRechargeSyncPayload.decode(body).id}"
        ) {
            val currentDatabase = checkNotNull(database)
            // Inside the store's block, the message is persisted and the outbox row is read back.
            // A missing row, or a row belonging to another shop, throws from the block.
            val published = MemberRechargePublicationStore.persistIfPending(
                database = currentDatabase,
                body = body,
                token = persistenceToken
            ) { transactionalDatabase ->
                OrderSyncTaskService.businessMessageManager.persistReliableMessage(
                    transactionalDatabase,
                    message,
                    persistenceToken
                )
                val outbox = transactionalDatabase.syncLedgerDao().getOutbox(message.messageId)
                check(outbox != null && outbox.shopId == persistenceToken.shopId) {
                    "充值消息没有实际 Outbox 记录 messageId=${message.messageId} body=$body"
                }
            }
            // When the store reports false, the function returns a result with a blank message ID
            // and no SNs, and no background send is launched.
            if (!published) {
                return BusinessMessageDispatchResult(
                    messageId = "",
                    targetSns = emptyList(),
                    successSns = emptyList(),
                    failedSns = emptyList()
                )
            }
        } else if (type == com.selvero.xyxpos.core.data.order.BusinessMessageType.GOODS_CHANGED) {
            val currentDatabase = checkNotNull(database)
            // Goods status changes follow the same pattern as recharges: the message is persisted
            // inside the store's block, and an outbox row for this shop must exist afterwards.
            val published = GoodsStatusCommands.persistIfPending(
                db = currentDatabase,
                body = body,
                token = persistenceToken
            ) { transactionalDatabase ->
                OrderSyncTaskService.businessMessageManager.persistReliableMessage(
                    transactionalDatabase,
                    message,
                    persistenceToken
                )
                val outbox = transactionalDatabase.syncLedgerDao().getOutbox(message.messageId)
                check(outbox != null && outbox.shopId == persistenceToken.shopId) {
                    "上下架消息没有实际 Outbox 记录 messageId=${message.messageId} body=$body"
                }
            }
            if (!published) {
                return BusinessMessageDispatchResult(
                    messageId = "",
                    targetSns = emptyList(),
                    successSns = emptyList(),
                    failedSns = emptyList()
                )
            }
        } else if (type == com.selvero.xyxpos.core.data.order.BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED) {
            // Table-clear settings changes require both a database and a source request. The
            // transaction re-checks the request and the execution through validateOrigin.
            val currentDatabase = requireNotNull(database)
            val currentRequest = requireNotNull(sourceRequest)
            ShopScopedDatabaseTransaction.run(
                database = currentDatabase,
                token = persistenceToken,
                validateOrigin = {
                    currentRequest.requireCurrent()
                    validateExecution?.invoke()
                }
            ) {
                OrderSyncTaskService.businessMessageManager.persistReliableMessage(
                    currentDatabase,
                    message,
                    persistenceToken
                )
            }
        } else {
            // Reliable types without a dedicated branch are persisted directly, and a null
            // database throws IllegalStateException.
            OrderSyncTaskService.businessMessageManager.persistReliableMessage(
                checkNotNull(database),
                message,
                persistenceToken
            )
        }
        // Inventory changes get an extra check after persistence, confirming that the outbox
        // record was written.
        if (type == com.selvero.xyxpos.core.data.order.BusinessMessageType.INVENTORY_CHANGED) {
            OrderSyncTaskService.requireInventoryOutboxPersisted(
                checkNotNull(database),
                message,
                persistenceToken
            )
        }
        // 在后台协程中尝试投递已落库的可靠消息
        OrderSyncTaskService.scope.launch {
            // The launched job is not awaited, so the caller never sees a send failure from it.
            // Errors are logged inside publishReliableBusinessMessage.
            publishReliableBusinessMessage(
                persistenceToken,
                publicationRequest,
                message,
                database
            )
        }
        // A throw here reaches the caller even though the message is already persisted and its
        // send has already been launched.
        validateExecution?.invoke()
        // Because delivery is still pending, every target is reported as successful. For targets
        // {A, B}, successSns is [A, B] and failedSns is empty.
        return BusinessMessageDispatchResult(
            messageId = message.messageId,
            targetSns = message.targetSns.toList(),
            successSns = message.targetSns.toList(),
            failedSns = emptyList()
        )
    }
    // On the direct path, a present source request must still be current. Without a request, the
    // sync manager is ensured before dispatching.
    if (sourceRequest != null) {
        sourceRequest.requireCurrent()
    } else {
        OrderSyncTaskService.ensureManager()
    }
    validateExecution?.invoke()
    val dispatchResult = OrderSyncTaskService.dispatchWithPeerRefresh(
        message = message,
        shopToken = dispatchShopToken,
        database = database,
        sourceRequest = sourceRequest
    )
    // The fallback receives the SNs from the dispatch result rather than the requested targetSns,
    // so only the devices that dispatch reported are covered.
    OrderSyncTaskService.scheduleReliablePatchSnapshotFallback(
        type = type,
        messageId = message.messageId,
        orderId = orderId,
        targetSns = dispatchResult.targetSns,
        shopToken = dispatchShopToken
    )
    return dispatchResult
}
