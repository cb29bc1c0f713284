/*
 * Turns stored orders, committed order snapshots and the goods catalogue into UI states for the
 * start-order and order pages, and publishes finished states to OrderPageRuntimeCache. Each loader
 * captures a shop data token before reading and builds the state off the main thread. It then
 * checks the token again with ShopDataScope.requireUnchanged before anything is cached.
 * toOrderPageUiState is the hub: it gathers an order's raw rows into LoadedOrderPageState and
 * computes the settlement from the financially effective rows only. It maps every row, effective
 * or not, to dish lines through toOrderDishUiStateList. The start-order helpers turn goods,
 * packages and categories into products and category tabs, and packages get negative ui ids.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationDiscountCalculator
import com.selvero.xyxpos.core.data.goods.sortedByCateringXGoodsCategoryTreeOrder
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import com.selvero.xyxpos.core.data.order.operationCount
import com.selvero.xyxpos.core.data.order.refundOperationCount
import com.selvero.xyxpos.core.data.order.resolveOrderSettlementForDisplay
import com.selvero.xyxpos.core.data.order.withRecordedOrderAmounts
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderBatchSourceType
import com.selvero.xyxpos.pos.bean.order.OrderDiscountOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.toOrderDishBatchUiStateList
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategoryUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Prefers the stored service staff name and falls back to the name found by staff id when the
 * stored one is null or blank. With both missing, the result is an empty string; e.g. ("", "Waiter
 * 2") gives "Waiter 2".
 */
fun resolveOrderServiceStaffDisplayName(
    serviceStaffName: String?,
    staffNameFromId: String?
): String {
    return serviceStaffName.orEmpty().ifBlank { staffNameFromId.orEmpty() }
}

/**
 * Because this is an object, one mutex instance is shared by every caller in the process.
 */
object OrderPageStateFactory {

    private const val ORDER_DISH_SELECT_LOG_TAG = "OrderDishSelect"
    /**
     * Six loads with 80 ms between them means up to five waits, about 400 ms of delay, before
     * loadSubmittedOrderPageState gives up.
     */
    private const val SUBMITTED_ORDER_LOAD_ATTEMPTS = 6
    private const val SUBMITTED_ORDER_LOAD_RETRY_MILLIS = 80L

    /** Serializes start page loads so a waiting caller can reuse the state cached by the previous one. */
    private val startOrderStateLoadMutex = Mutex()

    /**
     * The lock covers reading, building and caching, so callers for different tables are
     * serialized as well.
     */
    suspend fun loadStartOrderPageState(tableName: String): StartOrderPageUiState = startOrderStateLoadMutex.withLock {
        // A cached entry for the table returns from the lock block before any token is captured or
        // the database is touched.
        OrderPageRuntimeCache.peekStartPage(tableName)?.let { return@withLock it }
        // Captured before the reads, so the later requireUnchanged call compares against the shop
        // that was current when reading began.
        val readToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        // Database reads run on the IO dispatcher; the snapshot feeds the build, and the source is
        // stored with the cached state.
        val (snapshot, source) = withContext(Dispatchers.IO) {
            prepareStartOrderCacheAndSource(database, readToken)
        }
        val selectedStaff = PosStaffSession.ensureCurrentStaff()
        // The UI mapping is CPU work, so it runs on the Default dispatcher.
        val uiState = withContext(Dispatchers.Default) {
            buildStartOrderPageUiState(snapshot, tableName, selectedStaff)
        }
        // Checked after all suspending work and before the cache write, so updateStartPage runs
        // only once the token check has passed.
        ShopDataScope.requireUnchanged(readToken)
        OrderPageRuntimeCache.updateStartPage(uiState, source)
        uiState
    }

    suspend fun loadOrderPageState(deskId: Long?): OrderPageUiState {
        CoreDatabaseManager.awaitInitialized()
        val readSource = OrderPageReadSource.capture()
        val shopId = readSource.shopToken.shopId
        // A null desk id returns an empty state without loading or caching, but only after the
        // database is initialized and the read source is captured.
        if (deskId == null) {
            return OrderRuntimeData.emptyOrderPageUiState()
        }

        // The order is loaded on the caller's dispatcher; only the UI mapping below moves to
        // Default.
        val order = OrderUtil.loadOrder(deskId)
        val state = order?.let {
            withContext(Dispatchers.Default) {
                it.toOrderPageUiState()
            }
        }
            ?: OrderRuntimeData.emptyOrderPageUiState()
        ShopDataScope.requireUnchanged(readSource.shopToken)

        // Runs even when the desk has no order, so the empty state is cached with a null order id,
        // unlike loadOrderPageStateByOrderId.
        OrderPageRuntimeCache.updateOrderPage(
            orderId = order?.id,
            uiState = state,
            expectedShopId = shopId,
            source = readSource,
        )
        return state
    }

