/*
 * Applies a remark edit to the whole order, one goods line or one package line, inside one
 * confirmed local mutation. It first checks local authority. Inside the prepared block it reloads
 * the order, rejects a stale base revision and stages the next snapshot from the loaded one. Only
 * a real text change advances the revision and fills outbox rows; otherwise the snapshot is reset
 * and the outbox array stays empty. A receipt carrying the resulting revision is prepared in both
 * cases, and the inventory write authority is checked again before the rows are returned.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager

internal object OrderRemarkCommand {
    fun commit(
        db: CoreRoomDatabase,
        request: OrderMutationRequest,
        context: OrderMutationCommitContext,
        token: ShopDataScopeToken
    ) {
        // Fails before any database work unless the token resolves to local authority.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
        val input = requireNotNull(request.remarkInput)
        require(input.targetId > 0L)
        // The block gets the current token and a row builder; the PreparedLocalMutation it returns
        // carries the built rows and the outbox entries.
        ConfirmedLocalMutation.runPrepared(
            db,
            token,
            true
        ) { currentToken, rows ->
            require(currentToken == token)
            val order = requireNotNull(db.orderInfoDao().getByIdForShop(request.orderId, token.shopId))
            // Optimistic check: a request built against revision 5 fails once another edit has
            // moved the order to 6.
            require(order.revision == request.baseOrderRevision) { "备注修改基线已变化" }
            val loaded = PreparedOrderUpdate.load(db, order, token)
            val now = CoreTimeManager.currentStorageDateTime()
            val operator = context.processOperatorName
            var changed = false
            when (input.targetType) {
                OrderRemarkTargetType.ORDER -> {
                    require(input.targetId == request.orderId)
                    val desk: DeskRecordEntity? = loaded.before.deskRecord
                    // An order linked to a desk must have its desk record loaded
                    check(
                        (order.deskRecordId == null && order.deskId == null) ||
                            desk != null
                    ) { "整单备注缺少关联开桌记录 orderId=${request.orderId}" }
                    // Null remarks compare as empty, so null against "" is no change. The desk's
                    // open-desk remark counts too: order remark "A", desk remark "B" and new text
                    // "A" still mark a change.
                    changed = order.remark.orEmpty() != input.text ||
                        (desk != null && desk.openDeskRemarkText.orEmpty() != input.text)
                    val updatedDesk = desk?.copy(
                        openDeskRemarkText = input.text,
                        updateBy = operator,
                        updateTime = now
                    )
                    // Only the remark is set here; the revision and audit fields are stamped
                    // later, and only if something changed.
                    loaded.next = loaded.next.copy(
                        order = order.copy(remark = input.text),
                        deskRecord = updatedDesk
                    )
                }

                OrderRemarkTargetType.GOODS_ITEM -> {
                    // Line remarks are refused once the freeze policy reports the order frozen;
                    // the whole-order remark has no such check.
                    check(!OrderItemSnapshotFreezePolicy.isFrozen(order)) {
                        "订单已关闭，不能修改菜品备注"
                    }
                    // The target must belong to this order and shop
                    require(
                        loaded.before.items.any {
                            it.id == input.targetId &&
                                it.orderId == request.orderId &&
                                it.deptId == token.shopId
                        }
                    )
                    // single throws if the id appears more than once among the loaded items.
                    val item = loaded.before.items.single { it.id == input.targetId }
                    changed = item.remark.orEmpty() != input.text
                    loaded.next = loaded.next.copy(
                        items = loaded.before.items.map {
                            if (it.id == input.targetId) {
                                it.copy(remark = input.text, updateBy = operator, updateTime = now)
                            } else {
                                it
                            }
                        }
                    )
                }

                // Same rules as goods lines, applied to package lines.
                OrderRemarkTargetType.PACKAGE_ITEM -> {
                    check(!OrderItemSnapshotFreezePolicy.isFrozen(order)) {
                        "订单已关闭，不能修改套餐备注"
                    }
                    // The target must belong to this order and shop
                    require(
                        loaded.before.packageItems.any {
                            it.id == input.targetId &&
                                it.orderId == request.orderId &&
                                it.deptId == token.shopId
                        }
                    )
                    val item = loaded.before.packageItems.single { it.id == input.targetId }
                    changed = item.remark.orEmpty() != input.text
                    loaded.next = loaded.next.copy(
                        packageItems = loaded.before.packageItems.map {
                            if (it.id == input.targetId) {
                                it.copy(remark = input.text, updateBy = operator, updateTime = now)
                            } else {
                                it
                            }
                        }
                    )
                }
            }
            // The new revision is derived from the stored revision, not from any value in the
            // staged snapshot.
            val outboxRows = if (changed) {
                loaded.next = loaded.next.copy(
                    order = loaded.next.order.copy(
                        revision = nextOrderRevision(order.revision),
                        updateBy = operator,
                        updateTime = now
                    )
                )
                PreparedOrderUpdate.prepare(
                    db,
                    rows,
                    token,
                    listOf(loaded)
                )
            } else {
                // An unchanged edit drops the staged copy, so the receipt reports the stored
                // revision; a null stored revision then fails the requireNotNull below.
                loaded.next = loaded.before
                JSONArray()
            }
            PreparedOrderUpdate.prepareReceipt(
                db,
                rows,
                token,
                context,
                OrderMutationCommitResult(
                    commandId = context.commandId,
                    orderId = request.orderId,
                    orderRevision = requireNotNull(loaded.next.order.revision)
                )
            )
            // Runs after the receipt is prepared, so a write authority that is no longer current
            // rejects the commit.
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
            PreparedLocalMutation(
                rows.build(),
                outboxRows,
                Unit,
                false
            )
        }
    }
}
