/*
 * Handles an incoming audit request for one order detail. It parses the JSON body and checks that
 * the request belongs to the token's shop. It then either retires the request relay or stores the
 * detail and a request snapshot and queues the detail for approval. The caller's validate callback
 * runs again after each read, inside the version transaction and before each side effect, so a
 * scope change stops processing at that stage. Two flags carry the transaction's outcome out to
 * the steps that run after it commits.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApprovalTimePolicy
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.resolveOrderAuditPresentation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.util.concurrent.CancellationException

/** 处理客户端审核请求：校验、落库并加入待审核队列。 */
internal class OrderAuditRequestTask(
    private val message: BusinessMessage,
    private val validate: () -> Unit,
    private val database: CoreRoomDatabase,
    private val requestToken: ShopDataScopeToken,
    private val detailId: Long,
    private val syncUpdatedAt: String
) {
    /**
     * Gives a successful Result only. A CancellationException is rethrown untouched. Any other
     * failure is logged with the detail id, token and message and then rethrown, so callers get
     * the exception rather than a failed Result.
     */
    suspend fun execute(): Result<Unit> =
        runCatching { process() }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "OrderSyncTaskService",
                "处理审核请求失败 detailId=$detailId token=$requestToken message=$message",
                error
            )
            throw error
        }

    private suspend fun process() {
        // The body is parsed before the first scope check, so a malformed body fails before
        // validate runs.
        val data = JSONObject.parseObject(message.body)
        // 进入业务前先重新校验请求作用域。
        validate()
        val dao = database.orderInfoDetailDao()
        val payloadShopId = data.getLong("deptId")
        // A deptId that differs from the bound shop makes require throw IllegalArgumentException,
        // and nothing is written.
        require(payloadShopId == requestToken.shopId) { "审核请求明细店铺与当前绑定不一致" }

        // 已被受控删除的请求只移出本地队列并退场中继。
        val deletionSnapshot = database.orderAuditRequestSnapshotDao()
            .getIncludingDeleted(detailId, requestToken.shopId)
        // A null snapshot means the request was never stored, and it counts as not deleted. Only a
        // stored tombstone takes this early-exit path.
        if (deletionSnapshot?.isDeleted == true) {
            message.suppressRelayAfterLocalHandling = true
            // The queue removal is guarded by a fresh validate inside withUnchanged. No detail row
            // or snapshot is written on this path.
            ShopDataScope.withUnchanged(requestToken) {
                validate()
                OrderApproveQueueManager.remove(detailId)
            }
            OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
                database = database,
                expectedShopToken = requestToken,
                targetShopId = requestToken.shopId,
                detailId = detailId,
                orderId = null
            )
            return
        }

        val existingDetail = dao.getById(detailId, requestToken.shopId)
        // 读取详情后重新校验租约；本地已为终态的请求直接舍弃。
        validate()
        // existingDetail is null when there is no local row, so the policy then decides on a null
        // status.
        if (OrderAuditRequestRelayPolicy.shouldRetireStaleRequest(existingDetail?.approveStatus)) {
            message.suppressRelayAfterLocalHandling = true
            OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
                database = database,
                expectedShopToken = requestToken,
                targetShopId = requestToken.shopId,
                detailId = detailId,
                orderId = existingDetail?.orderId
            )
            CoreLogger.i(
                "OrderSyncTaskService",
                "审核请求校验前按本地终态舍弃 detailId=$detailId status=${existingDetail?.approveStatus}"
            )
            return
        }

        val source = data.getString("source")
        val safeSourceSn = data.getString("sourceSn").orEmpty()
        val backendApproval = data.getBooleanValue("backendApproval")
        // A missing or non-positive timestamp becomes null. For example, backendApproval false
        // with approvalCreatedAtMillis 0 fails the require below.
        val createdAtMillis = data.getLong("approvalCreatedAtMillis")?.takeIf { it > 0L }
        require(backendApproval || createdAtMillis != null) { "审核请求缺少统一创建时刻" }

        // 请求携带的展示上下文，空白字段按缺省处理。
        val displayContext = OrderAuditPresentationSnapshot(
            orderType = data.getString("displayOrderType")?.trim()?.takeIf { it.isNotEmpty() },
            tableName = data.getString("displayTableName")?.trim()?.takeIf { it.isNotEmpty() },
            takeNo = data.getString("displayTakeNo")?.trim()?.takeIf { it.isNotEmpty() }
        )
        if (backendApproval) {
            // Backend-approval requests also need a positive orderId. Requests without backend
            // approval may leave orderId null.
            require(data.getLong("orderId") != null && data.getLong("orderId")!! > 0L) { "后台审核请求缺少父订单编号" }
        }
        val orderRefId = data.getLong("orderId")
        // 解析失败时回退到请求携带的展示快照。
        val presentation = resolveOrderAuditPresentation(
            database = database,
            orderId = orderRefId,
            detailId = detailId,
            shopId = requestToken.shopId,
            existing = displayContext
        )
            ?: displayContext
        // deptId is always set to the token's shop, not taken from the payload. updateTime is the
        // sync timestamp supplied by the caller.
        val incomingDetail = OrderInfoDetailEntity(
            id = data.getLongValue("id"),
            orderId = data.getLong("orderId"),
            source = source,
            lotNum = data.getInteger("lotNum"),
            lotTime = data.getString("lotTime"),
            action = data.getString("action"),
            remark = data.getString("remark"),
            // 审核请求只接受 INIT 状态。
            approveStatus = (OrderApprovalStatus.fromValue(data.getString("approveStatus") ?: "INIT")
                ?.takeIf { it == OrderApprovalStatus.INIT }
                ?: throw IllegalArgumentException("审核请求状态必须为 INIT")).name,
            auditName = data.getString("auditName").orEmpty(),
            auditTime = data.getString("auditTime"),
            deptId = requestToken.shopId,
            createBy = data.getString("createBy"),
            // 规范化请求携带的创建时刻。
            createTime = OrderApprovalTimePolicy.formatCreatedAtForStorage(createdAtMillis),
            updateBy = null,
            updateTime = syncUpdatedAt,
            sourceSn = OrderAuditRequestOriginPolicy.resolveSourceSn(backendApproval, source, safeSourceSn)
        )
        // Both flags are set inside the transaction block and read only after it returns. At most
        // one of them ends up true.
        var shouldEnqueue = false
        var shouldRetireRequestRelay = false

        // 在主数据版本事务中写入审核明细与请求快照。
        MasterDataVersionStore.withIncomingVersion(
            database = database,
            token = requestToken,
            version = message.masterDataVersion,
            validateOrigin = validate
        ) {
            // The detail is read again inside the transaction, so a terminal status written after
            // the earlier check still stops the insert.
            val existing = dao.getById(detailId, requestToken.shopId)
            validate()
            if (OrderAuditRequestRelayPolicy.shouldRetireStaleRequest(existing?.approveStatus)) {
                shouldRetireRequestRelay = true
            } else {
                dao.insert(incomingDetail)
                // Missing goods or package arrays are stored as "[]". Display fields are trimmed,
                // and null becomes an empty string. The snapshot is written with isDeleted false.
                database.orderAuditRequestSnapshotDao().upsert(
                    OrderAuditRequestSnapshotEntity(
                        detailId = detailId,
                        shopId = requestToken.shopId,
                        orderId = orderRefId,
                        sourceSn = incomingDetail.sourceSn.orEmpty().trim(),
                        goodsItemsJson = data.getJSONArray("orderGoodsItems")?.toJSONString() ?: "[]",
                        packageItemsJson = data.getJSONArray("orderPackageItems")?.toJSONString() ?: "[]",
                        displayOrderType = presentation.orderType.orEmpty().trim(),
                        displayTableName = presentation.tableName.orEmpty().trim(),
                        displayTakeNo = presentation.takeNo.orEmpty().trim(),
                        receivedAt = System.currentTimeMillis(),
                        isDeleted = false,
                        deletedAt = 0L
                    )
                )
                shouldEnqueue = true
            }
        }
        // The scope is checked again after commit, before the relay retirement or queue insertion.
        validate()
        // 本地已无法保存时退场中继；否则入队并通知。
        if (shouldRetireRequestRelay) {
            message.suppressRelayAfterLocalHandling = true
            OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
                database = database,
                expectedShopToken = requestToken,
                targetShopId = requestToken.shopId,
                detailId = detailId,
                orderId = incomingDetail.orderId
            )
        } else if (shouldEnqueue) {
            // This runs only when the detail and snapshot were written in this call. The approval
            // notification is requested here.
            OrderApproveQueueManager.addFromBusinessMessage(
                database = database,
                detail = incomingDetail,
                expectedScope = requestToken,
                notifyNewApproval = true,
                orderType = presentation.orderType,
                validateOrigin = validate
            )
            CoreLogger.i("OrderSyncTaskService", "收到审核批次 detailId=$detailId from=${message.sourceSn}")
        }
    }
}