    /** @return orderId 不存在时返回空状态 */
    suspend fun loadOrderPageStateByOrderId(orderId: Long?): OrderPageUiState {
        CoreDatabaseManager.awaitInitialized()
        val readSource = OrderPageReadSource.capture()
        val shopId = readSource.shopToken.shopId
        if (orderId == null) {
            return OrderRuntimeData.emptyOrderPageUiState()
        }

        val order = OrderUtil.loadOrderById(orderId)
        val state = order?.let {
            withContext(Dispatchers.Default) {
                it.toOrderPageUiState()
            }
        }
            ?: OrderRuntimeData.emptyOrderPageUiState()
        ShopDataScope.requireUnchanged(readSource.shopToken)

        // A missing order is returned as an empty state but never cached, so any cached entry for
        // that id is left as it is.
        if (order != null) {
            OrderPageRuntimeCache.updateOrderPage(orderId, state, shopId, readSource)
        }
        return state
    }

    /** Retries until the saved order can be read back with displayable content. */
    suspend fun loadSubmittedOrderPageState(orderId: Long): OrderPageUiState {
        var state = OrderRuntimeData.emptyOrderPageUiState()
        repeat(SUBMITTED_ORDER_LOAD_ATTEMPTS) { attempt ->
            state = loadOrderPageStateByOrderId(orderId)
            // A reload that returns another order's state, or a state without displayable content,
            // counts as a miss and triggers another attempt.
            if (state.orderId == orderId && state.hasDisplayableOrderContent) {
                return state
            }
            // There is no delay after the last attempt, so failure is reported right after the
            // sixth load.
            if (attempt < SUBMITTED_ORDER_LOAD_ATTEMPTS - 1) {
                delay(SUBMITTED_ORDER_LOAD_RETRY_MILLIS)
            }
        }
        // Kotlin's error throws IllegalStateException; the message carries the dish and settlement
        // item counts from the last attempt.
        error(
            "订单已保存但未读取到菜品明细，orderId=$orderId dishes=${state.dishes.size} items=${state.settlementItems.size}"
        )
    }

    /** Builds the state from the committed snapshot, reloading from storage when the local revision differs. */
    suspend fun loadCommittedOrderPageState(snapshot: OrderSyncBundle): OrderPageUiState {
        // Captured before building, so the same read source is cached together with the
        // snapshot-built state.
        val readSource = OrderPageReadSource.capture()
        val shopToken = readSource.shopToken
        val order = snapshot.order
        // require throws IllegalArgumentException when the snapshot belongs to a shop other than
        // the current token's, or carries a null or non-positive order id.
        require(order.deptId == shopToken.shopId && (order.id ?: 0L) > 0L)
        val state = withContext(Dispatchers.Default) {
            // The state is built from the snapshot passed in, not from storage; the revision check
            // below decides whether it is kept.
            order.toOrderPageUiState(snapshot)
        }
        ShopDataScope.requireUnchanged(shopToken)
        // Reading the stored order after the build shows whether storage has moved on while the
        // build ran.
        val localOrder = OrderUtil.loadOrderInfoById(requireNotNull(order.id))
        // Matching revisions keep the snapshot-built state and cache it. A different revision, or
        // no stored order while the snapshot has a revision, falls through to a full reload by id,
        // which does its own caching.
        return if (localOrder?.revision == order.revision) {
            // Checked again because the stored-order read suspended after the previous check.
            ShopDataScope.requireUnchanged(shopToken)
            OrderPageRuntimeCache.updateOrderPage(order.id, state, shopToken.shopId, readSource)
            state
        } else {
            loadOrderPageStateByOrderId(order.id)
        }
    }

    /**
     * Raw rows and settings for one order, before any filtering. orderItems and packageItems still
     * include rows whose batches are not financially effective; toOrderPageUiState filters those
     * out only for the settlement.
     */
    data class LoadedOrderPageState(
        val orderItems: List<OrderGoodsItemEntity>,
        val packageItems: List<OrderPackageItemEntity>,
        val orderDetails: List<OrderInfoDetailEntity>,
        val settlementConfig: OrderSettlementConfig,
        val settlementReceivedPayments: List<OrderSettlementPaymentLine>,
        val paymentHistory: List<OrderPaymentHistoryLine>,
        val taxRecords: List<OrderTaxRecordEntity>,
        val additionalRecords: List<OrderAdditionalRecordEntity>,
        val manualAdditionalFeeAmounts: Map<Long, BigDecimal>,
        val canSplitOrder: Boolean,
        val canAddDishes: Boolean,
        val settlementDiscount: OrderSettlementDiscount,
        val deskRecord: DeskRecordEntity?,
        val deskName: String
    )

