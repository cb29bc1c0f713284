/*
 * Submits a quick order with an empty table name and turns the submission receipt into an
 * OrderCreateResult. First it checks the shop scope token and validates the item snapshot. When no
 * orderId is given, it reserves a creation identity from a JSON fingerprint of the request. It
 * then resolves the order id and submits a CREATE_QUICK_ORDER mutation inside an
 * OrderCommandPresentationCapture context. The result is pending approval or saved depending on
 * the receipt. Last, any reserved identity is completed through a published committed-order step.
 */
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderProcessOperatorResolver
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PendingOrderCreationStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun createQuickOrderBlock(
    submitScopeToken: ShopDataScopeToken,
    items: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    identityDatabase: CoreRoomDatabase,
    orderType: OrderType,
    orderId: Long?,
    vipMemId: Long?,
    orderSource: String,
    serviceStaffId: Long?,
    serviceStaffName: String?,
    remark: String,
    dinerCount: Int,
    applySettlementSummary: Boolean,
    asHeldDraft: Boolean,
    deskRecordId: Long?,
    repository: LocalTableOrderRepository,
): OrderCreateResult {
    // Both checks run before any reservation, so a failure here throws before anything is written
    // to PendingOrderCreationStore.
    ShopDataScope.requireUnchanged(submitScopeToken)
    OrderUtil.requireValidOrderSubmissionSnapshot(
        items = items,
        packageItems = packageItems,
        expectedShopToken = submitScopeToken,
        originalDatabase = identityDatabase,
    )
    val resolvedOrderType = orderType.apiValue
    // New orders reserve a creation identity keyed by the request fingerprint
    val creationIdentity = if (orderId == null) {
        // The resolved operator's id and name go into the fingerprint, so the same items submitted
        // by different operators give different fingerprint strings.
        val operator = OrderProcessOperatorResolver.resolve(
            database = identityDatabase,
            token = submitScopeToken,
            memberId = vipMemId,
        )
        // Null optionals are stored as JSONObject.NULL so every key is present, and items and
        // packages are embedded as fastjson strings rather than nested JSON.
        val requestFingerprint = JSONObject()
            .put("source", orderSource)
            .put("orderType", resolvedOrderType)
            .put("tableName", "")
            .put("memberId", vipMemId ?: JSONObject.NULL)
            .put("serviceStaffId", serviceStaffId ?: JSONObject.NULL)
            .put("serviceStaffName", serviceStaffName ?: JSONObject.NULL)
            .put("remark", remark)
            .put("dinerCount", dinerCount)
            .put("settlement", applySettlementSummary)
            .put("asHeldDraft", asHeldDraft)
            .put("deskRecordId", deskRecordId ?: JSONObject.NULL)
            .put("operatorId", operator?.first ?: JSONObject.NULL)
            .put("operatorName", operator?.second ?: JSONObject.NULL)
            .put("items", JSON.toJSONString(items))
            .put("packages", JSON.toJSONString(packageItems))
        PendingOrderCreationStore.reserve(
            database = identityDatabase,
            token = submitScopeToken,
            input = requestFingerprint.toString(),
        )
    } else {
        null
    }
    // Precedence is the caller's orderId, then the reserved identity's orderId, then a freshly
    // generated id; for example, a null orderId with a reservation carrying 42 resolves to 42.
    val resolvedOrderId = orderId
        ?: creationIdentity?.orderId
        ?: GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
    val presentationCapture = OrderCommandPresentationCapture(identityDatabase, submitScopeToken)
    // Loading and submitting run inside the capture context, and the same capture object later
    // builds the saved order's snapshot.
    val submitted = withContext(presentationCapture) {
        val targetOrder = repository.loadOrderById(resolvedOrderId)
        val request = OrderMutationRequest(
            type = OrderMutationType.CREATE_QUICK_ORDER,
            orderId = resolvedOrderId,
            baseOrderRevision = targetOrder?.revision ?: 0,
            items = items,
            packageItems = packageItems,
            orderSource = orderSource,
            orderType = resolvedOrderType,
            tableName = "",
            remark = remark,
            serviceStaffId = serviceStaffId,
            serviceStaffName = serviceStaffName,
            vipMemId = vipMemId,
            dinerCount = dinerCount,
            applySettlementSummary = applySettlementSummary,
            asHeldDraft = asHeldDraft,
            expectedDeskRecordId = deskRecordId,
        )
        OrderUtil.submitAuthoritativeOrder(
            database = identityDatabase,
            request = request,
            expectedShopToken = submitScopeToken,
        )
    }
    // A pending-approval receipt must carry a detailId; otherwise the submitted order must be
    // non-null. Either missing value throws IllegalArgumentException before the identity is
    // completed.
    val result = if (submitted.second.pendingApproval) {
        OrderCreateResult.PendingApproval(
            orderId = resolvedOrderId,
            detailId = submitted.second.detailId
                ?: throw IllegalArgumentException("Required value was null."),
        )
    } else {
        OrderCreateResult.Saved(
            order = submitted.first
                ?: throw IllegalArgumentException("Required value was null."),
            snapshot = presentationCapture.snapshotFor(
                order = submitted.first
                    ?: throw IllegalArgumentException("Required value was null."),
                receipt = submitted.second,
            ),
        )
    }
    // Only new-order submissions have a creation identity. Completion runs after the result is
    // built, so a throw from submission or result mapping skips it.
    creationIdentity?.let { identity ->
        OrderUtil.publishCommittedOrderStep(
            action = "create_quick_order",
            phase = "creation_identity",
            token = submitScopeToken,
            orderIds = listOf(resolvedOrderId),
        ) {
            PendingOrderCreationStore.complete(
                database = identityDatabase,
                token = submitScopeToken,
                identity = identity,
            )
        }
    }
    // The result is the one built before completion, so completing the identity does not change
    // what is returned.
    return result
}
