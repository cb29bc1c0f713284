package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ApprovalHandleResult
import com.selvero.xyxpos.core.data.order.DeferredSelfOrderApproval
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderAddDishBlockedException
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.OrderCommittedSnapshotCapture
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationPublicationStore
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitAuthorityConsumer
import com.selvero.xyxpos.core.data.order.OrderRemarkCommand
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementIdentity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.resolveScanOrderRule
import com.selvero.xyxpos.core.data.shop.resolveSelfOrderRule
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Entry points for committing order mutations against the local repository.
 */
object OrderUtil {

    /**
     * Commits an authoritative order mutation: pending scan/self orders are parked for approval,
     * otherwise the kitchen baseline is frozen and each mutation type is dispatched to its
     * repository call, after which the stored command receipt is returned.
     */
    fun commitAuthoritativeOrderMutation(
        repository: LocalTableOrderRepository,
        database: CoreRoomDatabase,
        command: LocalAuthoritativeMutationCommand,
        paymentCommitAuthorityConsumer: OrderPaymentCommitAuthorityConsumer? = null,
    ): OrderMutationCommitResult {
        val request = command.request
        val expectedShopToken = command.expectedShopToken
        val commitContext = command.commitContext
        // The whole commit, including the approval check, runs inside this lock, and the lambda's
        // value is the result. A concurrent command on the same resource cannot interleave between
        // the approval decision and the write.
        return repository.withAuthoritativeMutationResourceLock(request, expectedShopToken) {
            val approvalSource = ShopScanConfigSource.fromValue(request.orderSource)
            // Only fresh requests can be parked. A request that already carries
            // approvalOriginDetailId is being replayed from an approval, so it skips this gate and
            // commits directly. Scan orders park create, quick-create and add-dish. Self orders
            // park only create and add-dish. Self quick orders are deferred inside the
            // CREATE_QUICK_ORDER branch instead.
            if (
                request.approvalOriginDetailId == null &&
                request.type in setOf(
                    OrderMutationType.CREATE_ORDER,
                    OrderMutationType.CREATE_QUICK_ORDER,
                    OrderMutationType.ADD_DISH,
                ) &&
                (
                    approvalSource == ShopScanConfigSource.SCAN ||
                        (
                            approvalSource == ShopScanConfigSource.SELF &&
                                request.type != OrderMutationType.CREATE_QUICK_ORDER
                        )
                    )
            ) {
                // Add-dish requests may omit orderType, so the stored order's type is used. If
                // neither exists the rule is resolved with a null type.
                val pendingOrderType = request.orderType
                    ?: repository.loadOrderById(request.orderId)?.orderType
                // The enclosing condition only passes for SCAN or SELF, so this requireNotNull
                // never fails here.
                val pendingRule = resolveScanOrderRule(
                    ShopRuntimeConfigManager.scanConfigs(requireNotNull(approvalSource)),
                    source = approvalSource,
                    orderType = pendingOrderType,
                )
                // Only PENDING parks the command. Any other result falls through to the normal
                // commit below, as if no approval rule applied.
                if (
                    OrderApprovalManager.checkNeedsApproval(
                        requireNotNull(approvalSource),
                        pendingRule?.autoReceiving,
                    ) == ApprovalHandleResult.PENDING
                ) {
                    // This is checked before the pending detail is written, so a blocked order
                    // never gets a parked add-dish entry.
                    if (
                        request.type == OrderMutationType.ADD_DISH &&
                        !repository.canAddDishes(request.orderId)
                    ) {
                        throw OrderAddDishBlockedException()
                    }
                    // Quick orders use the same context builder as the deferred self approval
                    // below. A quick order with no orderType from either the request or the stored
                    // order throws here.
                    val rawContext = if (request.type == OrderMutationType.CREATE_QUICK_ORDER) {
                        buildQuickOrderApprovalContext(
                            orderType = requireNotNull(pendingOrderType),
                            selectedMemberId = request.vipMemId,
                            serviceStaffId = request.serviceStaffId,
                            serviceStaffName = request.serviceStaffName,
                            remark = request.remark.orEmpty(),
                            manualDinerCount = request.dinerCount,
                            targetDeskRecordId = request.targetDeskRecordId,
                            items = request.items,
                            packageItems = request.packageItems,
                        )
                    } else {
                        // Nulls for staff are written as JSONObject.NULL because org.json drops a
                        // key when put with null. This keeps both keys present in the context. A
                        // missing desk becomes 0 and a missing type becomes dine-in.
                        JSONObject()
                            .put(
                                "type",
                                if (request.type == OrderMutationType.ADD_DISH) "addDish" else "createOrder",
                            )
                            .put("deskId", request.deskId ?: 0L)
                            .put("tableName", request.tableName)
                            .put("orderType", pendingOrderType ?: OrderType.DINE_IN.apiValue)
                            .put("remark", request.remark.orEmpty())
                            .put("serviceStaffId", request.serviceStaffId ?: JSONObject.NULL)
                            .put("serviceStaffName", request.serviceStaffName ?: JSONObject.NULL)
                            .put("itemsJson", JSON.toJSONString(request.items))
                            .put("packageItemsJson", JSON.toJSONString(request.packageItems))
                            .toString()
                    }
                    // The operator type is "ADD" for add-dish and "CREATE" for both create
                    // variants.
                    repository.createPendingApprovalDetail(
                        orderId = request.orderId,
                        operatorType = if (request.type == OrderMutationType.ADD_DISH) "ADD" else "CREATE",
                        orderSource = request.orderSource,
                        goodsList = request.items,
                        packageList = request.packageItems,
                        contextJson = freezeApprovalActor(rawContext, commitContext),
                        expectedShopToken = expectedShopToken,
                        commitContext = commitContext,
                    )
                    // The pending path returns early. It skips the kitchen baseline, the mutation
                    // dispatch and OrderCommittedSnapshotCapture.complete. A missing receipt here
                    // fails with IllegalArgumentException, not the ORDER_MUTATION_RECEIPT_MISSING
                    // rejection used at the end.
                    return@withAuthoritativeMutationResourceLock requireNotNull(
                        OrderMutationReceiptStore.load(
                            database = repository.database,
                            expectedShopToken = expectedShopToken,
                            expectedShopId = expectedShopToken.shopId,
                            orderId = request.orderId,
                            legacyCommandId = commitContext.sourceSn,
                            commandId = commitContext.commandId,
                            requestFingerprint = commitContext.requestFingerprint,
                            expectedType = request.type,
                        ),
                    )
                }
            }
            // The baseline can only be embedded when there is a publication envelope to carry it.
            // Held drafts are excluded. SPLIT_ORDER, REVOKE_PAYMENT, UPDATE_SETTLEMENT and the
            // four context updates never freeze a baseline.
            val kitchenFreezeRequired = commitContext.publicationEnvelope != null &&
                !request.asHeldDraft &&
                request.type in setOf(
                    OrderMutationType.CREATE_ORDER,
                    OrderMutationType.CREATE_QUICK_ORDER,
                    OrderMutationType.ADD_DISH,
                    OrderMutationType.CANCEL_ORDER,
                    OrderMutationType.REFUND_ORDER,
                    OrderMutationType.CANCEL_DISH,
                    OrderMutationType.MOVE_ORDER,
                    OrderMutationType.RETRIEVE_HELD_ORDER,
                    OrderMutationType.COMPLETE_SETTLEMENT,
                    OrderMutationType.PAYMENT_COMMIT,
                    OrderMutationType.URGE_DISH,
                    OrderMutationType.UPDATE_REMARK,
                )
            val kitchenBefore = if (!kitchenFreezeRequired) null else try {
                // 厨房通知快照读取失败不能阻断本地交易；本地单据仍按权威命令正常执行。
                KdsOrderNoticeProducer.freezeBefore(
                    database = database,
                    request = request,
                    expectedShopToken = expectedShopToken,
                    validateExecution = commitContext.validateExecution,
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not logged and swallowed as
                // a snapshot failure.
                throw cause
            } catch (cause: Exception) {
                // The command is revalidated before it continues without a baseline. If validation
                // throws, the whole commit aborts despite the swallowed snapshot error.
                commitContext.validateExecution()
                logSyncFailure(
                    "KdsOrderNotice",
                    "厨房通知快照读取失败 token=$expectedShopToken commandId=${commitContext.commandId}",
                    commitContext.publicationEnvelope,
                    cause,
                )
                // A null baseline is still passed to encodeWithKitchenBaseline below.
                null
            }
            // Only the publication envelope differs from commitContext. Every branch must pass
            // effectiveCommitContext so the baseline travels with the commit. Receipt lookups can
            // keep using commitContext because the ids are unchanged.
            val effectiveCommitContext = if (!kitchenFreezeRequired) commitContext else {
                commitContext.copy(
                    publicationEnvelope = OrderMutationPublicationStore.encodeWithKitchenBaseline(
                        requireNotNull(commitContext.publicationEnvelope),
                        kitchenBefore,
                    ),
                )
            }
            when (request.type) {
                OrderMutationType.CREATE_ORDER -> {
                    // Desk orders always save as dine-in, whatever request.orderType holds. A
                    // missing desk id throws before any write.
                    val deskId = requireNotNull(request.deskId) { "有桌订单命令缺少桌台 ID" }
                    val orderSettlementSummary = calculateOrderChangeSettlementSummary(
                        repository = repository,
                        orderId = request.orderId,
                        deskId = deskId,
                        items = request.items,
                        packageItems = request.packageItems,
                        orderType = OrderType.DINE_IN.apiValue,
                        overrideVipMemId = true,
                    )
                    val savedOrderId = repository.saveOrder(
                        deskId = deskId,
                        items = request.items,
                        packageItem = request.packageItems,
                        orderId = request.orderId,
                        orderSoruce = request.orderSource,
                        orderType = OrderType.DINE_IN.apiValue,
                        remark = request.remark,
                        serviceStaffId = request.serviceStaffId,
                        serviceStaffName = request.serviceStaffName,
                        bindDeskRecordOrderId = request.bindDeskRecordOrderId,
                        settlementSummary = orderSettlementSummary,
                        overrideVipMemId = true,
                        expectedShopToken = expectedShopToken,
                        approvalOriginDetailId = request.approvalOriginDetailId,
                        approvalContextJson = request.approvalContextJson,
                        commitContext = effectiveCommitContext,
                    )
                    // A null id means the repository produced no order. This is turned into a
                    // rejection rather than returning a receipt.
                    if (savedOrderId == null) throw OrderMutationRejectedException(
                        "ORDER_CREATE_FAILED",
                        "主机未生成正式订单",
                        false,
                    )
                }
                OrderMutationType.CREATE_QUICK_ORDER -> {
                    // Quick orders without a type default to NO_TABLE_IN. The same value feeds the
                    // self rule, the approval context and the settlement.
                    val orderType = request.orderType ?: OrderType.NO_TABLE_IN.apiValue
                    val source = ShopScanConfigSource.fromValue(request.orderSource)
                    val selfRule = if (source == ShopScanConfigSource.SELF) {
                        resolveSelfOrderRule(
                            ShopRuntimeConfigManager.scanConfigs(ShopScanConfigSource.SELF),
                            orderType,
                        )
                    } else null
                    // Deferral applies only to SELF orders whose rule does not auto-receive,
                    // including when no rule is found. Scan quick orders and auto-receiving self
                    // orders commit immediately.
                    val deferredApproval = if (
                        source != ShopScanConfigSource.SELF ||
                        selfRule?.autoReceiving == true
                    ) {
                        null
                    } else {
                        // A deferred self order must be fresh. It cannot already originate from an
                        // approval detail or carry an approval context.
                        require(
                            request.approvalOriginDetailId == null &&
                                request.approvalContextJson == null,
                        )
                        DeferredSelfOrderApproval(
                            orderItemId = GenerateUtils.generateOrderItemId(request.orderId, 1),
                            contextJson = freezeApprovalActor(
                                buildQuickOrderApprovalContext(
                                    orderType = orderType,
                                    selectedMemberId = request.vipMemId,
                                    serviceStaffId = request.serviceStaffId,
                                    serviceStaffName = request.serviceStaffName,
                                    remark = request.remark.orEmpty(),
                                    manualDinerCount = request.dinerCount,
                                    targetDeskRecordId = request.targetDeskRecordId,
                                    items = request.items,
                                    packageItems = request.packageItems,
                                ),
                                effectiveCommitContext,
                            ),
                        )
                    }
                    // The summary is computed only on request. Otherwise saveQuickOrder gets a
                    // null priceComparisonSummary.
                    val settlementSummary = if (!request.applySettlementSummary) null else {
                        // Package items are flattened into goods so they are priced together with
                        // single items.
                        val comparisonItems = request.items + request.packageItems.toSettlementGoodsItems()
                        OrderSettlementCalculator.calculate(
                            OrderSettlementCalculationInput(
                                items = comparisonItems,
                                dinerCount = request.dinerCount.coerceAtLeast(1),
                                config = ShopRuntimeConfigManager.settlementConfig(),
                                orderType = orderType,
                            ),
                        )
                    }
                    val savedOrderId = repository.saveQuickOrder(
                        items = request.items,
                        packageItem = request.packageItems,
                        orderId = request.orderId,
                        orderSoruce = request.orderSource,
                        orderType = orderType,
                        selectedMemberId = request.vipMemId,
                        serviceStaffId = request.serviceStaffId,
                        serviceStaffName = request.serviceStaffName,
                        remark = request.remark.orEmpty(),
                        manualDinerCount = request.dinerCount,
                        priceComparisonSummary = settlementSummary,
                        overrideVipMemId = false,
                        targetDeskRecordId = request.targetDeskRecordId,
                        expectedShopToken = expectedShopToken,
                        approvalOriginDetailId = request.approvalOriginDetailId,
                        approvalContextJson = request.approvalContextJson,
                        deferredApproval = deferredApproval,
                        autoAcceptSelfOrder = source == ShopScanConfigSource.SELF && selfRule?.autoReceiving == true,
                        commitContext = effectiveCommitContext,
                        asHeldDraft = request.asHeldDraft,
                    )
                    if (savedOrderId == null) throw OrderMutationRejectedException(
                        "QUICK_ORDER_CREATE_FAILED",
                        "主机未生成正式快速订单",
                        false,
                    )
                }
                OrderMutationType.ADD_DISH -> {
                    val orderSettlementSummary = calculateOrderChangeSettlementSummary(
                        repository = repository,
                        orderId = request.orderId,
                        deskId = request.deskId,
                        items = request.items,
                        packageItems = request.packageItems,
                        orderType = null,
                        overrideVipMemId = false,
                    )
                    val addedOrderId = repository.appendItems(
                        deskId = request.deskId,
                        orderId = request.orderId,
                        items = request.items,
                        packageItems = request.packageItems,
                        orderSoruce = request.orderSource,
                        settlementSummary = orderSettlementSummary,
                        overrideVipMemId = true,
                        expectedShopToken = expectedShopToken,
                        approvalOriginDetailId = request.approvalOriginDetailId,
                        approvalContextJson = request.approvalContextJson,
                        commitContext = effectiveCommitContext,
                    )
                    if (addedOrderId == null) throw OrderMutationRejectedException(
                        "ADD_DISH_FAILED",
                        "主机未追加菜品批次",
                        false,
                    )
                }
                OrderMutationType.UPDATE_DINERS,
                OrderMutationType.UPDATE_DINING_TYPE,
                OrderMutationType.UPDATE_MEMBER,
                OrderMutationType.UPDATE_SERVICE_STAFF,
                -> {
                    commitOrderContext(
                        database = database,
                        request = request,
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                    )
                    Unit
                }
                OrderMutationType.UPDATE_REMARK -> {
                    OrderRemarkCommand.commit(
                        database = database,
                        request = request,
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                    )
                    Unit
                }
                OrderMutationType.CANCEL_ORDER -> {
                    // Cancel requests must carry cancelInput. The remark is used as the
                    // cancellation reason.
                    val cancelInput = requireNotNull(request.cancelInput)
                    val cancelled = repository.cancelOrder(
                        orderId = request.orderId,
                        reason = request.remark,
                        returnInventory = cancelInput.returnInventory,
                        commitContext = effectiveCommitContext,
                    )
                    if (!cancelled) throw OrderMutationRejectedException("ORDER_CANCEL_REJECTED", "主机未确认撤单", false)
                }
                OrderMutationType.CANCEL_DISH -> commitDishCancellation(repository, request, effectiveCommitContext, expectedShopToken)
                OrderMutationType.MOVE_ORDER -> {
                    repository.moveOrderToDesk(
                        sourceOrderId = request.orderId,
                        targetDeskId = requireNotNull(request.moveTargetDeskId),
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                    )
                }
                // Each split is priced from its own items and diner count with an empty discount.
                // Discounts on the source order are not carried into the split totals.
                OrderMutationType.SPLIT_ORDER -> {
                    repository.saveSplitOrders(
                        deskId = request.deskId,
                        splitInput = requireNotNull(request.splitInput),
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                        discardUnallocatedReason = request.splitDiscardReason,
                    ) { items, packageItems, manualDinerCount, orderType ->
                        OrderSettlementCalculator.calculate(
                            OrderSettlementCalculationInput(
                                items = items + packageItems.toSettlementGoodsItems(),
                                dinerCount = manualDinerCount.toInt(),
                                discount = OrderSettlementDiscount(),
                                config = ShopRuntimeConfigManager.settlementConfig(),
                                orderType = orderType,
                            ),
                        )
                    }
                }
                OrderMutationType.RETRIEVE_HELD_ORDER -> {
                    val info = repository.retrieveOrder(request.orderId, effectiveCommitContext)
                    // A missing held order is rejected, so retrieving the same held order twice
                    // fails the second time.
                    if (info == null) throw OrderMutationRejectedException("HELD_ORDER_UNAVAILABLE", "挂单已取出或不存在", false)
                }
                OrderMutationType.REFUND_ORDER -> {
                    val refundInput = requireNotNull(request.refundInput)
                    val refunded = repository.refundOrder(
                        orderId = request.orderId,
                        reason = request.remark,
                        returnInventory = refundInput.returnInventory,
                        refundAudit = repository.prepareRefundAuditSnapshot(
                            orderId = request.orderId,
                            expectedShopToken = expectedShopToken,
                        ),
                        expectedShopToken = expectedShopToken,
                        paymentRequestValidator = effectiveCommitContext,
                    )
                    // Refund, revoke, urge and settlement failures throw IllegalStateException via
                    // check, not OrderMutationRejectedException.
                    check(refunded) { "ORDER_REFUND_REJECTED" }
                }
                OrderMutationType.REVOKE_PAYMENT -> {
                    val paymentId = requireNotNull(request.revokePaymentId)
                    val revoked = repository.revokeCompletedPayment(
                        orderId = request.orderId,
                        paymentId = paymentId,
                        reason = request.remark,
                        commitContext = effectiveCommitContext,
                        manualRefundConfirmed = request.manualRefundConfirmed,
                    )
                    check(revoked) { "PAYMENT_REVOKE_REJECTED" }
                }
                OrderMutationType.URGE_DISH -> {
                    val notified = repository.markOrderUrged(
                        orderId = request.orderId,
                        itemId = request.urgeItemId,
                        expectedShopToken = expectedShopToken,
                        commitContext = effectiveCommitContext,
                    )
                    check(notified) { "ORDER_URGE_REJECTED" }
                }
                // Settlement is recomputed from stored pricing. Only the erase config id and the
                // payment snapshot are read from the client input.
                OrderMutationType.COMPLETE_SETTLEMENT -> {
                    val completionInput = requireNotNull(request.completionInput)
                    val clientSettlementInput = request.settlementInput
                    val order = requireNotNull(repository.loadOrderInfoById(request.orderId))
                    val currentPricingItems = repository.loadCurrentOrderPricing(order, expectedShopToken)
                    val currentSettlementInput = loadCurrentOrderSettlementInput(
                        repository = repository,
                        order = order,
                        requestedEraseConfigId = clientSettlementInput?.selectedEraseConfigId,
                        currentPricingItems = currentPricingItems,
                    )
                    // Client-reported payments must match the stored ones. Without client
                    // settlement input this comparison is skipped.
                    if (clientSettlementInput != null) {
                        requireSettlementPaymentSnapshotMatches(
                            clientSettlementInput.receivedPayments,
                            currentSettlementInput.receivedPayments,
                        )
                    }
                    val completionSummary = OrderSettlementCalculator.calculate(
                        input = currentSettlementInput,
                        context = OrderMoneyCalculationContext.fromOrder(order),
                    )
                    val completed = repository.completeOrderSettlement(
                        orderId = request.orderId,
                        requireTableClear = completionInput.requireTableClear,
                        currentPricingItems = currentPricingItems,
                        priceComparisonSummary = completionSummary,
                        eraseRobConfigId = null,
                        manualAdditionalFeeAmounts = currentSettlementInput.manualAdditionalFeeAmounts,
                        enteredChangeAmount = completionInput.enteredChangeAmount,
                        commitContext = effectiveCommitContext,
                        completionIdentity = OrderSettlementIdentity(
                            processOperatorId = if (completionInput.automatic) null else {
                                // Manual completions must name the operator. Automatic ones record
                                // no operator id.
                                requireNotNull(effectiveCommitContext.processOperatorId)
                            },
                            source = completionInput.source,
                            automatic = completionInput.automatic,
                            processOperatorName = effectiveCommitContext.processOperatorName,
                        ),
                    )
                    check(completed) { "ORDER_SETTLEMENT_REJECTED" }
                }
                // Client input supplies only the discount and the names of previous manual fees.
                // Items come from the repository through the lambda.
                OrderMutationType.UPDATE_SETTLEMENT -> {
                    val settlementCommand = requireNotNull(request.settlementInput) {
                        "结算命令缺少业务输入"
                    }
                    // 结算命令只携带业务输入，不能携带客户端商品快照。
                    require(request.items.isEmpty() && request.packageItems.isEmpty()) {
                        "结算命令不能信任客户端商品快照"
                    }
                    repository.updateOrderSettlementAuthoritatively(
                        orderId = request.orderId,
                        discount = settlementCommand.discount,
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                        previousManualFeeNames = settlementCommand.manualAdditionalFeeAmounts.keys,
                    ) { orderId, items, discount, previousManualFeeNames ->
                        calculateOrderChangeSettlementSummary(
                            repository = repository,
                            orderId = orderId,
                            items = items,
                            discount = discount,
                            previousManualFeeNames = previousManualFeeNames,
                        )
                    }
                }
                // Payment commits carry only the frozen plan. Items and settlement input are
                // rejected so client data cannot change the amounts.
                OrderMutationType.PAYMENT_COMMIT -> {
                    require(request.items.isEmpty() && request.packageItems.isEmpty()) {
                        "支付提交命令不能夹带客户端商品快照"
                    }
                    require(request.settlementInput == null) {
                        "支付提交命令不能夹带结算输入"
                    }
                    val paymentCommitInput = requireNotNull(request.paymentCommitInput) {
                        "支付提交命令缺少冻结结算计划"
                    }
                    // The consumer parameter defaults to null, so callers that omit it fail only
                    // on PAYMENT_COMMIT.
                    val consumer = requireNotNull(paymentCommitAuthorityConsumer) {
                        "主机未装配支付租约原子消费端口"
                    }
                    repository.persistCompletedPaymentAuthoritatively(
                        input = paymentCommitInput,
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                        authorityConsumer = consumer,
                    )
                }
            }
            // This runs only after a branch finishes without throwing. It is reached only on the
            // non-pending path.
            OrderCommittedSnapshotCapture.complete(database, expectedShopToken)
            // The expected type comes from commitContext here, while the pending path uses
            // request.type. A missing receipt after a successful branch is rejected.
            OrderMutationReceiptStore.load(
                database = repository.database,
                expectedShopToken = expectedShopToken,
                expectedShopId = expectedShopToken.shopId,
                orderId = request.orderId,
                legacyCommandId = commitContext.sourceSn,
                commandId = commitContext.commandId,
                requestFingerprint = commitContext.requestFingerprint,
                expectedType = commitContext.type,
            ) ?: throw OrderMutationRejectedException("ORDER_MUTATION_RECEIPT_MISSING", "主机事务未生成命令收据", false)
        }
    }

}
