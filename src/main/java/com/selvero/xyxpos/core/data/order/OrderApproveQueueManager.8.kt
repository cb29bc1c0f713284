package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlin.coroutines.coroutineContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

// This file shows part 8 of 9 of the OrderApproveQueueManager object. This part holds the code that
// fetches approval and order data from the backend, checks that it belongs to the current scope and
// authority, and validates and parses the child goods, package and payment records.
// Members used here but declared in other parts:
//   private fun getApiService(): OrderDetailAuditApiService
object OrderApproveQueueManager {
    private const val TAG = "ApproveQueue"

    // 通过后台批次把推送的 detailId 映射到父订单 id
    internal fun fetchRemoteApprovalOrderId(
        detailId: Long,
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority
    ): Long? {
        val body = getApiService().fetchApprovalBatch(detailId)
            .blockingGet()
            .string()
        // The blocking call can take long enough for the shop scope or write authority to change,
        // so both are checked again after it returns and before the body is trusted.
        ShopDataScope.requireUnchanged(expectedScope)
        requireBackendProjectionAuthorityCurrent(expectedScope, writeAuthority)

        val response = CoreResponseBodyParser.requireSuccess(body)
        // A success response without data returns null. Data for another detail or shop throws
        // instead.
        val data = response.body.getJSONObject("data") ?: return null
        // A missing id or deptId reads as null and never equals the expected value, so it fails
        // the check.
        require(data.getLong("id") == detailId && data.getLong("deptId") == expectedScope.shopId) {
            "后台批次不属于当前通知或店铺 detailId=$detailId shopId=${expectedScope.shopId} data=$data"
        }
        // An orderId that is null, zero or negative is rejected.
        val orderId = data.getLong("orderId")?.takeIf { it > 0L }
            ?: throw IllegalArgumentException(
                "后台批次缺少父订单 detailId=$detailId shopId=${expectedScope.shopId} data=$data"
            )
        CoreLogger.i(TAG, "按后台批次定位父订单 detailId=$detailId orderId=$orderId shopId=${expectedScope.shopId}")
        return orderId
    }

    internal suspend fun fetchRemoteOrderData(
        orderId: Long,
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ): JSONObject {
        val respBody = getApiService().fetchOrderDetail(orderId).awaitNetworkText()
        // Cancellation during the suspended fetch stops here, before any scope or authority check
        // reads the response.
        coroutineContext.ensureActive()
        // Recovery source is checked first, so a stale recovery run fails before the scope and
        // authority checks.
        recoverySource?.requireCurrent()
        ShopDataScope.requireUnchanged(expectedScope)
        requireBackendProjectionAuthorityCurrent(expectedScope, writeAuthority)

        val response = CoreResponseBodyParser.requireSuccess(respBody)
        val orderDataJson = response.body.getJSONObject("data")
            ?: throw IllegalArgumentException("后台成功响应没有订单数据 orderId=$orderId")
        // H5 审核 detailId 还会有批次 data；订单详情 data 里的 id 才是父订单真实身份。
        requireOrderSnapshotIdentity(orderDataJson, orderId, expectedScope.shopId)
        return orderDataJson
    }

    private fun requireOrderSnapshotIdentity(data: JSONObject, orderId: Long, shopId: Long) {
        // Both the parent order id and the shop must match; a missing field fails.
        require(data.getLong("id") == orderId && data.getLong("deptId") == shopId) {
            "H5审核订单不属于当前父订单或店铺"
        }
    }

    /** 只有当前店铺服务中的 Master 才返回写入权限，否则返回 null。 */
    internal fun currentBackendProjectionAuthorityOrNull(
        expectedScope: ShopDataScopeToken
    ): GoodsInventoryWriteAuthority? {
        try {
            ShopDataScope.requireUnchanged(expectedScope)
        } catch (error: Throwable) {
            // Cancellation is rethrown, not turned into null. Any other scope failure means there
            // is no authority to return.
            if (error is CancellationException) throw error
            return null
        }
        // Only local order mutation authority may hold a backend projection write authority.
        if (OrderSyncBridge.resolveOrderMutationAuthority(expectedScope) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            return null
        }
        // A registry error is treated as no authority. A result is kept only if it is a
        // ServingMaster for the same shop.
        return try {
            GoodsInventoryWriteAuthorityRegistry.currentAuthority(expectedScope.shopId)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            null
        }?.takeIf { authority ->
            authority.shopId == expectedScope.shopId &&
                (authority is GoodsInventoryWriteAuthority.ServingMaster)
        }
    }

    internal fun requireBackendProjectionAuthorityCurrent(
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ) {
        recoverySource?.requireCurrent()
        try {
            requireCurrentBackendProjectionAuthority(expectedScope, writeAuthority)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Any authority failure other than cancellation becomes
            // BackendProjectionIgnoredException, so callers see one ignorable error code.
            throw BackendProjectionIgnoredException("BACKEND_PROJECTION_LEADER_FENCE_LOST", error)
        }
    }

    internal fun requireBackendProjectionFenceInCurrentTransaction(
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ) {
        recoverySource?.requireCurrent()
        try {
            requireExactBackendProjectionFenceInCurrentTransaction(writeAuthority)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // This is the fence check made inside the current transaction, reported under its own
            // code, separate from the leader fence.
            throw BackendProjectionIgnoredException("BACKEND_PROJECTION_FINAL_FENCE_LOST", error)
        }
    }

