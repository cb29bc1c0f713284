/*
 * Accepts a self-service order that was paid at the front desk. The order is validated, its first
 * batch is set to PASS with audit fields, and automatic settlement is switched off. commit runs
 * requireAcceptable and acceptedFirstBatch inside one ConfirmedLocalMutation.runPrepared block,
 * which builds the row changes and runtime change records. The detail id that the block yields is
 * then passed to OrderSyncBridge for approval publication.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreTimeManager

/** 前台支付订单接收：在同一批内将首批改成 PASS。 */
object ReceptionOrderAcceptance {
    fun requireAcceptable(order: OrderInfoEntity, shopId: Long) {
        // A null order id is read as 0, so it fails this require the same way a foreign shop does.
        require(order.deptId == shopId && shopId > 0L && (order.id ?: 0L) > 0L)
        check(
            order.orderSource == "SELF" &&
                order.orderStatus in setOf("INIT", "PAY")
        ) {
            "前台支付订单来源或状态无效 orderId=${order.id} source=${order.orderSource} status=${order.orderStatus}"
        }
    }

    fun acceptedFirstBatch(
        details: List<OrderInfoDetailEntity>,
        orderId: Long,
        shopId: Long,
        time: String
    ): OrderInfoDetailEntity {
        // Every detail must already belong to this order and shop.
        require(orderId > 0L && shopId > 0L && time.isNotBlank())
        require(details.all { it.orderId == orderId && it.deptId == shopId })
        // The batch with lotNum 1 must be unique: none or two such rows both throw.
        val firstBatch = requireNotNull(details.singleOrNull { it.lotNum == 1 }) {
            "前台支付缺少唯一首批次 orderId=$orderId"
        }
        check(
            (firstBatch.id ?: 0L) > 0L &&
                firstBatch.source == "SELF" &&
                firstBatch.action == "CREATE"
        )
        check(firstBatch.approveStatus in setOf("INIT", "PASS")) {
            "前台支付不能接收已拒绝或取消的批次 detailId=${firstBatch.id} status=${firstBatch.approveStatus}"
        }
        // An already-passed batch is returned as the same instance, so the equality test in commit
        // sees no change.
        if (firstBatch.approveStatus == "PASS") return firstBatch
        // The creator becomes the auditor. A null createBy yields an empty auditName while
        // updateBy stays null.
        return firstBatch.copy(
            approveStatus = "PASS",
            auditName = firstBatch.createBy.orEmpty(),
            auditTime = time,
            updateBy = firstBatch.createBy,
            updateTime = time
        )
    }

    fun commit(
        database: CoreRoomDatabase,
        orderId: Long,
        expectedToken: ShopDataScopeToken
    ) {
        val detailId = ConfirmedLocalMutation.runPrepared(database, expectedToken) { token, rows ->
            require(token == expectedToken)
            val order = requireNotNull(database.orderInfoDao().getByIdForShop(orderId, token.shopId))
            requireAcceptable(order, token.shopId)
            val context = PreparedOrderUpdate.load(database, order, token)
            // A missing flow config aborts the mutation, and the next flow always has autoSettle
            // false.
            val flowConfig = requireNotNull(database.orderFlowConfigDao().getById(orderId, token.shopId))
            val nextFlow = flowConfig.copy(autoSettle = false)
            val now = CoreTimeManager.currentStorageDateTime()
            val nextFirstBatch = acceptedFirstBatch(
                context.before.details,
                orderId,
                token.shopId,
                now
            )
            val detailId = requireNotNull(nextFirstBatch.id)
            // 首批已为 PASS 且自动直转已关闭时，不再生成订单或详情 diff。
            if (order.receptionPay == true &&
                flowConfig.autoSettle == false &&
                nextFirstBatch == context.before.details.single { it.id == detailId }
            ) {
                // Returns the builder's rows with an empty runtime-change array. Approval
                // publication after the block still runs for this detailId.
                return@runPrepared PreparedLocalMutation(rows.build(), JSONArray(), detailId)
            }
            // The revision is bumped and the order is marked unreported so the change is picked up
            // for sync.
            context.next = context.before.copy(
                order = order.copy(
                    revision = nextOrderRevision(order.revision),
                    updateBy = nextFirstBatch.createBy,
                    updateTime = now,
                    reported = false
                ),
                details = context.before.details.map {
                    // Only the first batch is replaced, and the other details keep their order.
                    if (it.id == detailId) nextFirstBatch else it
                },
                orderFlowConfig = nextFlow
            )
            // The audit request snapshot for this detail and shop is marked deleted.
            rows.markDeleted(
                "order_audit_request_snapshot",
                mapOf("detail_id" to detailId, "shop_id" to token.shopId)
            )
            val runtimeChanges = PreparedOrderUpdate.prepare(
                database,
                rows,
                token,
                listOf(context)
            )
            // When prepare emits no runtime change of kind ORDER, the flow row is written here so
            // autoSettle false is still stored. Entries that are not JSONObject are ignored by
            // this test.
            if (runtimeChanges.filterIsInstance<JSONObject>().none {
                    it.getString("kind") == "ORDER"
                }
            ) {
                PreparedOrderRows.put(
                    rows,
                    nextFlow,
                    flowConfig
                )
            }
            // Each accepted order adds two runtime change records, each carrying shopId and
            // orderId.
            listOf(
                "RECEPTION_MANUAL_FLOW",
                "RECEPTION_PAY"
            ).forEach { kind ->
                runtimeChanges += JSONObject().apply {
                    put("kind", kind)
                    put("shopId", token.shopId)
                    put("orderId", orderId)
                }
            }
            PreparedLocalMutation(rows.build(), runtimeChanges, detailId)
        }
        // 提交后发布首批的审批确认。
        OrderSyncBridge.requestCommittedApprovalPublication(
            database = database,
            token = expectedToken,
            detailId = detailId,
            orderId = orderId
        )
    }
}
