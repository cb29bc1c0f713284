package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object OrderUtil {

    /**
     * Resumes an approved order change: reloads the stored approval and its continuation,
     * checks that this device owns it, then applies the add-dish, create-order or
     * quick-order action and runs the post-commit steps. Failures are logged, not thrown.
     */
    internal suspend fun resumeOrderAfterApprovalSerialized(
        detailId: Long,
        orderId: Long?,
        continuationToken: ShopDataScopeToken
    ) {
        val database = CoreDatabaseManager.getDatabase()
        val loaded = withContext(Dispatchers.IO) {
            // The shop scope is checked before reading and again before each commit, because
            // calculations and suspension points happen in between. This first check and the
            // database reads sit outside the try, so their failures reach the caller instead of
            // being logged.
            ShopDataScope.requireUnchanged(continuationToken)
            val detail = database.orderInfoDetailDao()
                .getByDetailId(continuationToken.shopId, detailId)
                ?: return@withContext null
            val continuation = database.orderApprovalContinuationDao()
                .getByDetailId(continuationToken.shopId, detailId)
                ?: return@withContext null
            detail to continuation
        } ?: return
        val (detail, continuation) = loaded
        // Only approvals with status "PASS" are resumed. Any other status returns silently.
        if (detail.approveStatus != "PASS") return
        // Ownership depends on whether this device currently holds local mutation authority for
        // the shop. A device without it logs a warning and leaves the continuation untouched.
        if (!OrderApprovalContinuationPolicy.ownsContinuation(
                detail,
                continuation,
                OrderSyncBridge.resolveOrderMutationAuthority(continuationToken) ==
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY,
                continuationToken.shopId
            )
        ) {
            CoreLogger.w(
                "OrderUtil",
                "跳过非主机或不匹配的审核续跑 detailId=$detailId sourceSn=${detail.sourceSn}"
            )
            return
        }
        val contextJson = continuation.contextJson
        // From here on, every failure is logged and swallowed, including malformed JSON and failed
        // require checks. The only exception is cancellation.
        try {
            val context = JSONObject(contextJson)
            // Items and the order type come from the decoded snapshot. Scalar fields such as
            // deskId and remark are read from the raw JSON instead.
            val snapshot = OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(contextJson)
            val actionType = snapshot.actionType
            val continuationOrderId = continuation.orderId
            // The orderId passed in is optional. When it is present, it must equal the
            // continuation's own order id.
            if (orderId != null) {
                require(orderId == continuationOrderId) {
                    "审核续跑通知订单与凭据不一致 detailId=$detailId"
                }
            }
            val continuationState = OrderApprovalContinuationPolicy.requireMatchingContinuation(
                detail.approveStatus,
                continuation,
                actionType,
                contextJson,
                detail.orderId,
                continuationOrderId
            )
            // An already completed continuation is not applied again, so a repeated notification
            // does not commit twice.
            if (continuationState == "COMPLETED") return
            val source = ShopScanConfigSource.requireCanonicalValue(detail.source)
            ShopDataScope.requireUnchanged(continuationToken)
            OrderApprovalContinuationPolicy.requireSnapshotShop(snapshot, continuationToken.shopId)
            when (actionType) {
                "addDish" -> {
                    // optLong returns 0 when the key is missing, so a missing, zero or negative
                    // deskId becomes null and the dishes are added without a desk.
                    val deskId = context.optLong("deskId").takeIf { it > 0L }
                    val items = snapshot.items
                    val packageItems = snapshot.packageItems
                    val summary = calculateOrderChangeSettlementSummary(
                        getRepository(),
                        continuationOrderId,
                        deskId,
                        items,
                        packageItems,
                        null,
                        false
                    )
                    ShopDataScope.requireUnchanged(continuationToken)
                    // A null result counts as a failure. It throws into the outer catch before any
                    // post-commit step runs.
                    val commit = getRepository().appendItems(
                        deskId,
                        continuationOrderId,
                        items,
                        packageItems,
                        source,
                        summary,
                        false,
                        continuationToken,
                        detailId,
                        contextJson
                    ) ?: throw IllegalStateException("审核加菜未生成本地快照")
                    val order = commit.order
                    // The post-commit steps run only after a successful commit. Each one gets its
                    // own message so the log shows which step failed.
                    runOrderPostCommitStep("审核加菜已保存但桌台缓存刷新失败 orderId=${order.id}") {
                        refreshDeskCache(continuationToken)
                    }
                    runOrderPostCommitStep("审核加菜已保存但订单快照缓存刷新失败 orderId=${order.id}") {
                        refreshOrderSnapshotCache()
                    }
                    runOrderPostCommitStep("审核加菜已保存但库存后台任务入队失败 orderId=${order.id}") {
                        enqueueInventoryTask(database, continuationToken)
                    }
                    // This step is not wrapped like the others. If it throws, the outer catch logs
                    // it and the page notification below is skipped.
                    finishApprovalPostCommit(
                        detailId,
                        order.id,
                        "审核通过加菜",
                        contextJson,
                        continuationToken
                    )
                    runOrderPostCommitStep("审核加菜已保存但页面通知失败 orderId=${order.id}") {
                        notifyOrderPage(continuationToken, order)
                    }
                    // Logging is guarded so that a failed log call cannot reach the outer catch
                    // and report a failure after a successful commit.
                    runCatching {
                        CoreLogger.i("OrderUtil", "审核通过继续加菜 orderId=${order.id}")
                    }
                }
                "createOrder" -> {
                    // Unlike addDish, the desk is required here: getLong throws when the key is
                    // missing, and the id must be positive.
                    val deskId = context.getLong("deskId")
                    require(deskId > 0L) { "审核创建订单桌台编号无效 detailId=$detailId" }
                    val orderType = requireNotNull(snapshot.orderType)
                    val remark = context.optString("remark", "")
                    // A missing or non-positive staff id becomes null, and a blank staff name
                    // becomes null.
                    val serviceStaffId = context.optLong("serviceStaffId").takeIf { it > 0L }
                    val serviceStaffName = context.optString("serviceStaffName", "")
                        .takeIf { it.isNotBlank() }
                    val items = snapshot.items
                    val packageItems = snapshot.packageItems
                    val summary = calculateOrderChangeSettlementSummary(
                        getRepository(),
                        continuationOrderId,
                        deskId,
                        items,
                        packageItems,
                        orderType.apiValue,
                        true
                    )
                    ShopDataScope.requireUnchanged(continuationToken)
                    val order = getRepository().commitApprovedOrderCreation(
                        deskId,
                        items,
                        packageItems,
                        continuationOrderId,
                        source,
                        remark,
                        serviceStaffId,
                        serviceStaffName,
                        summary,
                        detailId,
                        contextJson,
                        continuationToken
                    ) ?: throw IllegalStateException("审核创建订单未生成本地快照")
                    runOrderPostCommitStep("审核创建订单已保存但桌台缓存刷新失败 orderId=${order.id}") {
                        refreshDeskCache(continuationToken)
                    }
                    runOrderPostCommitStep("审核创建订单已保存但订单快照刷新失败 orderId=${order.id}") {
                        refreshOrderSnapshotCache()
                    }
                    runOrderPostCommitStep("审核创建订单已保存但库存后台任务入队失败 orderId=${order.id}") {
                        enqueueInventoryTask(database, continuationToken)
                    }
                    finishApprovalPostCommit(
                        detailId,
                        order.id,
                        "审核通过创建订单",
                        contextJson,
                        continuationToken
                    )
                    runOrderPostCommitStep("审核创建订单已保存但页面通知失败 orderId=${order.id}") {
                        notifyOrderPage(continuationToken, order)
                    }
                    runCatching {
                        CoreLogger.i("OrderUtil", "审核通过继续下单 orderId=${order.id}")
                    }
                }
                "createQuickOrder" -> {
                    val orderType = requireNotNull(snapshot.orderType)
                    val vipMemberId = context.optLong("vipMemId").takeIf { it > 0L }
                    val serviceStaffId = context.optLong("serviceStaffId").takeIf { it > 0L }
                    val serviceStaffName = context.optString("serviceStaffName", "")
                        .takeIf { it.isNotBlank() }
                    val remark = context.optString("remark", "")
                    // getInt throws when the key is missing. A value of 0 or less is rejected on
                    // the next line.
                    val dinerCount = context.getInt("dinerCount")
                    require(dinerCount > 0) { "审核快速订单用餐人数无效 detailId=$detailId" }
                    val deskRecordId = context.optLong("deskRecordId").takeIf { it > 0L }
                    val items = snapshot.items
                    val packageItems = snapshot.packageItems
                    // Quick orders are priced directly from the snapshot, with package items
                    // converted to goods items, instead of through the order-change calculation.
                    val summary = OrderSettlementCalculator.calculate(
                        OrderSettlementCalculationInput(
                            goodsItems = items + packageItems.toSettlementGoodsItems(),
                            dinerCount = dinerCount,
                            config = loadSettlementConfig(),
                            orderType = orderType.apiValue
                        )
                    )
                    ShopDataScope.requireUnchanged(continuationToken)
                    val order = getRepository().commitApprovedQuickOrderCreation(
                        items,
                        packageItems,
                        continuationOrderId,
                        source,
                        orderType.apiValue,
                        vipMemberId,
                        serviceStaffId,
                        serviceStaffName,
                        remark,
                        dinerCount,
                        summary,
                        deskRecordId,
                        detailId,
                        contextJson,
                        continuationToken
                    ) ?: throw IllegalStateException("审核快速订单未生成本地快照")
                    // Quick orders refresh only the quick-order snapshot cache, not the desk
                    // cache.
                    runOrderPostCommitStep("审核快速订单已保存但订单快照刷新失败 orderId=${order.id}") {
                        refreshQuickOrderSnapshotCache(continuationToken)
                    }
                    runOrderPostCommitStep("审核快速订单已保存但库存后台任务入队失败 orderId=${order.id}") {
                        enqueueInventoryTask(database, continuationToken)
                    }
                    finishApprovalPostCommit(
                        detailId,
                        order.id,
                        "审核通过创建快速订单",
                        contextJson,
                        continuationToken
                    )
                    runOrderPostCommitStep("审核快速订单已保存但页面通知失败 orderId=${order.id}") {
                        notifyOrderPage(continuationToken, order)
                    }
                    runCatching {
                        CoreLogger.i("OrderUtil", "审核通过继续快速下单 orderId=${order.id}")
                    }
                }
                else -> CoreLogger.w(
                    "OrderUtil",
                    "审核通过后跳过未知订单动作 detailId=$detailId type=$actionType"
                )
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that the catch-all below does not swallow coroutine
            // cancellation.
            throw ce
        } catch (t: Throwable) {
            CoreLogger.e("OrderUtil", "审核通过后继续下单失败 detailId=$detailId", t)
        }
    }
}
