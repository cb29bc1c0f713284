/*
 * Checks one order sync bundle against the expected shop before it is accepted. requireComplete
 * validates the order header and then each child collection for a positive id, parent and shop
 * links, uniqueness and value ranges, and throws OrderSyncSnapshotIncompleteException through
 * reject at the first failure. Detail ids are collected before goods and packages are checked, and
 * payment ids before transactions, because the later checks look ids up in those sets. Both
 * successful paths end in isolateProcessFacts, which never throws: it filters process rows and
 * their persistence records and logs each dropped row.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentTransactionState
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal

/**
 * 校验同一同步快照中的父子关联；任何自相矛盾都拒绝整包。
 */
internal object OrderSyncSnapshotCompletenessPolicy {
    /**
     * Maps the stored status through OrderLifecycleStatus.fromStorageValue and returns true only
     * for the four statuses listed; what null or unknown strings map to depends on
     * fromStorageValue.
     */
    fun isClosedOrderTombstone(orderStatus: String?): Boolean {
        return OrderLifecycleStatus.fromStorageValue(orderStatus) in setOf(
            OrderLifecycleStatus.REFUSE,
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN,
            OrderLifecycleStatus.VOID
        )
    }

    /**
     * Returns the bundle unchanged except for its filtered process facts, or throws on the first
     * inconsistency, so callers get either a checked bundle or nothing.
     */
    fun requireComplete(bundle: OrderSyncBundle, expectedShopId: Long): OrderSyncBundle {
        val order = bundle.order
        // The retained-void flag is checked before anything else, including the order id, and is
        // accepted only on a VOID order.
        if (bundle.retainedVoid && order.orderStatus != OrderLifecycleStatus.VOID.storageValue) {
            reject("后台作废保留标记只能用于 VOID 订单")
        }
        // A null, zero or negative id is rejected; because reject returns Nothing, the elvis
        // expression still yields a plain Long.
        val orderId = order.id?.takeIf { it > 0L }
            ?: reject("订单同步快照缺少有效订单主键")
        // A null deptId also fails this comparison, because expectedShopId is a non-null Long.
        if (order.deptId != expectedShopId) {
            reject("订单同步快照不属于当前店铺 orderId=$orderId expected=$expectedShopId actual=${order.deptId}")
        }

        // The flow config is optional, but when present it must use the order id as its own id.
        bundle.orderFlowConfig?.let { flow ->
            if (flow.id != orderId || flow.deptId != expectedShopId) {
                reject(
                    "订单流程配置关联不正确 orderId=$orderId " +
                        "configId=${flow.id} shopId=${flow.deptId}"
                )
            }
        }

        // The held-order index is keyed by the order id, and a soft-deleted entry counts as a
        // mismatch rather than being ignored.
        bundle.heldOrder?.let { hold ->
            if (hold.id != orderId ||
                hold.deptId != expectedShopId ||
                hold.isDeleted
            ) {
                reject("挂单索引不属于当前订单或店铺 orderId=$orderId hold=$hold")
            }
        }

        // 原开台关闭事实必须属于当前订单或当前开台记录所属的订单。
        val allowedClosedDeskOrderIds = buildSet {
            // For example, order 10 with a desk record whose orderId is 7 allows closed desk
            // records for orders {10, 7}.
            add(orderId)
            bundle.deskRecord?.orderId?.let(::add)
        }
        // distinctBy treats every null id as the same key, so two null-id records are also
        // reported as duplicates.
        val distinctClosedDeskRecords = bundle.closedDeskRecords
            .distinctBy { it.id }
        if (distinctClosedDeskRecords.size != bundle.closedDeskRecords.size) {
            reject("原开台关闭事实重复 orderId=$orderId")
        }
        // Each closed desk record must belong to this shop, have a positive id, differ from the
        // order's current desk record, point at an allowed order, carry a non-blank closeTime and
        // have the status "EMPTY".
        distinctClosedDeskRecords.forEach { record ->
            val valid = record.deptId == expectedShopId &&
                (record.id ?: 0L) > 0L &&
                record.id != order.deskRecordId &&
                record.orderId in allowedClosedDeskOrderIds &&
                !record.closeTime.isNullOrBlank() &&
                record.deskFlowStatus == "EMPTY"
            ensureComplete(valid) {
                "原开台关闭事实无效 orderId=$orderId record=$record"
            }
        }

        // OrderType.fromValue returning null means an unknown type; the same lookup decides
        // dine-in handling further down.
        ensureComplete(OrderType.fromValue(order.orderType) != null) {
            "订单同步快照订单类型无效 orderId=$orderId type=${order.orderType}"
        }
        // The status must exactly match a storage value; this is stricter than fromStorageValue,
        // which isClosedOrderTombstone uses.
        ensureComplete(
            OrderLifecycleStatus.entries.any { it.storageValue == order.orderStatus }
        ) { "订单同步快照生命周期无效 orderId=$orderId status=${order.orderStatus}" }
        // The range is inclusive: 0 and 3 pass, while 4 or -1 reject the bundle.
        ensureComplete(order.currencyPoint in 0..3) {
            "订单同步快照货币小数位数无效 orderId=$orderId currencyPoint=${order.currencyPoint}"
        }
        ensureComplete(
            ShopCurrencyCalculation.entries.any {
                it.value == order.currencyCalculation
            }
        ) {
            "订单同步快照金额计算方案无效 orderId=$orderId currencyCalculation=${order.currencyCalculation}"
        }
        // requireFirst is false here, so every order amount may be null, but any non-null negative
        // value rejects the whole bundle.
        requireNonNegativeAmounts(
            orderId = orderId,
            childName = "订单金额",
            values = listOf(
                order.totalAmount,
                order.couponAmount,
                order.discountAmount,
                order.payAmount,
                order.changeAmount,
                order.actualAmount,
                order.discountValue,
                order.discountDiffAmount,
                order.serviceRate,
                order.serviceFee,
                order.settleAmount,
                order.additionalFee,
                order.taxAmount,
                order.goodsIncome
            )
        )

        // Each detail must have a positive id and belong to this order and shop before its id goes
        // into the lookup set used by goods and packages.
        val detailIds = bundle.details.map { detail ->
            val detailId = detail.id?.takeIf { it > 0L }
                ?: reject("订单同步批次缺少有效主键 orderId=$orderId")
            ensureComplete(
                detail.orderId == orderId &&
                    detail.deptId == expectedShopId
            ) { "订单同步批次关联不完整 orderId=$orderId detailId=$detailId" }
            detailId
        }
        val detailIdSet = detailIds.toSet()
        // If the set is smaller than the list, two details share an id.
        ensureComplete(detailIdSet.size == bundle.details.size) {
            "订单同步快照包含重复批次 orderId=$orderId"
        }

        // Goods lines must point at a detail in this same bundle, so a goods line whose detail is
        // absent rejects the bundle.
        val normalGoodsIds = bundle.items.map {
            val goodsId = it.id?.takeIf { id -> id > 0L }
                ?: reject("订单同步菜品缺少有效主键 orderId=$orderId")
            val valid = it.orderId == orderId &&
                it.deptId == expectedShopId &&
                it.detailId != null && it.detailId in detailIdSet
            ensureComplete(valid) {
                "订单同步菜品关联不完整 orderId=$orderId itemId=$goodsId detailId=${it.detailId}"
            }
            // Whether a quantity is valid depends on weightDishes and is decided by
            // OrderGoodsQuantity; a null refundCount is allowed, and mealedCount is only printed
            // in the message, never checked.
            val quantityValid =
                OrderGoodsQuantity.isValidStoredQuantity(it.quantity, it.weightDishes) &&
                    (it.refundCount == null ||
                        OrderGoodsQuantity.isValidStoredQuantity(
                            it.refundCount,
                            it.weightDishes
                        ))
            ensureComplete(quantityValid) {
                "订单同步菜品数量无效 orderId=$orderId itemId=$goodsId " +
                    "quantity=${it.quantity} refund=${it.refundCount} mealed=${it.mealedCount}"
            }
            goodsId
        }
        // Goods ids are already positive at this point, so only duplicates can fail.
        requireUniqueIds(normalGoodsIds, "菜品", orderId)

        val packageIds = bundle.packageItems.map {
            val packageId = it.id?.takeIf { id -> id > 0L }
                ?: reject("订单同步套餐缺少有效主键 orderId=$orderId")
            val valid = it.orderId == orderId &&
                it.deptId == expectedShopId &&
                it.detailId != null && it.detailId in detailIdSet
            ensureComplete(valid) {
                "订单同步套餐关联不完整 orderId=$orderId itemId=$packageId detailId=${it.detailId}"
            }
            // Null package counts count as 0 and pass; only negative counts fail.
            ensureComplete((it.quantity ?: 0) >= 0 && (it.refundCount ?: 0) >= 0) {
                "订单同步套餐数量无效 orderId=$orderId itemId=$packageId quantity=${it.quantity} refund=${it.refundCount} mealed=${it.mealedCount}"
            }
            packageId
        }
        requireUniqueIds(packageIds, "套餐", orderId)

        val paymentIds = bundle.payments.map { payment ->
            val paymentId = payment.id?.takeIf { it > 0L }
                ?: reject("订单同步支付记录缺少有效主键 orderId=$orderId")
            ensureComplete(
                payment.orderId == orderId &&
                    payment.deptId == expectedShopId
            ) { "订单同步支付记录关联不完整 orderId=$orderId paymentId=$paymentId" }
            // Staff ids are optional, but when present they must be positive.
            val staffIdsValid = listOf(
                payment.collectionStaffId,
                payment.refundStaffId
            ).all { it == null || it > 0L }
            ensureComplete(staffIdsValid) {
                "订单同步支付员工主键无效 orderId=$orderId paymentId=$paymentId " +
                    "collectionStaffId=${payment.collectionStaffId} refundStaffId=${payment.refundStaffId}"
            }
            ensureComplete(PayStatus.fromValue(payment.payStatus) != null) {
                "订单同步支付状态无效 orderId=$orderId paymentId=$paymentId status=${payment.payStatus}"
            }
            // requireFirst is true, so totalAmount must be present; for example, a payment with a
            // null totalAmount is rejected here even if every other amount is valid.
            requireNonNegativeAmounts(
                orderId = orderId,
                childName = "支付记录 paymentId=$paymentId",
                values = listOf(
                    payment.totalAmount,
                    payment.feeRate,
                    payment.feeAmount,
                    payment.confirmedChangeAmount,
                    payment.refundedAmount
                ),
                requireFirst = true
            )
            // This cannot throw, because the check above already rejected a null first amount.
            val totalReceivedAmount = requireNotNull(payment.totalAmount)
            val refundedAmount = payment.refundedAmount
            // For example, total 100 with change 20 and refund 100 passes, while a refund of 101
            // rejects.
            ensureComplete(
                payment.confirmedChangeAmount <= totalReceivedAmount &&
                    (refundedAmount == null || refundedAmount <= totalReceivedAmount)
            ) {
                "支付找零或退款超过原收款 orderId=$orderId paymentId=$paymentId payment=$payment"
            }
            paymentId
        }
        requireUniqueIds(paymentIds, "支付记录", orderId)
        val paymentIdSet = paymentIds.toSet()

        // Transactions are tied to the order only through their paymentId, which must be in the
        // set of payments already accepted; they carry no orderId check.
        val transactionIds = bundle.paymentTransactions.map {
            val transactionId = it.id?.takeIf { id -> id > 0L }
                ?: reject("订单同步支付流水缺少有效主键 orderId=$orderId")
            val valid = it.paymentId != null &&
                it.paymentId in paymentIdSet &&
                it.deptId == expectedShopId
            ensureComplete(valid) {
                "订单同步支付流水关联不完整 orderId=$orderId transactionId=$transactionId paymentId=${it.paymentId}"
            }
            ensureComplete(
                PaymentTransactionState.fromValue(it.transactionState) != null
            ) {
                "订单同步支付流水状态无效 orderId=$orderId transactionId=$transactionId status=${it.transactionState}"
            }
            ensureComplete(PayStatus.fromValue(it.payStatus) != null) {
                "订单同步支付流水付款状态无效 orderId=$orderId transactionId=$transactionId status=${it.payStatus}"
            }
            // Fees are Long values, and null counts as 0.
            ensureComplete(
                (it.actualFee ?: 0L) >= 0L && (it.totalFee ?: 0L) >= 0L
            ) { "订单同步支付流水金额无效 orderId=$orderId transactionId=$transactionId" }
            transactionId
        }
        requireUniqueIds(transactionIds, "支付流水", orderId)

        // Tax records are checked only for a positive id, their order and shop link, and
        // uniqueness.
        val taxIds = bundle.taxRecords.map {
            val taxId = it.id?.takeIf { id -> id > 0L }
                ?: reject("订单同步税费记录缺少有效主键 orderId=$orderId")
            val valid = it.orderId == orderId &&
                it.deptId == expectedShopId
            ensureComplete(valid) {
                "订单同步税费记录关联不完整 orderId=$orderId recordId=$taxId"
            }
            taxId
        }
        requireUniqueIds(taxIds, "税费记录", orderId)

        // Additional-fee records get the same id, link and uniqueness checks as tax records.
        val additionalIds = bundle.additionalRecords.map {
            val additionalId = it.id?.takeIf { id -> id > 0L }
                ?: reject("订单同步附加费记录缺少有效主键 orderId=$orderId")
            val valid = it.orderId == orderId &&
                it.deptId == expectedShopId
            ensureComplete(valid) {
                "订单同步附加费记录关联不完整 orderId=$orderId recordId=$additionalId"
            }
            additionalId
        }
        requireUniqueIds(additionalIds, "附加费记录", orderId)

        // 作废订单除非带有后台保留标记，否则不得携带菜品、批次或支付事实；开台校验不再执行。
        if (order.orderStatus == OrderLifecycleStatus.VOID.storageValue) {
            // A VOID order without the retained flag must have no goods, packages, details,
            // payments or transactions; tax and additional-fee records are not part of this
            // emptiness check.
            if (!bundle.retainedVoid) {
                ensureComplete(
                    bundle.items.isEmpty() &&
                        bundle.packageItems.isEmpty() &&
                        bundle.details.isEmpty() &&
                        bundle.payments.isEmpty() &&
                        bundle.paymentTransactions.isEmpty()
                ) { "作废订单不能携带菜品或支付事实 orderId=$orderId" }
            }
            // Returning here means VOID orders never go through the desk-record checks below.
            return isolateProcessFacts(
                bundle = bundle,
                shopId = expectedShopId,
                orderId = orderId
            )
        }

        // Dine-in type or any non-null deskId requires desk context; a deskRecordId alone still
        // triggers the desk-record match below but not the deskId check.
        val deskContextRequired =
            OrderType.fromValue(order.orderType) == OrderType.DINE_IN ||
                order.deskId != null
        // 堂食、带桌台或引用开台记录的订单必须附带属于本店的开台记录快照。
        if (deskContextRequired || order.deskRecordId != null) {
            // Desk orders need a positive deskRecordId, and the bundle must carry the desk record
            // it names.
            val deskRecordId = order.deskRecordId?.takeIf { it > 0L }
                ?: reject("桌台订单缺少有效开台记录主键 orderId=$orderId")
            val deskRecord = bundle.deskRecord
                ?: reject("桌台订单缺少开台记录快照 orderId=$orderId recordId=$deskRecordId")
            ensureComplete(
                deskRecord.id == deskRecordId &&
                    deskRecord.deptId == expectedShopId
            ) { "桌台订单开台记录关联不完整 orderId=$orderId recordId=$deskRecordId" }
            if (deskContextRequired) {
                // 开台记录必须指向桌台，且与订单的桌台一致。
                val deskRecordDeskId = deskRecord.deskId
                // For example, an order with no deskId and a record with deskId 5 passes; order
                // desk 4 against record desk 5 rejects.
                val deskContextValid = deskRecordDeskId != null &&
                    (order.deskId == null || order.deskId == deskRecordDeskId)
                ensureComplete(deskContextValid) {
                    "桌台订单开台上下文不完整 orderId=$orderId recordId=$deskRecordId " +
                        "deskId=$deskRecordDeskId dinerNumber=${deskRecord.dinerNumber}"
                }
            }
        }

        // Non-void orders reach this point only after passing every check above.
        return isolateProcessFacts(
            bundle = bundle,
            shopId = expectedShopId,
            orderId = orderId
        )
    }