    internal suspend fun OrderInfoEntity.toOrderPageUiState(
        committedSnapshot: OrderSyncBundle? = null,
    ): OrderPageUiState {
        /**
         * An order without an id yields the empty state without loading anything.
         */
        val orderId = id ?: return OrderRuntimeData.emptyOrderPageUiState()
        val loadedState = coroutineScope {
            loadOrderPageState(
                order = this@toOrderPageUiState,
                committedSnapshot = committedSnapshot,
                orderId = orderId,
            )
        }
        /**
         * Approval statuses are looked up once per detail id and shared by both filters below, so
         * goods and package rows of the same batch are kept or dropped together.
         */
        val approvalStatusByDetailId = OrderBatchFinancialPolicy.approvalStatusesByDetailId(loadedState.orderDetails)
        /**
         * Only these filtered rows feed the settlement and the settlement lists on the page. The
         * dish list further down is built from all rows, so batches the policy rejects still
         * appear as dishes without counting toward amounts.
         */
        val financialOrderItems = loadedState.orderItems.filter {
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatusByDetailId, true)
        }
        val financialPackageItems = loadedState.packageItems.filter {
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatusByDetailId, true)
        }
        val settlementConfig = loadedState.settlementConfig
        val settlementReceivedPayments = loadedState.settlementReceivedPayments
        val settlementDiscount = loadedState.settlementDiscount
        val deskRecord = loadedState.deskRecord
        /**
         * The diner count is at least 1: a missing desk record, a null count, 0 or a negative
         * count all become 1.
         */
        val resolvedDinerNumber = deskRecord?.dinerNumber?.coerceAtLeast(1) ?: 1
        val orderMemberId = vipMemId
        // The desk's member text only applies when the desk still points at the order's member.
        val resolvedMemberText =
            if (deskRecord?.memberId == orderMemberId) {
                deskRecord?.memberText.orEmpty()
            } else {
                ""
            }
        /**
         * An identity is looked up only for a positive member id; requireNotNull throws if such an
         * order has no deptId.
         */
        val memberIdentity = orderMemberId
            ?.takeIf { it > 0L }
            ?.let { memberId ->
                MemberRemoteRepository.peekMemberIdentity(
                    requireNotNull(deptId),
                    memberId
                )
            }
        /**
         * One money context, derived from the order, is passed to the settlement calculation, to
         * the received and revoked payment rows and to the page state.
         */
        val moneyCalculationContext = OrderMoneyCalculationContext.fromOrder(this@toOrderPageUiState)
        /**
         * Recomputed from the financially effective goods rows only; package rows are not part of
         * this input.
         */
        val recalculatedSettlementSummary = OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = financialOrderItems,
                dinerCount = resolvedDinerNumber,
                discount = settlementDiscount,
                receivedPayments = settlementReceivedPayments,
                config = settlementConfig,
                orderType = this@toOrderPageUiState.orderType,
                manualAdditionalFeeAmounts = loadedState.manualAdditionalFeeAmounts,
            ),
            money = moneyCalculationContext,
        )
        /**
         * The recorded summary lays the order's stored amounts and its tax and additional-fee
         * records over the recalculated one. It is also kept on the page as
         * recordedSettlementSummary.
         */
        val orderSettlementSummary = recalculatedSettlementSummary.withRecordedOrderAmounts(
            order = this@toOrderPageUiState,
            taxRecords = loadedState.taxRecords,
            additionalRecords = loadedState.additionalRecords,
        )
        /**
         * The lifecycle status read from orderStatus decides which of the two summaries is
         * displayed; every display text below comes from the chosen one.
         */
        val settlementSummary = resolveOrderSettlementForDisplay(
            lifecycle = OrderLifecycleStatus.fromStorageValue(orderStatus),
            recorded = orderSettlementSummary,
            calculated = recalculatedSettlementSummary,
        )
        /**
         * Read from the chosen summary and used only by the two fallbacks that show it when there
         * are no persisted item rows.
         */
        val savedDiscountedItemAmount = settlementSummary.discountedGoodsAmount
        /**
         * Children are keyed by package item id and reused by the dish mapping and by the page's
         * settlementPackageChildrenByItemId.
         */
        val packageChildrenMap = withContext(Dispatchers.Default) {
            packageChildrenByItemId(loadedState)
        }
        /**
         * Dishes are built from the unfiltered orderItems and packageItems, unlike the settlement.
         */
        val dishes = withContext(Dispatchers.Default) {
            loadedState.orderItems.toOrderDishUiStateList(
                orderDetails = loadedState.orderDetails,
                packageItems = loadedState.packageItems,
                packageChildrenMap = packageChildrenMap,
            )
        }

        /**
         * changeAmount is clamped to zero or above.
         * dinerDeskRecordId is set only for a desk record with no deskId. The member counts as
         * unavailable when its id is positive but there is neither desk text nor an identity.
         */
        return OrderPageUiState(
            orderId = orderId,
            orderRevision = revision ?: 0,
            lifecycleStatus = OrderLifecycleStatus.fromStorageValue(orderStatus),
            takeNo = takeNo,
            displayTitle = OrderPageTitlePolicy.resolve(
                orderType = orderType,
                deskName = loadedState.deskName,
                takeNo = takeNo,
                orderSn = orderSn,
                orderId = orderId,
            ),
            orderRemarkText = remark.orEmpty(),
            memberId = orderMemberId,
            memberTitle = resolveOrderMemberTitle(orderMemberId, resolvedMemberText, memberIdentity),
            memberTitleNeedsRefresh = (orderMemberId ?: 0L) > 0L && resolvedMemberText.isBlank() && memberIdentity == null,
            serviceStaffId = serviceStaffId,
            waiterName = resolveOrderServiceStaffDisplayName(
                serviceStaffName = serviceStaffName,
                staffNameFromId = serviceStaffId?.let { staffId ->
                    PosStaffSession.getLoginStaffAccounts().firstOrNull { it.id == staffId }?.name
                },
            ),
            quickOrderDeskRecordId = deskRecord?.takeIf { it.deskId == null }?.id,
            dishes = dishes,
            dishBatches = dishes.toOrderDishBatchUiStateList(),
            discountOptions = buildOrderDiscountOptions(),
            paymentMethods = settlementConfig.shopPayChannels,
            payChannels = settlementConfig.payChannels,
            selectedPaymentMethodId = null,
            billRows = settlementSummary.toBillRows(settlementDiscount.type),
            receivedRows = settlementReceivedPayments.toReceivedRows(moneyCalculationContext),
            revokedRows = loadedState.paymentHistory.toRevokedRows(moneyCalculationContext),
            totalDueText = settlementSummary.toTotalDueText(),
            receivedAmountText = settlementSummary.toReceivedAmountText(),
            remainingAmountText = settlementSummary.toRemainingAmountText(),
            remainingAmount = settlementSummary.remainingAmount,
            receivedAmount = settlementSummary.receivedAmount,
            confirmedChangeAmount = (changeAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO),
            orderedCountText = settlementSummary.toOrderedCountText(),
            totalAmountText = settlementSummary.toOrderDetailTotalAmountText(
                savedDiscountedItemAmount = savedDiscountedItemAmount,
                hasPersistedItems = loadedState.orderItems.isNotEmpty(),
            ),
            orderedItemCount = settlementSummary.orderedItemCount,
            orderedItemAmount = settlementSummary.resolveOrderDetailItemAmount(
                savedDiscountedItemAmount = savedDiscountedItemAmount,
                hasPersistedItems = loadedState.orderItems.isNotEmpty(),
            ),
            originalTotalAmountText = settlementSummary.toOriginalTotalAmountText(),
            settlementItems = financialOrderItems,
            settlementPackageItems = financialPackageItems,
            settlementPackageChildrenByItemId = packageChildrenMap,
            settlementConfig = settlementConfig,
            settlementDiscount = settlementDiscount,
            recordedSettlementSummary = orderSettlementSummary,
            settlementMoney = moneyCalculationContext,
            settlementReceivedPayments = settlementReceivedPayments,
            manualAdditionalFeeAmounts = loadedState.manualAdditionalFeeAmounts,
            canSplitOrder = loadedState.canSplitOrder,
            canAddDishes = loadedState.canAddDishes,
            settlementDinerCount = resolvedDinerNumber,
            orderType = this@toOrderPageUiState.orderType,
        )
    }

    /**
     * Builds the tab list in three parts. First comes a selected tab with id 0, a blank name and
     * the total product count. Then come enabled categories in tree order, and last come tabs for
     * the remaining category ids. A category's count includes its enabled descendants, and
     * zero-count categories are dropped; e.g. with child 4 under 3, two products in 3 and one in
     * 4, tab 3 reads "<name> 3" and tab 4 reads "<name> 1".
     */
    internal fun buildStartOrderCategories(
        products: List<StartOrderProductUiState>,
        categories: List<GoodsCategoryEntity>,
    ): List<StartOrderCategoryUiState> {
        val productCountByCategoryId = products.groupingBy { it.categoryId }.eachCount()
        // distinctBy keeps the first entry for a repeated id, so each category id gets at most one
        // tab.
        val enabledCategories = categories.filter { it.isEnabledCategory() }.distinctBy { it.id }
        val orderedCategories = enabledCategories.sortedByCateringXGoodsCategoryTreeOrder()
        val enabledCategoryIds = enabledCategories.map { it.id }.toSet()
        // Products pointing at unknown categories still get a tab of their own.
        val orphanCategoryIds = productCountByCategoryId.keys
            .filter { it != 0L && it !in enabledCategoryIds }
            .sorted()
        return buildList {
            // This tab's category set is empty and its count is products.size, so it counts every
            // product, including those in category 0 or an orphan category.
            add(StartOrderCategoryUiState(0L, "", true, emptySet(), null, products.size.toString()))
            for (category in orderedCategories) {
                // The set holds the category and all its enabled descendants, so the count sums
                // over the whole subtree.
                val categoryIds = enabledCategories.descendantCategoryIds(category.id)
                val productCount = categoryIds.sumOf { productCountByCategoryId[it] ?: 0 }
                if (productCount != 0) {
                    val name = category.name.orEmpty().ifBlank { "Category ${category.id}" }
                    // A parent id is kept only when it is positive and belongs to an enabled
                    // category; otherwise the tab has no parent.
                    val parentId = category.pid?.takeIf { it > 0L && it in enabledCategoryIds }
                    add(StartOrderCategoryUiState(category.id, "$name $productCount", false, categoryIds, parentId))
                }
            }
            // Each orphan tab covers only its own id and has no parent, with a generated label
            // such as "Category 12 3" for three products in category 12.
            for (categoryId in orphanCategoryIds) {
                val productCount = productCountByCategoryId[categoryId] ?: 0
                add(
                    StartOrderCategoryUiState(
                        categoryId,
                        "Category $categoryId $productCount",
                        false,
                        setOf(categoryId),
                        null,
                    )
                )
            }
        }
    }

    /**
     * A null status counts as enabled; only an explicit false disables the category.
     */
    private fun GoodsCategoryEntity.isEnabledCategory(): Boolean = status != false

    /**
     * A package is enabled only with a positive id, a status of exactly true, a positive deptId
     * and a non-null price of zero or more; a null status or price rejects it.
     */
    internal fun GoodsPackageEntity.isEnabledPackage(): Boolean {
        val packageDeptId = deptId
        if (id > 0L && status == true && packageDeptId != null && packageDeptId > 0L) {
            val packagePrice = price
            if (packagePrice != null && packagePrice >= BigDecimal.ZERO) {
                return true
            }
        }
        return false
    }

    /** Returns the category itself plus all of its descendants. */
    private fun List<GoodsCategoryEntity>.descendantCategoryIds(categoryId: Long): Set<Long> {
        // Children are grouped by parent, with a null or non-positive pid grouped under 0.
        // result.add returns false for an id already seen, so a parent cycle stops the recursion
        // instead of looping. The walk is depth-first from the category itself and visits only
        // categories in the receiver list, so from enabledCategories a disabled child and its
        // whole subtree are left out.
        val childrenByParentId = groupBy { category -> category.pid?.takeIf { it > 0L } ?: 0L }
        val result = LinkedHashSet<Long>()
        fun collect(id: Long) {
            if (result.add(id)) {
                childrenByParentId[id].orEmpty().forEach { collect(it.id) }
            }
        }
        collect(categoryId)
        return result
    }

    /**
     * Falls back to the saved discounted amount when there are no persisted item rows, the
     * summary's item amount is zero or less and the saved amount is positive. For example, no
     * rows, orderedItemAmount 0 and a saved 25 give "Total " plus the formatted 25; otherwise the
     * summary's own total text is used.
     */
    private fun OrderSettlementSummary.toOrderDetailTotalAmountText(
        savedDiscountedItemAmount: BigDecimal,
        hasPersistedItems: Boolean,
    ): String {
        if (!hasPersistedItems &&
            orderedItemAmount <= BigDecimal.ZERO &&
            savedDiscountedItemAmount > BigDecimal.ZERO
        ) {
            return "Total " + savedDiscountedItemAmount.toCurrencyText()
        }
        return toTotalAmountText()
    }

    /**
     * Uses the same condition as toOrderDetailTotalAmountText, so the page's item amount agrees
     * with the total text. Outside that case the result is the summary's discountedGoodsAmount,
     * not its orderedItemAmount.
     */
    private fun OrderSettlementSummary.resolveOrderDetailItemAmount(
        savedDiscountedItemAmount: BigDecimal,
        hasPersistedItems: Boolean,
    ): BigDecimal {
        if (!hasPersistedItems &&
            orderedItemAmount <= BigDecimal.ZERO &&
            savedDiscountedItemAmount > BigDecimal.ZERO
        ) {
            return savedDiscountedItemAmount
        }
        return discountedGoodsAmount
    }

    /**
     * Two fixed options, manual discount and free order, each with an empty second argument and a
     * string resource for its label; a new list is built for each page state.
     */
    private fun buildOrderDiscountOptions(): List<OrderDiscountOptionUiState> = listOf(
        OrderDiscountOptionUiState("manual_discount", "", R.string.pos_discount),
        OrderDiscountOptionUiState("free_order", "", R.string.pos_comp),
    )

    /**
     * The goods price, with null read as 0, gets the goods-level discount first, and the
     * specification branch below may replace it. Only specifications whose status is not false are
     * considered. Their ids go to the inventory lookup only when hasSpecification is true.
     */
    internal fun GoodsInfoEntity.toStartOrderProductUiState(snapshot: GoodsInfoCacheSnapshot): StartOrderProductUiState {
        var displayPrice = GoodsDiscountPriceCalculator.calculate(price ?: BigDecimal.ZERO, discountStatus, discountRate)
        val specificationEnabled = hasSpecification == true
        val goodsDiscountStatus = discountStatus
        val goodsDiscountRate = discountRate
        val enabledSpecifications = snapshot.specificationsByGoodsId[id].orEmpty().filter { it.status != false }
        if (specificationEnabled) {
            // With specifications, the cheapest discounted specification price is shown.
            enabledSpecifications
                .mapNotNull { specification ->
                    specification.price?.takeIf { it >= BigDecimal.ZERO }?.let {
                        // Each specification is priced from its own price and discount combined
                        // with the goods discount. A null or negative price skips it, and if none
                        // remain the goods price stays; e.g. specifications at 12 and 8 with no
                        // discounts show 8.
                        GoodsSpecificationDiscountCalculator.calculate(
                            it,
                            specification.discountStatus,
                            specification.discountRate,
                            goodsDiscountStatus,
                            goodsDiscountRate,
                        )
                    }
                }
                .minByOrNull { it.discountedPrice }
                ?.let { displayPrice = it }
        }
        val specificationIds = if (specificationEnabled) enabledSpecifications.map { it.id } else emptyList()
        val goodsUnitId = unitId
        // The unit name is null when the goods has no unitId or no unit in the snapshot matches
        // it.
        val unitName = snapshot.units.firstOrNull { unit -> goodsUnitId != null && unit.id == goodsUnitId }?.name
        // Blank strings become null, and minCount and incrementCount fall back to 1 when null or
        // not positive. ingredientMaxCount is kept only when ingredientLimit is true and the value
        // is positive. The original price text is set only when the price is discounted.
        return StartOrderProductUiState(
            id,
            categoryId ?: 0L,
            name.orEmpty(),
            displayPrice.discountedPrice,
            displayPrice.discountedPrice.toCurrencyText(withSpace = true),
            unitName,
            null,
            null,
            null,
            remark?.takeIf { it.isNotBlank() },
            id.toProductTintArgb(),
            description?.takeIf { it.isNotBlank() },
            displayPrice.originalPrice,
            displayPrice.originalPrice.takeIf { displayPrice.isDiscounted }?.toCurrencyText(withSpace = true),
            displayPrice.isDiscounted,
            displayPrice.discountRate,
            cover?.trim()?.takeIf { it.isNotBlank() },
            GoodsInventoryManager.loadProductAvailableCount(id, specificationIds),
            code?.takeIf { it.isNotBlank() },
            unitId,
            stallId,
            specificationEnabled,
            hasIngredient == true,
            ingredientLimit == true,
            ingredientMaxCount?.takeIf { ingredientLimit == true && it > 0 },
            hasPractice == true,
            requiredPractice == true,
            practiceMultiple == true,
            weightDishes == true,
            minCount?.takeIf { it > 0 } ?: 1,
            incrementCount?.takeIf { it > 0 } ?: 1,
        )
    }

    /**
     * requireNotNull throws IllegalArgumentException for a package without a price, and
     * isEnabledPackage rejects such packages. The product carries a negative ui id, e.g. package 5
     * becomes -6, and its real id as targetId. The id is capped below Long.MAX_VALUE so adding 1
     * cannot overflow.
     */
    internal fun GoodsPackageEntity.toStartOrderProductUiState(snapshot: GoodsInfoCacheSnapshot): StartOrderProductUiState {
        val packagePrice = requireNotNull(price) { "可售套餐缺少价格 packageId=$id" }
        val uiId = toPackageProductUiId()
        // A null items json, caused by any unusable package row, leaves the product with no
        // package children.
        val packageItemsJson = buildPackageItemsJson(snapshot)
        return StartOrderProductUiState(
            uiId,
            categoryId ?: 0L,
            name.orEmpty(),
            packagePrice,
            packagePrice.toCurrencyText(withSpace = true),
            remarkText = description?.takeIf { it.isNotBlank() },
            imageTintArgb = uiId.toProductTintArgb(),
            coverUrl = cover?.trim()?.takeIf { it.isNotBlank() },
            availableCount = resolvePackageAvailableCount(snapshot),
            code = code?.takeIf { it.isNotBlank() },
            isPackage = true,
            targetId = id,
            packageItemsJson = packageItemsJson,
            packageChildren = packageItemsJson?.toOrderPackageChildUiStates().orEmpty(),
        )
    }

    /**
     * The available count is computed from the package's goods rows in the snapshot; a package
     * with none passes an empty list.
     */
    private fun GoodsPackageEntity.resolvePackageAvailableCount(snapshot: GoodsInfoCacheSnapshot): BigDecimal =
        GoodsInventoryManager.loadPackageAvailableCount(
            id,
            deptId,
            snapshot.packageGoodsByPackageId[id].orEmpty(),
        )

    /** Returns null unless every package goods row resolves to a sellable goods item of the same shop. */
    private fun GoodsPackageEntity.buildPackageItemsJson(snapshot: GoodsInfoCacheSnapshot): String? {
        val shopId = deptId ?: return null
        val goodsById = snapshot.goodsById
        val packageGoods = snapshot.packageGoodsByPackageId[id].orEmpty()
        // A row is kept only if it belongs to this package and shop and has a positive id, goodsId
        // and quantity. It must also point at goods in the snapshot with status true, the same
        // shop and a non-null, non-negative price. The goods' stall id is copied along.
        val items = packageGoods.mapNotNull { packageGoodsEntity ->
            if (packageGoodsEntity.deptId != shopId || packageGoodsEntity.packageId != id) {
                return@mapNotNull null
            }
            val itemId = packageGoodsEntity.id.takeIf { it > 0L } ?: return@mapNotNull null
            val goodsId = packageGoodsEntity.goodsId?.takeIf { it > 0L } ?: return@mapNotNull null
            val quantity = packageGoodsEntity.quantity?.takeIf { it > 0 } ?: return@mapNotNull null
            val goods = goodsById[goodsId]?.takeIf { it.status == true && it.deptId == shopId }
                ?: return@mapNotNull null
            val goodsName = goods.name.orEmpty()
            val goodsPrice = goods.price?.takeIf { it >= BigDecimal.ZERO } ?: return@mapNotNull null
            OrderPackageGoodsSnapshotParser.Item(itemId, goodsId, goodsName, quantity, goodsPrice, goods.stallId)
        }
        // Comparing sizes turns any skipped row into null for the whole package; a package with no
        // rows passes the check and encodes an empty list.
        return items.takeIf { it.size == packageGoods.size }?.let { OrderPackageGoodsSnapshotParser.encode(it) }
    }

    /** Packages get negative ids so they never collide with goods ids. */
    private fun GoodsPackageEntity.toPackageProductUiId(): Long =
        -(id.coerceAtMost(Long.MAX_VALUE - 1) + 1L)

    /**
     * Maps every goods row that has a batch to one dish line, in input order, and only logs
     * duplicate ui ids. Rows with a null id are matched to a package item by a key of detail id,
     * id, name and create time, comparing the row's goodsId with the package's packageId. For
     * example, a row with detail 7, goods 3 and name "Set A" matches the package item with detail
     * 7, package 3 and the same name and create time.
     */
    internal fun List<OrderGoodsItemEntity>.toOrderDishUiStateList(
        orderDetails: List<OrderInfoDetailEntity>,
        packageItems: List<OrderPackageItemEntity>,
        packageChildrenMap: Map<Long, List<OrderPackageChildUiState>>,
    ): List<OrderDishUiState> {
        // Details without an id are left out of the lookup; for repeated ids, toMap keeps the last
        // one.
        val detailsById = orderDetails.mapNotNull { detail -> detail.id?.let { it to detail } }.toMap()
        // associateBy keeps the last package item when two share a key.
        val packageItemsByKey = packageItems.associateBy { it.toSettlementLineKey() }
        val dishes = mapIndexedNotNull { index, item ->
            val uiId = item.resolveOrderDishUiId(index)
            val operationCount = item.operationCount
            val refundOperationCount = item.refundOperationCount
            // Lines that only carry refunds are shown with their refunded quantity.
            val refundOnly = operationCount == 0 && refundOperationCount > 0
            // For example, operationCount 0 and refundOperationCount 2 give displayCount 2 and
            // fullyRefunded true, while operationCount 3 displays 3 whatever the refunds.
            val displayCount = if (refundOnly) refundOperationCount else operationCount
            // The quantity is swapped so the amount and quantity calculators use the refund count.
            val displayItem = if (refundOnly) item.copy(quantity = item.refundCount) else item
            val detailId = item.detailId
            // The check comes after the ui id is built from the original index, so dropping this
            // row does not change the ids of the rows after it.
            if (detailId == null) {
                CoreLogger.e(
                    ORDER_DISH_SELECT_LOG_TAG,
                    "已下单菜品缺少真实批次，无法归属 item=$item",
                )
                return@mapIndexedNotNull null
            }
            // A missing detail is tolerated: lot time falls back to the detail's createTime and
            // then to an empty string, and lot number falls back to 0. createBy becomes empty, and
            // source and approval status are resolved from null.
            val detail = detailsById[detailId]
            val lotTime = detail?.lotTime?.takeIf { it.isNotBlank() }
                ?: detail?.createTime?.takeIf { it.isNotBlank() }
                ?: ""
            val lotNumber = detail?.lotNum ?: 0
            // Both amounts use displayItem and displayCount, so a refund-only line shows the
            // refunded amount.
            val lineAmount = OrderGoodsAmountCalculator.lineAmount(displayItem, displayCount)
            val originalLineAmount = OrderGoodsAmountCalculator.originalLineAmount(displayItem, displayCount)
            // Only rows without an id are looked up as package lines; rows with an id get no
            // package item and no children.
            val packageItem = item.takeIf { it.id == null }
                ?.toSettlementLineKey()
                ?.let { packageItemsByKey[it] }
            val specName = item.specName?.takeIf { it.isNotBlank() }
            val practiceText = OrderItemOptionDisplayFormatter.practiceText(item.practiceItems)
            val ingredientText = OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)
            val remark = item.remark?.takeIf { it.isNotBlank() }
            val createBy = detail?.createBy.orEmpty()
            val sourceType = OrderBatchSourceType.fromValue(detail?.source)
            val approvalStatus = OrderApprovalStatus.fromValue(detail?.approveStatus)
            // The refusal remark is taken only when the batch's approveStatus is exactly "REFUSE".
            val refuseRemark = detail?.takeIf { it.approveStatus == "REFUSE" }?.remark
            val quantityText = OrderGoodsAmountCalculator.quantityText(displayItem, displayCount)
            val amountText = lineAmount.toCurrencyText()
            // optionFormats, optionFormatResIds and detailLineArguments are built from the same
            // three conditions in the same order, so entry i of each list belongs to the same
            // option. Changing one list without the others misaligns them.
            val optionFormats = buildList {
                if (specName != null) add("规格：{0}")
                if (practiceText != null) add("做法：{0}")
                if (ingredientText != null) add("加料：{0}")
            }
            val packageChildren = packageItem?.id?.let { packageChildrenMap[it] }.orEmpty()
            val remarkFormat = if (remark != null) "备注：{0}" else ""
            // The original price text appears only when the original amount is strictly higher
            // than the charged one.
            val originalAmountText = originalLineAmount.takeIf { it > lineAmount }?.toCurrencyText()
            val optionFormatResIds = buildList {
                if (specName != null) add(com.selvero.xyxpos.core.R.string.print_variant_format)
                if (practiceText != null) add(com.selvero.xyxpos.core.R.string.core_common_preparation_format)
                if (ingredientText != null) add(com.selvero.xyxpos.core.R.string.core_common_extras_format)
            }
            val remarkFormatResId = if (remark != null) com.selvero.xyxpos.core.R.string.print_note_format else null
            // operationCount is clamped to 0 or more here, while displayCount is passed as
            // computed; every line starts unselected.
            OrderDishUiState(
                uiId,
                item.id,
                packageItem?.id,
                detailId,
                lotNumber,
                lotTime,
                createBy,
                sourceType,
                approvalStatus,
                refuseRemark,
                item.goodsId,
                item.name.orEmpty(),
                quantityText,
                amountText,
                optionFormats,
                operationCount.coerceAtLeast(0),
                packageChildren,
                displayCount,
                remarkFormat,
                originalPriceText = originalAmountText,
                fullyRefunded = refundOnly,
                selected = false,
                detailLineResIds = optionFormatResIds,
                remarkTextResId = remarkFormatResId,
                detailLineArguments = listOfNotNull(specName, practiceText, ingredientText),
                remarkTextArgument = remark,
            )
        }
        // Duplicate ui ids are logged once per id, listing each duplicate's item, batch and goods
        // ids; the list is returned unchanged.
        dishes.groupBy { it.id }
            .filterValues { it.size > 1 }
            .forEach { (uiId, duplicates) ->
                val duplicateDescriptions = duplicates.map {
                    "itemId=${it.itemId},batchId=${it.batchId},goodsId=${it.goodsId}"
                }
                CoreLogger.w(
                    ORDER_DISH_SELECT_LOG_TAG,
                    "发现重复已点菜品 uiId=$uiId duplicates=$duplicateDescriptions",
                )
            }
        return dishes
    }

    /**
     * Both keys hold the detail id, then goodsId or packageId, then name and create time, with
     * nulls written as 0 or an empty string. A goods row and a package item therefore match only
     * when all four parts agree.
     */
    private fun OrderGoodsItemEntity.toSettlementLineKey(): String =
        "${detailId ?: 0L}|${goodsId ?: 0L}|${name.orEmpty()}|${createTime.orEmpty()}"

    private fun OrderPackageItemEntity.toSettlementLineKey(): String =
        "${detailId ?: 0L}|${packageId ?: 0L}|${name.orEmpty()}|${createTime.orEmpty()}"

    /**
     * A persisted id gives "dish_item_<id>". Otherwise goodsId is used, or 0 when it is null too,
     * plus the row's position: goods 3, detail 7 and index 2 give "dish_batch_7_3_2", and without
     * a detail "dish_3_2". Position-based ids change when rows are reordered.
     */
    private fun OrderGoodsItemEntity.resolveOrderDishUiId(index: Int): String {
        id?.let { return "dish_item_$it" }
        val fallbackId = goodsId ?: id ?: 0L
        val batchId = detailId
        if (batchId != null) {
            return "dish_batch_${batchId}_${fallbackId}_$index"
        }
        return "dish_${fallbackId}_$index"
    }

    private fun OrderGoodsItemEntity.resolveDisplayUnitPrice(): BigDecimal {
        val unitPrice = if (discountStatus == true) {
            discountPrice ?: price ?: BigDecimal.ZERO
        } else {
            price ?: BigDecimal.ZERO
        }
        return unitPrice + (practiceAmount ?: BigDecimal.ZERO) + (ingredientAmount ?: BigDecimal.ZERO)
    }

    private fun OrderGoodsItemEntity.resolveOriginalDisplayUnitPrice(): BigDecimal =
        (price ?: BigDecimal.ZERO) + (practiceAmount ?: BigDecimal.ZERO) + (ingredientAmount ?: BigDecimal.ZERO)

    /** Picks a stable placeholder tint from the product id. */
    private fun Long.toProductTintArgb(): Long {
        val palette = listOf(
            4293306748L,
            4290041758L,
            4291338362L,
            4286470727L,
            4292200377L,
            4290283872L,
            4288308537L,
            4291867226L,
            4287258696L,
            4292189031L,
        )
        // The double modulo keeps the index in range for negative ids such as package ui ids. For
        // example, -6 % 10 is -6, adding 10 gives 4, and 4 % 10 stays 4, so the same id always
        // picks the same entry.
        return palette[((this % palette.size + palette.size) % palette.size).toInt()]
    }

    /**
     * Formatting goes through CoreMoneyFormatter; withSpace is false for order lines and totals
     * and true for start-order product prices.
     */
    private fun BigDecimal.toCurrencyText(withSpace: Boolean = false): String =
        CoreMoneyFormatter.format(this, withSpace)
}