    private fun requireBackendSnapshotChildStructure(
        orderId: Long,
        shopId: Long,
        detailIds: Set<Long>,
        goodsArray: JSONArray,
        packageArray: JSONArray,
        paymentArray: JSONArray
    ) {
        val goodsIds = (0 until goodsArray.size).map { index ->
            val item = goodsArray.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单菜品结构无效 index=$index")
            val itemId = item.getLong("id")
            val quantity = item.getBigDecimal("quantity")
            val weightDish = item.getBoolean("weightDishes")
            val refundCount = item.getBigDecimal("refundCount")
            // Current and refunded counts are summed so a fully refunded line still counts as a
            // real line. Only a line with nothing ordered and nothing refunded fails the
            // baseQuantity > 0 rule.
            val baseQuantity = OrderGoodsQuantity.operationCount(quantity, weightDish) +
                OrderGoodsQuantity.operationCount(refundCount, weightDish)
            val shared = item.getLong("orderId") == orderId &&
                item.getLong("deptId") == shopId &&
                item.getLong("detailId") in detailIds &&
                item.getLong("goodsId")?.let { it > 0L } == true &&
                OrderGoodsQuantity.isValidStoredQuantity(quantity, weightDish) &&
                (refundCount == null || OrderGoodsQuantity.isValidStoredQuantity(refundCount, weightDish)) &&
                baseQuantity > 0
            require(shared) {
                "后台完整订单菜品父子或店铺归属不完整 itemId=$itemId"
            }
            val hasSpecification = item.getBoolean("hasSpecification") == true
            val specId = item.getLong("specId") ?: 0L
            // A spec dish needs a positive specId; a missing specId reads as 0.
            require(!hasSpecification || specId > 0L) {
                "后台完整订单规格菜品缺少规格主键 itemId=$itemId"
            }
            itemId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds(goodsIds, "菜品")

        val packageIds = (0 until packageArray.size).map { index ->
            val item = packageArray.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单套餐结构无效 index=$index")
            val itemId = item.getLong("id")
            val quantity = item.getInteger("quantity")
            // A missing refundCount counts as 0, while a missing quantity fails the check below.
            val refundCount = item.getInteger("refundCount") ?: 0
            // Widening to Long before adding keeps two large Int counts from wrapping negative.
            // For example, Int.MAX_VALUE + 1 stays 2147483648 and passes > 0L.
            val baseQuantity = (quantity ?: 0).toLong() + refundCount
            val shared = item.getLong("orderId") == orderId &&
                item.getLong("deptId") == shopId &&
                item.getLong("detailId") in detailIds &&
                item.getLong("packageId")?.let { it > 0L } == true &&
                quantity != null &&
                quantity >= 0 &&
                refundCount >= 0 &&
                baseQuantity > 0L
            require(shared) {
                "后台完整订单套餐父子或店铺归属不完整 itemId=$itemId"
            }
            itemId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds(packageIds, "套餐")

        val paymentIds = (0 until paymentArray.size).map { index ->
            val item = paymentArray.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单支付结构无效 index=$index")
            val itemId = item.getLong("id")
            // An unknown or missing payStatus maps to null and fails the check.
            val paymentStatus = PayStatus.fromValue(item.getString("payStatus"))
            val shared = item.getLong("orderId") == orderId &&
                item.getLong("deptId") == shopId &&
                paymentStatus != null
            require(shared) {
                "后台完整订单支付父子或店铺归属不完整 paymentId=$itemId"
            }
            itemId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds(paymentIds, "支付")
    }

    private fun parseBackendPayments(
        paymentArray: JSONArray,
        orderId: Long,
        shopId: Long
    ): List<OrderPaymentEntity> = (0 until paymentArray.size).map { index ->
        val item = paymentArray.getJSONObject(index)
            ?: throw IllegalArgumentException("后台完整订单支付结构无效 index=$index")
        // The id and ownership checks are repeated here, so parsing does not depend on the
        // structure check having run first.
        val paymentId = item.getLong("id")?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("后台完整订单支付缺少有效主键 index=$index")
        require(item.getLong("orderId") == orderId && item.getLong("deptId") == shopId) {
            "后台完整订单支付父子或店铺归属不完整 paymentId=$paymentId"
        }
        // orderId and deptId come from the parameters, not the item; they were just checked to be
        // equal.
        OrderPaymentEntity(
            id = paymentId,
            orderId = orderId,
            payNo = item.getString("payNo"),
            payStatus = item.getString("payStatus"),
            totalAmount = item.getBigDecimal("totalAmount"),
            payType = item.getString("payType"),
            channelType = item.getString("channelType"),
            qrCode = item.getString("qrCode"),
            payTime = CoreTimeManager.utcDateTimeToStorage(item.getString("payTime")),
            expireTime = CoreTimeManager.utcDateTimeToStorage(item.getString("expireTime")),
            remark = item.getString("remark"),
            deptId = shopId,
            createBy = item.getString("createBy"),
            createTime = CoreTimeManager.utcDateTimeToStorage(item.getString("createTime")),
            updateBy = item.getString("updateBy"),
            updateTime = CoreTimeManager.utcDateTimeToStorage(item.getString("updateTime")),
            payTypeName = item.getString("payTypeName"),
            paySource = item.getString("paySource"),
            vipMemId = item.getLong("vipMemId"),
            source = item.getString("source"),
            feeRate = item.getBigDecimal("feeRate"),
            feeAmount = item.getBigDecimal("feeAmount"),
            routingType = item.getString("routingType"),
            targetId = item.getLong("targetId"),
            handoverId = item.getLong("handoverId")
        )
    }
}