    // 只保留满足条件的流程记录；被丢弃的记录写入错误日志。
    private inline fun <T> List<T>.isolateProcessFactsValid(
        shopId: Long,
        orderId: Long,
        predicate: (T) -> Boolean
    ): List<T> = filter { row ->
        predicate(row).also { valid ->
            if (!valid) {
                // Dropped rows are only logged, so a bad process row does not fail the sync the
                // way other children do.
                CoreLogger.e(
                    "OrderSyncSnapshot",
                    "流程记录未复制 shopId=$shopId orderId=$orderId row=$row"
                )
            }
        }
    }

    /**
     * Filters in dependency order: links by owner, then processes (which may be admitted through
     * those links), then links again and tasks against the surviving process ids.
     */
    private fun isolateProcessFacts(
        bundle: OrderSyncBundle,
        shopId: Long,
        orderId: Long
    ): OrderSyncBundle {
        // Kept links supply process ids that let a process in even when its own orderId differs.
        val initialLinks = bundle.processPersistence.links.isolateProcessFactsValid(
            shopId = shopId,
            orderId = orderId
        ) {
            it.deptId == shopId &&
                it.orderId == orderId &&
                it.processId > 0L
        }
        val linkedProcessIds = initialLinks.mapTo(mutableSetOf()) { it.processId }
        // Every copy of a repeated id is dropped, not just the extras; for example, ids [3, 3, 4]
        // give {3}, so both rows with id 3 are removed.
        val duplicateProcessIds = bundle.processes
            .groupingBy { it.id }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        val processes = bundle.processes.isolateProcessFactsValid(
            shopId = shopId,
            orderId = orderId
        ) { process ->
            // 流程须属于本订单、被本订单的关联记录引用，或仅挂在本订单的开台记录上。
            val processOrderId = process.orderId
            // A process must name an order or a desk record, and any id it names must be positive.
            val recordId = process.recordId
            // A process is admitted if it has this order's id, is referenced by a kept link, or
            // has no order and hangs on this order's desk record.
            process.id > 0L &&
                process.id !in duplicateProcessIds &&
                process.deptId == shopId &&
                (processOrderId != null || recordId != null) &&
                (processOrderId == null || processOrderId > 0L) &&
                (recordId == null || recordId > 0L) &&
                (
                    processOrderId == orderId ||
                        process.id in linkedProcessIds ||
                        (
                            processOrderId == null &&
                                recordId != null &&
                                bundle.order.deskRecordId == recordId
                        )
                    )
        }
        // This set is built only from the processes that were kept and drives the second pass over
        // links and the task filter.
        val processIds = processes.mapTo(mutableSetOf()) { it.id }
        // This second pass drops links whose process was rejected above, so no kept link points at
        // a missing process.
        val links = initialLinks
            .isolateProcessFactsValid(shopId, orderId) { it.processId in processIds }
        // Tasks survive only if they belong to this shop and point at a kept process.
        val tasks = bundle.processPersistence.tasks.isolateProcessFactsValid(
            shopId = shopId,
            orderId = orderId
        ) { it.deptId == shopId && it.processId in processIds }
        // Boundaries are checked only for the shop, with no order or process link.
        val boundaries = bundle.processPersistence.boundaries.isolateProcessFactsValid(
            shopId = shopId,
            orderId = orderId
        ) { it.deptId == shopId }
        // Acknowledgements must match both the shop and this order.
        val acknowledgements = bundle.processPersistence.backendAcknowledgements
            .isolateProcessFactsValid(shopId, orderId) { it.deptId == shopId && it.orderId == orderId }
        // Every other field of the bundle, including all the child lists checked above, is carried
        // over unchanged.
        return bundle.copy(
            processes = processes,
            processPersistence = bundle.processPersistence.copy(
                links = links,
                boundaries = boundaries,
                tasks = tasks,
                backendAcknowledgements = acknowledgements
            )
        )
    }

    /**
     * The message lambda runs only on failure, so its string is built only when the bundle is
     * rejected.
     */
    private fun ensureComplete(condition: Boolean, lazyMessage: () -> String) {
        if (!condition) reject(lazyMessage())
    }

    private fun requireUniqueIds(ids: List<Long>, childName: String, orderId: Long) {
        // Any repeated value shrinks the distinct list, so one duplicate is enough to reject.
        if (ids.size != ids.distinct().size) {
            reject("订单同步快照包含重复$childName orderId=$orderId")
        }
    }

    private fun requireNonNegativeAmounts(
        orderId: Long,
        childName: String,
        values: List<BigDecimal?>,
        requireFirst: Boolean = false
    ) {
        // When requireFirst is set, an empty list or a null first value fails along with negative
        // amounts.
        val primaryAmountValid = !requireFirst || values.firstOrNull() != null
        ensureComplete(
            primaryAmountValid && values.all { amount -> amount == null || amount.signum() >= 0 }
        ) { "订单同步快照${childName}无效 orderId=$orderId" }
    }

    /**
     * Returning Nothing lets callers use reject on the right side of an elvis operator or as a
     * branch that never returns.
     */
    private fun reject(message: String): Nothing =
        throw OrderSyncSnapshotIncompleteException(message)
}
