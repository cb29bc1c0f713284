/*
 * Turns one KDS source snapshot into the complete screen state for one render. buildScreenUiState
 * first deduplicates orders, package records and work items. It then keeps only admitted,
 * non-cancelled orders and their approved batches that fall inside the display window, and stamps
 * each work item with its batch creation time. The items pass through the service, quick-filter,
 * stage, station and search filters in that order, and the result feeds order cards, dish columns
 * or merged dish groups, depending on the page mode. Timeout speech candidates and the next
 * refresh instants are computed alongside. The object keeps no mutable state, and `now` is the
 * single clock reading used for every time value in one state.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsNoticeItem
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.kds.KdsOrderTimeWindow
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.widght.toElapsedDurationCoreText
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.kds.bean.KdsBottomQueueChipUiState
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsDishCardUiState
import com.selvero.xyxpos.kds.bean.KdsDishColumnUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState
import com.selvero.xyxpos.kds.bean.KdsOrderCardKey
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsOrderSelectionUiState
import com.selvero.xyxpos.kds.bean.KdsOrderServiceType
import com.selvero.xyxpos.kds.bean.KdsPageMode
import com.selvero.xyxpos.kds.bean.KdsPriorityLevel
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsQuickFilterUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsSearchUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsStageTabUiState
import com.selvero.xyxpos.kds.bean.KdsTimeoutSpeechCandidate
import com.selvero.xyxpos.kds.bean.KdsViewTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabUiState
import java.math.BigDecimal
import java.util.Date
import com.selvero.xyxpos.core.R as CoreR

object KdsUiStateFactory {

    private const val TAG = "KdsUiStateFactory"
    /**
     * Number of columns that distributeToDishColumns fills in dish mode; each card goes to exactly
     * one of these columns.
     */
    private const val DISH_MODE_COLUMN_COUNT = 6
    /**
     * These three constants feed estimateDishCardHeightWeight: each card starts at this base
     * weight, a title longer than the single-line limit counts as two lines, and each option line
     * costs one unit per started block of the option-line limit characters.
     */
    private const val DISH_CARD_BASE_HEIGHT_WEIGHT = 3
    private const val DISH_CARD_SINGLE_LINE_TITLE_LIMIT = 8
    private const val DISH_CARD_OPTION_LINE_LIMIT = 11

    /**
     * Picks the freshest of several records that share an id: updateTime first, then createTime,
     * then id. Times compare as strings, so this relies on the stored text sorting
     * chronologically. A null time sorts as "", so a record with any time beats one with none.
     */
    private val orderFreshnessComparator = compareBy<OrderInfoEntity>(
        { it.updateTime ?: "" },
        { it.createTime ?: "" },
        { it.id ?: 0L }
    )

    /**
     * Same ordering applied to work items, used to choose one survivor per deduplicateKey.
     */
    private val goodsFreshnessComparator = compareBy<KdsWorkItem>(
        { it.updateTime ?: "" },
        { it.createTime ?: "" },
        { it.id ?: 0L }
    )

    /**
     * Same ordering for package records that share an id, applied before they are converted into
     * work items.
     */
    private val packageFreshnessComparator = compareBy<OrderPackageItemEntity>(
        { it.updateTime ?: "" },
        { it.createTime ?: "" },
        { it.id ?: 0L }
    )

    /**
     * Single entry point that builds the whole screen. It throws IllegalArgumentException when an
     * order that reaches the admission check has no id or no payment summary. The selected stage,
     * view and filters are treated as requests: the quick filter and the merged dish selection may
     * be replaced by valid ones.
     */
    fun buildScreenUiState(
        snapshot: KdsSourceSnapshot,
        selectedStage: KdsStageTabType,
        selectedView: KdsViewTabType,
        selectedServiceFilter: KdsServiceFilterType,
        selectedQuickFilter: KdsQuickFilterType,
        searchState: KdsSearchUiState = KdsSearchUiState(),
        timeoutSettings: KdsTimeoutSettings = KdsTimeoutSettings(),
        stationSettings: KdsStationSettings = KdsStationSettings(),
        workResponsibilities: Set<KdsWorkResponsibility> = KdsWorkResponsibility.defaultSet(),
        stationDisplayName: String = "",
        selectedMergedDishGroupKey: String? = null,
        now: Date = Date()
    ): KdsScreenUiState {
        // Deduplication runs before any filter so that every count, badge and card sees one record
        // per id.
        val preparedSnapshot = deduplicateForKds(snapshot, stationSettings)
        val displayRangeMillis = stationSettings.displayRangeMillis()
        // Lower bound handed to KdsOrderTimeWindow.includes. With now.time = 10,000,000 and a
        // display range of 3,600,000 ms, the cutoff is 6,400,000, and batches resolved to earlier
        // instants are counted as expired.
        val displayRangeCutoffMillis = now.time - displayRangeMillis
        // Order gate, applied in this sequence: not deleted, a positive department (a null deptId
        // counts as 0 and is dropped), not held, admitted by KdsOrderAdmissionPolicy, and not
        // cancelled. Because the held check comes before the admission check, an order with a null
        // id reaches the admission step and throws there.
        val displayedOrders = preparedSnapshot.orders
            .filter { !it.isDeleted && (it.deptId ?: 0L) > 0L }
            .filter { it.id !in preparedSnapshot.heldOrderIds }
            .filter { order ->
                val orderId = order.id
                    ?: throw IllegalArgumentException("KDS 候选订单缺少订单 ID")
                // deduplicateForKds narrowed the payment map to the surviving order ids, so a
                // missing entry here means the snapshot has no summary for this order, and the
                // whole build fails instead of skipping the order.
                val paymentStatus = preparedSnapshot.paymentStatusesByOrderId[orderId]
                    ?: throw IllegalArgumentException("KDS 候选订单缺少支付汇总 orderId=$orderId")
                // Admission can depend on scan-order rules and on the order's payment summary
                // together, so both are passed along with the order.
                KdsOrderAdmissionPolicy.canEnterKds(order, preparedSnapshot.scanOrderRules, paymentStatus)
            }
            .filterNot(::isCancelledForKds)
        // Lookup from order id to admitted order. Every later step that needs an order goes
        // through this map, so items of orders filtered out above resolve to null.
        val flowOrderMap = displayedOrders.mapNotNull { order -> order.id?.let { it to order } }.toMap()
        // Diagnostic counters filled while batches are scanned; they only appear in the RESULT log
        // line.
        var invalidBatchTimeCount = 0
        var expiredBatchCount = 0
        // Approved batches of admitted orders that still fall inside the display range
        val flowBatchMap = preparedSnapshot.batches.mapNotNull { batch ->
            val batchId = batch.id ?: return@mapNotNull null
            // A batch survives only if its order passed the order gate above.
            val order = flowOrderMap[batch.orderId] ?: return@mapNotNull null
            // It must also have a positive id, belong to the same department as its order, and
            // carry approveStatus exactly "PASS"; any other value, including null, drops the
            // batch.
            if (batchId <= 0 || batch.deptId != order.deptId || batch.approveStatus != "PASS") return@mapNotNull null
            // The batch instant comes from createTime, with lotTime also passed in. When neither
            // yields a time, the batch is counted as invalid and dropped, because without it no
            // elapsed time could be computed.
            val batchCreatedAtMillis = KdsOrderTimeWindow.resolveBatchMillis(batch.createTime, batch.lotTime)
                ?: run {
                    invalidBatchTimeCount++
                    return@mapNotNull null
                }
            // A batch that falls outside the display window is counted as expired and leaves the
            // flow. All its items disappear with it, since items are joined to batches below.
            if (!KdsOrderTimeWindow.includes(batchCreatedAtMillis, displayRangeCutoffMillis)) {
                expiredBatchCount++
                return@mapNotNull null
            }
            // Keyed by batch id, because work items point at their batch through detailId.
            batchId to (batch to batchCreatedAtMillis)
        }.toMap()
        // A work item stays only if its detailId names a surviving batch, its orderId equals the
        // batch's order, and the department of its goods (or, failing that, of its package) equals
        // the batch's department.
        val goodsFlowItems = preparedSnapshot.items.mapNotNull { item ->
            val (batch, batchCreatedAtMillis) = flowBatchMap[item.detailId] ?: return@mapNotNull null
            val goodsDeptId = item.goods?.deptId ?: item.packageItem?.deptId
            if (item.orderId != batch.orderId || goodsDeptId != batch.deptId) return@mapNotNull null
            // The batch creation time is copied onto the item. resolveElapsedStartMillis reads it
            // back, so every elapsed time, timeout and sort in this object starts from it.
            item.copy(batchCreatedAtMillis = batchCreatedAtMillis)
        }
        val deskNameMap = preparedSnapshot.deskNamesByOrderId
        // Items whose order is absent from the map are matched with a null order, so the ALL
        // filter keeps them and the type filters judge them by OrderType.fromValue(null).
        val serviceFilteredItems = goodsFlowItems.filter { matchesServiceFilter(flowOrderMap[it.orderId], selectedServiceFilter) }
        // Batch number labels for order cards. Unlike flowBatchMap, there is no approval or
        // time-window check here: any batch of an admitted order in the same department with a
        // lotNum gets a label.
        val flowBatchLabelMap = preparedSnapshot.batches.mapNotNull { batch ->
            val batchId = batch.id ?: return@mapNotNull null
            val orderId = batch.orderId ?: return@mapNotNull null
            val order = flowOrderMap[orderId] ?: return@mapNotNull null
            if (batch.deptId != order.deptId) return@mapNotNull null
            batch.lotNum?.let { OrderBatchKey(orderId, batchId) to it }
        }.toMap()
        // The batch with lotNum 1 is treated as each order's first batch; the ADD_DISH filter
        // marks every item outside it as an added dish.
        val firstBatchKeyMap = buildFirstBatchKeyMap(preparedSnapshot.batches)
        // Which completed sub-filters exist depends on the station's work responsibilities; the
        // same list drives both the counts and the resolution below.
        val completedQuickFilters = KdsQuickFilterSelectionPolicy.completedFiltersFor(workResponsibilities)
        // Counts are computed for every filter of the stage before a filter is chosen, because
        // KdsQuickFilterSelectionPolicy.resolve receives these counts when it picks the effective
        // filter.
        val quickFilterCounts = quickFilterTypesForStage(selectedStage, completedQuickFilters).associateWith { quickFilterType ->
            countQuickFilterUnits(
                items = serviceFilteredItems,
                orderMap = flowOrderMap,
                selectedStage = selectedStage,
                selectedView = selectedView,
                quickFilterType = quickFilterType,
                firstBatchKeyMap = firstBatchKeyMap,
                timeoutSettings = timeoutSettings,
                stationSettings = stationSettings,
                now = now
            )
        }
        // The requested filter is replaced when the policy rejects it for this stage, these counts
        // or the available completed filters. Everything below uses the effective filter, never
        // the requested one.
        val effectiveSelectedQuickFilter = KdsQuickFilterSelectionPolicy.resolve(
            selectedStage = selectedStage,
            requestedFilter = selectedQuickFilter,
            filterCounts = quickFilterCounts,
            availableCompletedFilters = completedQuickFilters
        )
        // Despite its name, this list is filtered only by service type and quick filter. The
        // stage, station and active-queue checks happen next, in filterStageItems.
        val stageMatchedItems = serviceFilteredItems.filter {
            matchesQuickFilter(it, effectiveSelectedQuickFilter, firstBatchKeyMap, timeoutSettings, now)
        }
        // Badges are counted for every stage from the service-filtered items, so they ignore the
        // quick filter and the search query. In ORDER view a badge counts distinct orders, in DISH
        // view it counts items.
        val stageTabCounts = KdsStageTabType.entries.associateWith { stage ->
            val stageItems = filterStageBadgeItems(serviceFilteredItems, flowOrderMap, stage, stationSettings, workResponsibilities)
            countDisplayUnits(stageItems, selectedView)
        }
        val visibleItems = filterStageItems(
            items = stageMatchedItems,
            orderMap = flowOrderMap,
            selectedStage = selectedStage,
            stationSettings = stationSettings
        )
        // Search runs last, on the applied query only, so typing without applying does not change
        // what is shown.
        val searchedItems = KdsSearchPolicy.filterItems(
            items = visibleItems,
            orderMap = flowOrderMap,
            deskNamesByOrderId = deskNameMap,
            query = searchState.appliedQuery
        )
        val pageMode = resolvePageMode(selectedView, stationSettings.mergeSameDishEnabled)
        // Merged groups are built in every page mode because the selected group key is resolved
        // against them. The panels and tiles use them only in MERGED_DISH mode.
        val mergedGroupStates = buildMergedGroupStates(
            stageMatchedItems = searchedItems,
            selectedStage = selectedStage,
            orderMap = flowOrderMap,
            deskNamesByOrderId = deskNameMap,
            timeoutSettings = timeoutSettings,
            now = now
        )
        val rawSelectedMergedDishGroupKey = selectedMergedDishGroupKey
        // A null or stale key falls back to the first group, which has the highest priority
        // because the groups are sorted; with no groups the key becomes null and no panel is
        // selected.
        val effectiveSelectedMergedDishGroupKey = if (
            rawSelectedMergedDishGroupKey == null ||
            mergedGroupStates.none { it.groupKey == rawSelectedMergedDishGroupKey }
        ) {
            mergedGroupStates.firstOrNull()?.groupKey
        } else {
            rawSelectedMergedDishGroupKey
        }
        val mergedDishDetailPanelList = if (pageMode == KdsPageMode.MERGED_DISH) {
            mergedGroupStates.map { it.toDetailPanelUiState() }
        } else {
            emptyList()
        }
        // Order cards are built only in ORDER mode; the bottom queue chips are derived from them,
        // so the chips are empty in the other modes.
        val orderColumns = if (pageMode == KdsPageMode.ORDER) {
            buildOrderCards(
                stageMatchedItems = searchedItems,
                selectedStage = selectedStage,
                completedFilter = effectiveSelectedQuickFilter,
                orderMap = flowOrderMap,
                deskNamesByOrderId = deskNameMap,
                batchNumberMap = flowBatchLabelMap,
                timeoutSettings = timeoutSettings,
                now = now
            )
        } else {
            emptyList()
        }
        // Timeout alerts start again from goodsFlowItems. They ignore the service, quick-filter,
        // stage and search choices, so speech and the next refresh cover the whole station,
        // whatever tab is open.
        val activeGoodsFlowItems = filterItemsByStation(goodsFlowItems, stationSettings)
        // Each item's stage maps to the responsibility that handles it. COMPLETED maps to null,
        // which no responsibility set contains, so completed items never produce alerts. Items of
        // closed orders and items with zero effective quantity are excluded as well.
        val activeStageItems = activeGoodsFlowItems.filter {
            workResponsibilities.contains(
                when (toStageTabType(it)) {
                    KdsStageTabType.WAIT_GARNISH -> KdsWorkResponsibility.GARNISH
                    KdsStageTabType.WAIT_COOKING -> KdsWorkResponsibility.COOKING
                    KdsStageTabType.WAIT_PASS -> KdsWorkResponsibility.PASS
                    KdsStageTabType.COMPLETED -> null
                }
            ) && isActiveForKdsQueue(it, toStageTabType(it), flowOrderMap[it.orderId])
        }
        // One candidate per (order, batch) pair. Groups without a batch id, without a known order
        // or without a shop (department) id are skipped.
        val timeoutSpeechCandidates = activeStageItems
            .groupBy { it.orderId to it.detailId }
            .mapNotNull { (key, items) ->
                val (groupOrderId, groupDetailId) = key
                val detailId = groupDetailId ?: return@mapNotNull null
                val order = flowOrderMap[groupOrderId] ?: return@mapNotNull null
                val shopId = order.deptId ?: return@mapNotNull null
                // The group's priority comes from its longest-waiting item, so one late item
                // raises the alert for the whole batch.
                val priority = resolvePriority(items, timeoutSettings, now)
                // Never fails here: a group whose order id is null finds no order in flowOrderMap
                // and has already been skipped.
                val orderId = requireNotNull(groupOrderId)
                // The spoken table name falls back from the desk name to takeNo and then to "#"
                // plus the order id. Blank values count as missing at each step.
                KdsTimeoutSpeechCandidate(
                    shopId = shopId,
                    orderId = orderId,
                    detailId = detailId,
                    tableName = deskNameMap[orderId].orEmpty()
                        .ifBlank { order.takeNo.orEmpty().ifBlank { "#$orderId" } },
                    event = when (priority) {
                        // A NORMAL group still becomes a candidate, but with a null event.
                        KdsPriorityLevel.NORMAL -> null
                        KdsPriorityLevel.WARNING -> KdsNoticeAction.TIMEOUT_WARNING
                        KdsPriorityLevel.URGENT -> KdsNoticeAction.TIMEOUT
                        KdsPriorityLevel.CRITICAL -> KdsNoticeAction.TIMEOUT_SERIOUS
                    },
                    items = items.map { item ->
                        KdsNoticeItem(
                            itemId = requireNotNull(item.id),
                            detailId = detailId,
                            name = item.name.orEmpty(),
                            quantity = requireNotNull(item.quantity),
                            process = when (toStageTabType(item)) {
                                KdsStageTabType.WAIT_GARNISH -> OrderGoodsKdsProcess.WAIT_GARNISH
                                KdsStageTabType.WAIT_COOKING -> OrderGoodsKdsProcess.WAIT_COOKING
                                KdsStageTabType.WAIT_PASS -> OrderGoodsKdsProcess.WAIT_PASS
                                // Unreachable while activeStageItems excludes COMPLETED; it throws
                                // if that filter is ever loosened.
                                KdsStageTabType.COMPLETED -> {
                                    throw IllegalStateException("已完成菜品不能产生超时提醒")
                                }
                            },
                            stallId = item.stallId,
                            batchCreatedAtMillis = item.batchCreatedAtMillis,
                            children = item.packageItem
                                ?.let { KdsOrderNoticeProducer.parseChildren(it.items) }
                                .orEmpty()
                        )
                    }
                )
            }
        // Earliest future threshold crossing among all active items. With a batch at 0 and
        // thresholds of 10, 15 and 20 minutes, the candidates are 600,000, 900,000 and 1,200,000;
        // at now = 700,000 this gives 900,000. With no pending crossing it is Long.MAX_VALUE.
        val nextTimeoutTransitionAtMillis = buildList {
            activeStageItems.mapNotNull(KdsWorkItem::batchCreatedAtMillis).forEach { batchCreatedAt ->
                add(batchCreatedAt + timeoutSettings.aboutToTimeoutMinutes.toLong() * 60_000L)
                add(batchCreatedAt + timeoutSettings.timeoutMinutes.toLong() * 60_000L)
                add(batchCreatedAt + timeoutSettings.seriousTimeoutMinutes.toLong() * 60_000L)
            }
        }
            .filter { it > now.time }
            .minOrNull()
            ?: Long.MAX_VALUE
        // Earliest instant when a displayed batch leaves the window. A batch created at 5,000,000
        // with a range of 3,600,000 expires at 8,600,000. Every batch in flowBatchMap passed the
        // window check, and Long.MAX_VALUE is returned when there are none.
        val visibleRefreshAtMillis = flowBatchMap.values
            .map { (_, batchCreatedAtMillis) -> batchCreatedAtMillis + displayRangeMillis }
            .minOrNull()
            ?: Long.MAX_VALUE
        val stationTitle = KdsStationTitlePolicy.resolve(
            stationDisplayName = stationDisplayName,
            bindingMode = stationSettings.stallBindingMode
        )
        // Shop-local hours and minutes of the same `now` used for every other computation.
        val currentTimeText = formatTime(now)

        // Selection state and quantity dialog are reset to empty on every build, so callers that
        // keep them must carry them over themselves.
        val screenUiState = KdsScreenUiState(
            timeoutSpeechCandidates = timeoutSpeechCandidates,
            nextTimeoutAtMillis = nextTimeoutTransitionAtMillis,
            displayWindowValidUntilMillis = visibleRefreshAtMillis,
            stationSubtitle = stationTitle,
            currentTimeText = currentTimeText,
            stageTabs = buildStageTabs(selectedStage, stageTabCounts, workResponsibilities),
            quickFilters = buildQuickFilters(selectedStage, effectiveSelectedQuickFilter, quickFilterCounts, workResponsibilities),
            selectedServiceFilter = selectedServiceFilter,
            viewTabs = buildViewTabs(selectedView),
            pageMode = pageMode,
            searchState = searchState,
            orderCards = orderColumns,
            bottomQueueChips = buildBottomQueueChips(orderColumns),
            dishColumns = if (pageMode == KdsPageMode.DISH) {
                buildDishColumns(
                    stageMatchedItems = searchedItems,
                    selectedStage = selectedStage,
                    orderMap = flowOrderMap,
                    deskNamesByOrderId = deskNameMap,
                    timeoutSettings = timeoutSettings,
                    now = now
                )
            } else {
                emptyList()
            },
            mergedTiles = if (pageMode == KdsPageMode.MERGED_DISH) {
                mergedGroupStates.map { group ->
                    KdsMergedDishTileUiState(
                        dishName = group.dishName,
                        countText = group.totalCount.toString(),
                        priorityLevel = group.priorityLevel,
                        selected = group.groupKey == effectiveSelectedMergedDishGroupKey,
                        urged = group.urged,
                        completed = group.completed,
                        groupKey = group.groupKey
                    )
                }
            } else {
                emptyList()
            },
            mergedDetailPanels = mergedDishDetailPanelList,
            mergedDetailPanel = if (pageMode == KdsPageMode.MERGED_DISH) {
                mergedDishDetailPanelList.firstOrNull { it.groupKey == effectiveSelectedMergedDishGroupKey }
            } else {
                null
            },
            orderSelectionState = KdsOrderSelectionUiState(),
            quantityDialogState = null
        )
        // The log records the size after each stage of the funnel, from raw counts through dedup,
        // scope, service, quick filter and stage match. It is the main way to see where items
        // disappear.
        CoreLogger.i(
            TAG,
            "kds_filter RESULT rawOrders=${snapshot.orders.size} rawGoods=${snapshot.goodsItems.size} " +
                "rawPackages=${snapshot.packageItems.size} heldIds=${preparedSnapshot.heldOrderIds.size} " +
                "dedupOrders=${preparedSnapshot.orders.size} dedupGoods=${preparedSnapshot.items.size} " +
                "displayRangeMs=$displayRangeMillis cutoff=$displayRangeCutoffMillis scopedOrders=${displayedOrders.size} " +
                "scopedGoods=${goodsFlowItems.size} rawBatches=${snapshot.batches.size} " +
                "scopedBatches=${flowBatchMap.size} expiredBatches=$expiredBatchCount " +
                "invalidBatchTimes=$invalidBatchTimeCount serviceFilter=${serviceFilteredItems.size} " +
                "quickFilter=${stageMatchedItems.size} stageMatched=${visibleItems.size} selectedStage=$selectedStage " +
                "stallMode=${stationSettings.stallBindingMode} boundStalls=${stationSettings.boundStallIds.size} " +
                "responsibilities=${workResponsibilities.map { it.storageValue }} stageCounts=${stageTabCounts.map { "${it.key.name}=${it.value}" }} " +
                "pageMode=$pageMode cards=${screenUiState.orderCards.size} dishCols=${if (pageMode == KdsPageMode.DISH) "built" else "skipped"} " +
                "mergedTiles=${if (pageMode == KdsPageMode.MERGED_DISH) "built" else "skipped"}"
        )

        return screenUiState
    }

    /**
     * Identifies one batch of one order. When an item has no detailId, toOrderBatchKey puts the
     * order id in the detailId slot, so such keys never match a real batch key unless the ids
     * coincide.
     */
    private data class OrderBatchKey(
        val orderId: Long,
        val detailId: Long
    )

    /**
     * Shared intermediate for merged mode: the tiles and the detail panels are both projected from
     * the same list, so they cannot disagree.
     */
    internal data class MergedGroupState(
        val groupKey: String,
        val dishName: CoreText,
        val summaryText: CoreText,
        val totalCount: Int,
        val priorityLevel: KdsPriorityLevel,
        val urged: Boolean,
        val completed: Boolean,
        val cards: List<KdsMergedDishDetailCardUiState>
    ) {
        /**
         * The footer offers rolling back the whole group when the group is completed, and the done
         * action otherwise.
         */
        fun toDetailPanelUiState(): KdsMergedDishDetailPanelUiState {
            return KdsMergedDishDetailPanelUiState(
                groupKey = groupKey,
                dishName = dishName,
                summaryText = summaryText,
                totalCountText = totalCount.toString(),
                cards = cards,
                footerText = CoreText.resource(
                    if (completed) {
                        R.string.kds_rollback_all
                    } else {
                        R.string.kds_done
                    }
                ),
                completed = completed
            )
        }
    }

    /**
     * Keeps the freshest record per id for orders and packages and drops records without an id. It
     * then merges goods items with package display items, of which toKdsDisplayItem may return
     * null, and keeps one per deduplicateKey. Batches, the raw goodsItems and the held ids pass
     * through unchanged; desk names and payment statuses are trimmed to the surviving order ids.
     */
    private fun deduplicateForKds(
        source: KdsSourceSnapshot,
        stationSettings: KdsStationSettings
    ): KdsPreparedSnapshot {
        val orders = source.orders
            .filter { it.id != null }
            .groupBy { it.id }
            .values
            .mapNotNull { records ->
                records.maxWithOrNull(orderFreshnessComparator)
            }

        val packageItems = source.packageItems
            .filter { it.id != null }
            .groupBy { it.id }
            .values
            .mapNotNull { records ->
                records.maxWithOrNull(packageFreshnessComparator)
            }

        // Packages are deduplicated before conversion, and the combined list is deduplicated
        // again, so a goods item and a package item can only collide when they have no id and
        // their composite keys match.
        val items = (
            source.goodsItems.map { KdsWorkItem(it) } +
                packageItems.mapNotNull { it.toKdsDisplayItem(stationSettings) }
            )
            .groupBy { item -> deduplicateKey(item) }
            .values
            .mapNotNull { records ->
                records.maxWithOrNull(goodsFreshnessComparator)
            }

        val orderIds = orders.mapNotNull { it.id }.toSet()

        return KdsPreparedSnapshot(
            source = KdsSourceSnapshot(
                orders = orders,
                batches = source.batches,
                goodsItems = source.goodsItems,
                packageItems = packageItems,
                deskNamesByOrderId = source.deskNamesByOrderId.filterKeys { it in orderIds },
                heldOrderIds = source.heldOrderIds,
                paymentStatusesByOrderId = source.paymentStatusesByOrderId.filterKeys { it in orderIds },
                scanOrderRules = source.scanOrderRules
            ),
            items = items
        )
    }

    /**
     * A work stage tab appears only when the station holds the matching responsibility; the
     * COMPLETED tab is always present and always last. Missing counts show as 0.
     */
    private fun buildStageTabs(
        selectedStage: KdsStageTabType,
        stageCounts: Map<KdsStageTabType, Int>,
        workResponsibilities: Set<KdsWorkResponsibility>
    ): List<KdsStageTabUiState> {
        return listOfNotNull(
            KdsStageTabUiState(
                type = KdsStageTabType.WAIT_GARNISH,
                title = CoreText.resource(CoreR.string.core_common_prep_queue),
                badgeCount = stageCounts[KdsStageTabType.WAIT_GARNISH] ?: 0,
                selected = selectedStage == KdsStageTabType.WAIT_GARNISH
            ).takeIf { KdsWorkResponsibility.GARNISH in workResponsibilities },
            KdsStageTabUiState(
                type = KdsStageTabType.WAIT_COOKING,
                title = CoreText.resource(CoreR.string.core_common_cooking_queue),
                badgeCount = stageCounts[KdsStageTabType.WAIT_COOKING] ?: 0,
                selected = selectedStage == KdsStageTabType.WAIT_COOKING
            ).takeIf { KdsWorkResponsibility.COOKING in workResponsibilities },
            KdsStageTabUiState(
                type = KdsStageTabType.WAIT_PASS,
                title = CoreText.resource(CoreR.string.core_common_ready_to_serve),
                badgeCount = stageCounts[KdsStageTabType.WAIT_PASS] ?: 0,
                selected = selectedStage == KdsStageTabType.WAIT_PASS
            ).takeIf { KdsWorkResponsibility.PASS in workResponsibilities },
            KdsStageTabUiState(
                type = KdsStageTabType.COMPLETED,
                title = CoreText.resource(CoreR.string.core_common_completed),
                badgeCount = stageCounts[KdsStageTabType.COMPLETED] ?: 0,
                selected = selectedStage == KdsStageTabType.COMPLETED
            )
        )
    }

    /**
     * The COMPLETED stage shows one sub-filter per held responsibility and may therefore show
     * none. Every other stage always shows the same four filters.
     */
    private fun buildQuickFilters(
        selectedStage: KdsStageTabType,
        selectedQuickFilter: KdsQuickFilterType,
        quickFilterCounts: Map<KdsQuickFilterType, Int>,
        workResponsibilities: Set<KdsWorkResponsibility>
    ): List<KdsQuickFilterUiState> {
        if (selectedStage == KdsStageTabType.COMPLETED) {
            return listOfNotNull(
                KdsQuickFilterUiState(
                    type = KdsQuickFilterType.COMPLETED_GARNISH,
                    title = CoreText.resource(R.string.kds_completed_garnish),
                    count = quickFilterCounts[KdsQuickFilterType.COMPLETED_GARNISH] ?: 0,
                    selected = selectedQuickFilter == KdsQuickFilterType.COMPLETED_GARNISH
                ).takeIf { KdsWorkResponsibility.GARNISH in workResponsibilities },
                KdsQuickFilterUiState(
                    type = KdsQuickFilterType.COMPLETED_COOKING,
                    title = CoreText.resource(R.string.kds_completed_cooking),
                    count = quickFilterCounts[KdsQuickFilterType.COMPLETED_COOKING] ?: 0,
                    selected = selectedQuickFilter == KdsQuickFilterType.COMPLETED_COOKING
                ).takeIf { KdsWorkResponsibility.COOKING in workResponsibilities },
                KdsQuickFilterUiState(
                    type = KdsQuickFilterType.COMPLETED_PASS,
                    title = CoreText.resource(R.string.kds_completed_pass),
                    count = quickFilterCounts[KdsQuickFilterType.COMPLETED_PASS] ?: 0,
                    selected = selectedQuickFilter == KdsQuickFilterType.COMPLETED_PASS
                ).takeIf { KdsWorkResponsibility.PASS in workResponsibilities }
            )
        }

        return listOf(
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.ALL,
                title = CoreText.resource(CoreR.string.core_common_all),
                count = quickFilterCounts[KdsQuickFilterType.ALL] ?: 0,
                selected = selectedQuickFilter == KdsQuickFilterType.ALL
            ),
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.TIMEOUT,
                title = CoreText.resource(CoreR.string.core_common_overdue),
                count = quickFilterCounts[KdsQuickFilterType.TIMEOUT] ?: 0,
                selected = selectedQuickFilter == KdsQuickFilterType.TIMEOUT
            ),
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.URGE,
                title = CoreText.resource(CoreR.string.core_common_rush),
                count = quickFilterCounts[KdsQuickFilterType.URGE] ?: 0,
                selected = selectedQuickFilter == KdsQuickFilterType.URGE
            ),
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.ADD_DISH,
                title = CoreText.resource(CoreR.string.core_common_add),
                count = quickFilterCounts[KdsQuickFilterType.ADD_DISH] ?: 0,
                selected = selectedQuickFilter == KdsQuickFilterType.ADD_DISH
            )
        )
    }

    private fun buildViewTabs(
        selectedView: KdsViewTabType
    ): List<KdsViewTabUiState> {
        return listOf(
            KdsViewTabUiState(
                type = KdsViewTabType.ORDER,
                title = CoreText.resource(CoreR.string.core_common_order),
                selected = selectedView == KdsViewTabType.ORDER
            ),
            KdsViewTabUiState(
                type = KdsViewTabType.DISH,
                title = CoreText.resource(CoreR.string.core_common_items),
                selected = selectedView == KdsViewTabType.DISH
            )
        )
    }

    /**
     * Produces one card per order, in the order of the order's first item, then sorts the cards by
     * descending priority. The sort is stable, so cards of equal priority keep their first-seen
     * order.
     */
    private fun buildOrderCards(
        stageMatchedItems: List<KdsWorkItem>,
        selectedStage: KdsStageTabType,
        completedFilter: KdsQuickFilterType,
        orderMap: Map<Long, OrderInfoEntity>,
        deskNamesByOrderId: Map<Long, String>,
        batchNumberMap: Map<OrderBatchKey, Int>,
        timeoutSettings: KdsTimeoutSettings,
        now: Date
    ): List<KdsOrderCardUiState> {
        return stageMatchedItems.groupOrderItems().mapNotNull { (orderId, items) ->
            if (items.isEmpty()) {
                return@mapNotNull null
            }

            val order = orderMap[orderId]
            // The card is keyed by the smallest batch id among its items. With batches 102 and
            // 101, the card takes 101 and shows that batch's lot number.
            val batchKey = items.mapNotNull(::toOrderBatchKey).minByOrNull { it.detailId }
                ?: OrderBatchKey(orderId = orderId, detailId = orderId)
            // Progress is measured in effective quantity, not in item rows. In the COMPLETED stage
            // everything counts as done; elsewhere only items already past the selected stage
            // count. Two items of quantity 3 and 2, one past the stage, give "3/5".
            val total = countQuantity(items)
            val done = if (selectedStage == KdsStageTabType.COMPLETED) {
                countQuantity(items)
            } else {
                countQuantity(items.filter { isCompletedInStage(it, selectedStage) })
            }
            // Items of this order in the stage list; when this is empty, the stage action is
            // disabled and priority and elapsed time use the card's own items.
            val orderStageItems = stageMatchedItems.filter { it.orderId == orderId }
            val priorityItems = orderStageItems.ifEmpty { items }

            val itemStates = items.map { item ->
                KdsOrderItemUiState(
                    name = resolveDishNameText(item),
                    quantityText = resolveOrderItemQuantityText(item),
                    noteLines = buildOrderItemNotes(item),
                    completed = isVisuallyCompletedInStage(item, selectedStage),
                    tagText = item.refundCount?.takeIf { it > BigDecimal.ZERO }?.let {
                        CoreText.resource(CoreR.string.core_common_return)
                    },
                    urged = item.rushStatus == true,
                    itemId = item.id,
                    itemType = item.itemType,
                    orderId = item.orderId,
                    detailId = item.detailId,
                    stage = toStageTabType(item),
                    availableQuantity = effectiveQuantity(item)
                )
            }

            KdsOrderCardUiState(
                cardKey = KdsOrderCardKey(orderId = orderId, detailId = batchKey.detailId),
                orderId = orderId,
                detailId = batchKey.detailId,
                batchCreatedAtMillis = items.firstOrNull()?.batchCreatedAtMillis,
                stage = selectedStage,
                orderCode = resolveOrderSourceLabel(order, orderId, deskNamesByOrderId[orderId]),
                tableCode = resolveBatchLabel(batchKey, batchNumberMap),
                serviceType = resolveOrderServiceType(order),
                progressText = "$done/$total",
                elapsedText = resolveStageElapsedText(
                    selectedStage = selectedStage,
                    items = orderStageItems,
                    fallbackItems = items,
                    now = now
                ),
                elapsedMinutes = resolveMaxElapsedMinutes(
                    items = orderStageItems,
                    fallbackItems = items,
                    now = now
                ),
                orderNote = buildOrderNote(
                    order = order,
                    deskName = deskNamesByOrderId[orderId]
                ),
                priorityLevel = resolveStagePriority(selectedStage, priorityItems, timeoutSettings, now),
                rushMultiplierText = resolveRushText(orderStageItems.ifEmpty { items }),
                items = itemStates,
                stageActionText = if (selectedStage == KdsStageTabType.COMPLETED) {
                    CoreText.resource(R.string.kds_rollback_all)
                } else {
                    resolveStageActionText(selectedStage)
                },
                actionType = if (selectedStage == KdsStageTabType.COMPLETED) {
                    KdsCardActionType.ROLLBACK
                } else {
                    KdsCardActionType.ADVANCE
                },
                rollbackSourceStage = toCompletedSourceStage(completedFilter),
                canPerformStageAction = orderStageItems.isNotEmpty(),
                supportsItemSelection = selectedStage != KdsStageTabType.COMPLETED,
                selectedItemCount = 0,
                footerText = if (done >= total && total > 0) CoreText.resource(R.string.kds_done) else CoreText.resource(R.string.kds_pending)
            )
        }.sortedByDescending { it.priorityLevel.sortWeight }
    }

    /**
     * LinkedHashMap keeps orders in the sequence their first item appears, which decides card
     * order among equal priorities. Items without an orderId are dropped.
     */
    private fun List<KdsWorkItem>.groupOrderItems(): Map<Long, List<KdsWorkItem>> {
        val grouped = linkedMapOf<Long, MutableList<KdsWorkItem>>()

        forEach { item ->
            val currentOrderId = item.orderId ?: return@forEach
            grouped.getOrPut(currentOrderId) { mutableListOf() }.add(item)
        }

        return grouped
    }

    /**
     * The chips mirror the already sorted cards, and only the first chip, the top-priority card,
     * is flagged.
     */
    private fun buildBottomQueueChips(orderCards: List<KdsOrderCardUiState>): List<KdsBottomQueueChipUiState> {
        return orderCards.mapIndexed { index, card ->
            KdsBottomQueueChipUiState(
                card.orderCode,
                card.tableCode,
                card.priorityLevel,
                index == 0,
                card.stage == KdsStageTabType.COMPLETED,
                card.cardKey
            )
        }
    }

    /**
     * With an id, the key is the item type plus the id, so a goods item and a package item with
     * the same numeric id stay apart. Without an id, order, goods, name, practice, ingredients and
     * remark are joined, for example "12|34|Noodles|||".
     */
    private fun deduplicateKey(item: KdsWorkItem): String {
        return item.id?.let { id -> "${item.itemType.name}:$id" } ?: listOf(
            item.orderId?.toString().orEmpty(),
            item.goodsId?.toString().orEmpty(),
            item.name.orEmpty(),
            item.practiceItems.orEmpty(),
            item.ingredientItems.orEmpty(),
            item.remark.orEmpty()
        ).joinToString(separator = "|")
    }

    /**
     * Maps each order to its batch with lotNum 1. If an order has several such batches, toMap
     * keeps the last; an order with none gets no entry.
     */
    private fun buildFirstBatchKeyMap(batches: List<OrderInfoDetailEntity>): Map<Long, OrderBatchKey> {
        return batches
            .filter { it.lotNum == 1 }
            .mapNotNull { batch ->
                val orderId = batch.orderId ?: return@mapNotNull null
                val detailId = batch.id ?: return@mapNotNull null
                orderId to OrderBatchKey(orderId = orderId, detailId = detailId)
            }
            .toMap()
    }

    /**
     * Returns null only when the orderId is missing; a missing detailId produces the fallback key
     * described at OrderBatchKey.
     */
    private fun toOrderBatchKey(item: KdsWorkItem): OrderBatchKey? {
        val orderId = item.orderId ?: return null
        val detailId = item.detailId ?: return OrderBatchKey(orderId = orderId, detailId = orderId)
        return OrderBatchKey(orderId = orderId, detailId = detailId)
    }

    /**
     * Returns the formatted whole-order remark, or "" when the order is unknown or the trimmed
     * remark is blank or equals the order's source label, so a remark that only repeats the label
     * is not shown twice.
     */
    private fun buildOrderNote(
        order: OrderInfoEntity?,
        deskName: String?
    ): String {
        if (order == null) {
            return ""
        }
        val rawRemark = order.remark.orEmpty().trim()
        val label = resolveOrderSourceLabel(
            order = order,
            orderId = order.id,
            deskName = deskName
        )
        return if (rawRemark.isBlank() || rawRemark == label) {
            ""
        } else {
            CoreDatabaseManager.applicationContext.getString(
                R.string.kds_whole_order_format,
                rawRemark
            )
        }
    }

    /**
     * Option lines for order cards: package children, spec, practice and ingredients, then the
     * item remark when it is not blank.
     */
    private fun buildOrderItemNotes(item: KdsWorkItem): List<String> {
        return buildOrderItemOptionLines(item) +
            listOfNotNull(
                normalizeText(item.remark)?.let {
                    CoreDatabaseManager.applicationContext.getString(R.string.kds_remarks_format, it)
                }
            )
    }

    private fun buildDishOptionLines(item: KdsWorkItem): List<String> {
        return buildOrderItemOptionLines(item) +
            listOfNotNull(
                normalizeText(item.remark)?.let {
                    CoreDatabaseManager.applicationContext.getString(R.string.kds_remarks_format, it)
                }
            )
    }

    /**
     * Dish and merged-detail cards add the whole-order remark after the item's own lines, unless
     * the remark equals the source label.
     */
    private fun buildDishOptionLines(
        item: KdsWorkItem,
        order: OrderInfoEntity?,
        deskName: String?
    ): List<String> {
        val orderRemark = normalizeText(order?.remark)
        val sourceLabel = resolveOrderSourceLabel(
            order = order,
            orderId = item.orderId,
            deskName = deskName
        )
        val orderRemarkLine = orderRemark
            ?.takeUnless { it == sourceLabel }
            ?.let {
                CoreDatabaseManager.applicationContext.getString(R.string.kds_whole_order_format, it)
            }
        return buildDishOptionLines(item) + listOfNotNull(orderRemarkLine)
    }

    /**
     * Merged group summaries leave out remarks, so the summary shows only what all items of the
     * group share through the representative item.
     */
    private fun buildMergedDishSummaryLines(item: KdsWorkItem): List<String> {
        return buildOrderItemOptionLines(item)
    }

    /**
     * Package child lines come first; spec, practice and ingredient text follow, and null entries,
     * such as a blank spec, are removed.
     */
    private fun buildOrderItemOptionLines(item: KdsWorkItem): List<String> {
        val packageChildLines = item.packageChildLines
        return packageChildLines + listOf(
            item.specName?.takeIf { it.isNotBlank() }?.let {
                CoreDatabaseManager.applicationContext.getString(CoreR.string.print_variant_format, it)
            },
            OrderItemOptionDisplayFormatter.practiceText(item.practiceItems),
            OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)
        ).filterNotNull()
    }

    /**
     * Packages merge by packageId, or by their own id when that is null; plain items group by the
     * key from KdsMergedDishGroupingPolicy.
     */
    private fun buildMergedDishKey(item: KdsWorkItem): String {
        if (item.itemType == KdsDishItemType.PACKAGE) {
            return "package:${item.packageId ?: item.id}"
        }
        return KdsMergedDishGroupingPolicy.key(
            itemId = item.id,
            detailId = item.detailId,
            goodsId = item.goodsId,
            name = item.name,
            weightDishes = item.weightDishes,
            quantity = item.quantity
        )
    }

    /**
     * Weight dishes are formatted by OrderGoodsAmountCalculator and require goods data, throwing
     * otherwise. For counted dishes a partial serving shows served/total: 2 served of 5 gives
     * "2/5", while 0 or 5 served gives "5".
     */
    private fun resolveOrderItemQuantityText(item: KdsWorkItem): String {
        val effectiveQty = effectiveQuantity(item)
        if (item.weightDishes) {
            return OrderGoodsAmountCalculator.quantityText(
                item = requireNotNull(item.goods),
                quantity = effectiveQty,
                normalPrefix = ""
            )
        }
        val servedQty = item.mealedOperationCount
        return if (servedQty > 0 && servedQty < effectiveQty) {
            "$servedQty/$effectiveQty"
        } else {
            effectiveQty.toString()
        }
    }

    /**
     * Trims the text and returns null for null, empty or whitespace-only input.
     */
    private fun normalizeText(value: String?): String? {
        return value?.trim().orEmpty().takeIf { it.isNotBlank() }
    }

    /**
     * Plain-string twin of resolveDishNameText. Its result is only measured for length by the dish
     * column height estimate.
     */
    private fun resolveDishName(item: KdsWorkItem): String {
        return item.name?.takeIf { it.isNotBlank() }
            ?: item.code?.takeIf { it.isNotBlank() }
            ?: item.goodsId?.let { "商品$it" }
            ?: "未命名菜品"
    }

    /**
     * Falls back from name to code, then to the formatted goods id, then to the unnamed-item text;
     * blank names and codes are skipped.
     */
    private fun resolveDishNameText(item: KdsWorkItem): CoreText {
        return item.name?.takeIf { it.isNotBlank() }?.let { CoreText.raw(it) }
            ?: item.code?.takeIf { it.isNotBlank() }?.let { CoreText.raw(it) }
            ?: item.goodsId?.let { CoreText.resource(R.string.kds_product_format, it) }
            ?: CoreText.resource(CoreR.string.core_common_unnamed_item)
    }

    /**
     * Shows the batch lot number, for example "# 3", or "# -" when the key has no lot number.
     */
    private fun resolveBatchLabel(
        batchKey: OrderBatchKey,
        batchNumberMap: Map<OrderBatchKey, Int>
    ): String {
        val batchNumber = batchNumberMap[batchKey]?.toString() ?: "-"
        return "# $batchNumber"
    }

    private fun resolveRushText(items: List<KdsWorkItem>): CoreText? {
        return when {
            items.any { it.rushStatus == true } -> CoreText.resource(CoreR.string.core_common_rush)
            else -> null
        }
    }

    private fun resolveStageActionText(stage: KdsStageTabType): CoreText {
        return when (stage) {
            KdsStageTabType.WAIT_GARNISH -> CoreText.resource(R.string.kds_prep)
            KdsStageTabType.WAIT_COOKING -> CoreText.resource(R.string.kds_cook)
            KdsStageTabType.WAIT_PASS -> CoreText.resource(R.string.kds_serve)
            KdsStageTabType.COMPLETED -> CoreText.resource(CoreR.string.core_common_completed)
        }
    }

    private fun resolveOrderSourceLabel(
        order: OrderInfoEntity?,
        orderId: Long?,
        deskName: String?
    ): String {
        return KdsOrderSourceLabelPolicy.resolve(
            orderType = order?.orderType,
            deskName = deskName,
            takeNo = order?.takeNo,
            orderSn = order?.orderSn,
            orderId = orderId
        )
    }

    /**
     * ALL keeps every item; the other filters compare the order's type and reject a null order
     * unless OrderType.fromValue maps null to the same type.
     */
    private fun matchesServiceFilter(
        order: OrderInfoEntity?,
        selectedServiceFilter: KdsServiceFilterType
    ): Boolean {
        return when (selectedServiceFilter) {
            KdsServiceFilterType.ALL -> true
            KdsServiceFilterType.DINE_IN -> isDineIn(order)
            KdsServiceFilterType.NO_TABLE_DINE_IN -> isNoTableDineIn(order)
            KdsServiceFilterType.TAKEAWAY -> isTakeaway(order)
        }
    }

    /**
     * The completed filters match the stage an item has moved into: completed garnish means the
     * item now waits for cooking, and completed pass means it is completed.
     */
    private fun matchesQuickFilter(
        item: KdsWorkItem,
        quickFilterType: KdsQuickFilterType,
        firstBatchKeyMap: Map<Long, OrderBatchKey>,
        timeoutSettings: KdsTimeoutSettings,
        now: Date
    ): Boolean {
        return when (quickFilterType) {
            KdsQuickFilterType.ALL -> true
            KdsQuickFilterType.TIMEOUT -> KdsTimeoutPriorityPolicy.isTimedOut(
                elapsedMinutes = resolveElapsedMinutes(item, now),
                settings = timeoutSettings
            )
            KdsQuickFilterType.URGE -> item.rushStatus == true
            KdsQuickFilterType.ADD_DISH -> {
                val batchKey = toOrderBatchKey(item)
                // An item counts as added when its batch key differs from the order's first batch.
                // With first batch (7,100), an item in batch 101 counts, an item without a
                // detailId, key (7,7), counts, and every item of an order without a lotNum-1 batch
                // counts.
                batchKey != null && firstBatchKeyMap[batchKey.orderId] != batchKey
            }
            KdsQuickFilterType.COMPLETED_GARNISH -> toStageTabType(item) == KdsStageTabType.WAIT_COOKING
            KdsQuickFilterType.COMPLETED_COOKING -> toStageTabType(item) == KdsStageTabType.WAIT_PASS
            KdsQuickFilterType.COMPLETED_PASS -> toStageTabType(item) == KdsStageTabType.COMPLETED
        }
    }

    /**
     * Counts one quick filter through the same stage pipeline the screen uses, so a count equals
     * what the filter would show before search. The COMPLETED stage uses its own counting path.
     */
    private fun countQuickFilterUnits(
        items: List<KdsWorkItem>,
        orderMap: Map<Long, OrderInfoEntity>,
        selectedStage: KdsStageTabType,
        selectedView: KdsViewTabType,
        quickFilterType: KdsQuickFilterType,
        firstBatchKeyMap: Map<Long, OrderBatchKey>,
        timeoutSettings: KdsTimeoutSettings,
        stationSettings: KdsStationSettings,
        now: Date
    ): Int {
        if (selectedStage == KdsStageTabType.COMPLETED) {
            return countCompletedQuickFilterUnits(
                items = items,
                orderMap = orderMap,
                selectedView = selectedView,
                quickFilterType = quickFilterType,
                stationSettings = stationSettings
            )
        }
        val filtered = filterStageItems(
            items = items,
            orderMap = orderMap,
            selectedStage = selectedStage,
            stationSettings = stationSettings
        )
            .filter {
                matchesQuickFilter(it, quickFilterType, firstBatchKeyMap, timeoutSettings, now)
            }
        return countDisplayUnits(filtered, selectedView)
    }

    /**
     * Completed counting keeps only items with positive effective quantity that match the
     * completed sub-filter, then applies the COMPLETED stage pipeline.
     */
    private fun countCompletedQuickFilterUnits(
        items: List<KdsWorkItem>,
        orderMap: Map<Long, OrderInfoEntity>,
        selectedView: KdsViewTabType,
        quickFilterType: KdsQuickFilterType,
        stationSettings: KdsStationSettings
    ): Int {
        val filtered = items.filter { item ->
            val order = orderMap[item.orderId]
            isActiveForKdsQueue(item, KdsStageTabType.COMPLETED, order)
        }
            .filter { matchesCompletedQuickFilter(it, quickFilterType) }
        return countDisplayUnits(
            filterStageItems(
                items = filtered,
                orderMap = orderMap,
                selectedStage = KdsStageTabType.COMPLETED,
                stationSettings = stationSettings
            ),
            selectedView
        )
    }

    /**
     * Applies the active-queue, station and stage-page checks in that order. Only the stage-page
     * result is returned; the logged process distribution covers station-scoped items before the
     * stage check.
     */
    private fun filterStageItems(
        items: List<KdsWorkItem>,
        orderMap: Map<Long, OrderInfoEntity>,
        selectedStage: KdsStageTabType,
        stationSettings: KdsStationSettings
    ): List<KdsWorkItem> {
        val activeItems = items.filter { item ->
            val order = orderMap[item.orderId]
            isActiveForKdsQueue(item, selectedStage, order)
        }
        val stationItems = filterItemsByStation(activeItems, stationSettings)
        val stageMatched = stationItems
            .filter { KdsStagePagePolicy.includes(toStageTabType(it), selectedStage) }
        val kdsProcessDistrib = if (selectedStage != KdsStageTabType.COMPLETED) {
            val distribution = stationItems
                .groupBy { OrderGoodsKdsProcess.fromStorageValue(it.kdsProcess).name }
                .mapValues { it.value.size }
            " kdsProcessDistrib=$distribution"
        } else {
            ""
        }
        CoreLogger.i(
            TAG,
            "kds_filter_stage input=${items.size} active=${activeItems.size} " +
                "stallMode=${stationSettings.stallBindingMode} boundCount=${stationSettings.boundStallIds.size} " +
                "selectedStage=$selectedStage filtered=${stationItems.size} stageMatched=${stageMatched.size}$kdsProcessDistrib"
        )
        return stageMatched
    }

    /**
     * Same active and station checks as filterStageItems, but the stage decision comes from
     * KdsStageBadgePolicy and also depends on the station's responsibilities.
     */
    private fun filterStageBadgeItems(
        items: List<KdsWorkItem>,
        orderMap: Map<Long, OrderInfoEntity>,
        targetStage: KdsStageTabType,
        stationSettings: KdsStationSettings,
        workResponsibilities: Set<KdsWorkResponsibility>
    ): List<KdsWorkItem> {
        return items.filter { item ->
            val order = orderMap[item.orderId]
            isActiveForKdsQueue(item, targetStage, order)
        }
            .let { filterItemsByStation(it, stationSettings) }
            .filter {
            KdsStageBadgePolicy.includes(
                itemStage = toStageTabType(it),
                targetStage = targetStage,
                workResponsibilities = workResponsibilities
            )
        }
    }

    /**
     * In PARTIAL mode, package items always pass. Other items pass only when their stall is in
     * scope according to KdsStationItemScopePolicy and the bound stall ids.
     */
    private fun filterItemsByStation(
        items: List<KdsWorkItem>,
        stationSettings: KdsStationSettings
    ): List<KdsWorkItem> {
        return when (stationSettings.stallBindingMode) {
            KdsStallBindingMode.ALL -> items
            KdsStallBindingMode.PARTIAL -> items.filter { item ->
                item.itemType == KdsDishItemType.PACKAGE ||
                    KdsStationItemScopePolicy.includes(
                        stallId = item.stallId,
                        bindingMode = stationSettings.stallBindingMode,
                        boundStallIds = stationSettings.boundStallIds
                    )
            }
        }
    }

    /**
     * The COMPLETED stage exposes only the completed filters allowed by the responsibilities;
     * every other stage exposes the same fixed four.
     */
    private fun quickFilterTypesForStage(
        selectedStage: KdsStageTabType,
        availableCompletedFilters: List<KdsQuickFilterType>
    ): List<KdsQuickFilterType> {
        return if (selectedStage == KdsStageTabType.COMPLETED) {
            availableCompletedFilters
        } else {
            listOf(
                KdsQuickFilterType.ALL,
                KdsQuickFilterType.TIMEOUT,
                KdsQuickFilterType.URGE,
                KdsQuickFilterType.ADD_DISH
            )
        }
    }

    /**
     * Only the three completed filters can match here; any other type returns false, so counting a
     * general filter through this path gives 0.
     */
    private fun matchesCompletedQuickFilter(
        item: KdsWorkItem,
        quickFilterType: KdsQuickFilterType
    ): Boolean {
        return when (quickFilterType) {
            KdsQuickFilterType.COMPLETED_GARNISH -> toStageTabType(item) == KdsStageTabType.WAIT_COOKING
            KdsQuickFilterType.COMPLETED_COOKING -> toStageTabType(item) == KdsStageTabType.WAIT_PASS
            KdsQuickFilterType.COMPLETED_PASS -> toStageTabType(item) == KdsStageTabType.COMPLETED
            else -> false
        }
    }

    /**
     * Tells a rollback which stage the items return from; it follows the same mapping as the
     * completed filters.
     */
    private fun toCompletedSourceStage(filter: KdsQuickFilterType): KdsStageTabType? {
        return when (filter) {
            KdsQuickFilterType.COMPLETED_GARNISH -> KdsStageTabType.WAIT_COOKING
            KdsQuickFilterType.COMPLETED_COOKING -> KdsStageTabType.WAIT_PASS
            KdsQuickFilterType.COMPLETED_PASS -> KdsStageTabType.COMPLETED
            else -> null
        }
    }

    /**
     * Priority follows the largest elapsed minutes in the list, passed through
     * KdsTimeoutPriorityPolicy; an empty list counts as 0 minutes.
     */
    private fun resolvePriority(
        items: List<KdsWorkItem>,
        timeoutSettings: KdsTimeoutSettings,
        now: Date
    ): KdsPriorityLevel {
        return KdsTimeoutPriorityPolicy.resolve(
            elapsedMinutes = resolveMaxElapsedMinutes(items, fallbackItems = items, now),
            settings = timeoutSettings
        )
    }

    /**
     * Completed items are always NORMAL, so they never look late and never sort ahead of other
     * cards.
     */
    private fun resolveStagePriority(
        selectedStage: KdsStageTabType,
        items: List<KdsWorkItem>,
        timeoutSettings: KdsTimeoutSettings,
        now: Date
    ): KdsPriorityLevel {
        return when (selectedStage) {
            KdsStageTabType.COMPLETED -> KdsPriorityLevel.NORMAL
            else -> resolvePriority(items, timeoutSettings, now)
        }
    }

    /**
     * Sort rank used for descending sorts: CRITICAL 4, URGENT 3, WARNING 2, NORMAL 1.
     */
    private val KdsPriorityLevel.sortWeight: Int
        get() = when (this) {
            KdsPriorityLevel.NORMAL -> 1
            KdsPriorityLevel.WARNING -> 2
            KdsPriorityLevel.URGENT -> 3
            KdsPriorityLevel.CRITICAL -> 4
        }

    /** [sortWeight] for the card and merged group comparators. */
    internal fun getSortWeight(level: KdsPriorityLevel): Int = level.sortWeight

    /**
     * Uses the fallback list only when the primary list is empty, and returns 0 when both lists
     * are empty.
     */
    private fun resolveMaxElapsedMinutes(
        items: List<KdsWorkItem>,
        fallbackItems: List<KdsWorkItem>,
        now: Date
    ): Int {
        return items.ifEmpty { fallbackItems }
            .maxOfOrNull { resolveElapsedMinutes(it, now) }
            ?: 0
    }

    /**
     * Shows the elapsed text of the longest-waiting item, or empty text when there are no items.
     */
    private fun resolveMaxElapsedText(
        items: List<KdsWorkItem>,
        fallbackItems: List<KdsWorkItem>,
        now: Date
    ): CoreText {
        return items.ifEmpty { fallbackItems }
            .maxByOrNull { resolveElapsedMinutes(it, now) }
            ?.let { resolveElapsedText(it, now) }
            ?: CoreText.raw("")
    }

    /**
     * Outside the COMPLETED stage the card shows the longest current wait. In COMPLETED it shows
     * the longest time from batch creation to mealEndTime, and items without that end time are
     * skipped.
     */
    private fun resolveStageElapsedText(
        selectedStage: KdsStageTabType,
        items: List<KdsWorkItem>,
        fallbackItems: List<KdsWorkItem>,
        now: Date
    ): CoreText {
        val sourceItems = items.ifEmpty { fallbackItems }
        if (selectedStage != KdsStageTabType.COMPLETED) {
            return resolveMaxElapsedText(
                items = items,
                fallbackItems = fallbackItems,
                now = now
            )
        }
        return sourceItems.mapNotNull { item ->
            resolveCompletedElapsedSeconds(item)?.let { item to it }
        }
            .maxByOrNull { (_, seconds) -> seconds }
            ?.let { (_, seconds) -> seconds.toElapsedDurationCoreText() }
            ?: CoreText.raw("")
    }

    /**
     * Per-item form used by dish cards and merged detail cards, with the same split between the
     * COMPLETED stage and the active stages.
     */
    private fun resolveStageElapsedText(
        selectedStage: KdsStageTabType,
        item: KdsWorkItem,
        now: Date
    ): CoreText {
        if (selectedStage == KdsStageTabType.COMPLETED) {
            return resolveCompletedElapsedSeconds(item)?.toElapsedDurationCoreText()
                ?: CoreText.raw("")
        }
        return resolveElapsedText(item, now)
    }

    /**
     * Batch creation at 1,000,000 and mealEndTime at 1,095,000 give 95 seconds. An end time before
     * the start clamps to 0, and a missing time on either side gives null.
     */
    private fun resolveCompletedElapsedSeconds(item: KdsWorkItem): Long? {
        val start = resolveElapsedStartMillis(item) ?: return null
        val end = KdsOrderTimeWindow.resolveMillis(item.mealEndTime) ?: return null
        return ((end - start) / 1000L).coerceAtLeast(0)
    }

    /**
     * Whole seconds since batch creation, clamped at 0; an item without a batch time shows empty
     * text.
     */
    private fun resolveElapsedText(item: KdsWorkItem, now: Date): CoreText {
        val start = resolveElapsedStartMillis(item)
        if (start != null) {
            val elapsedSeconds = ((now.time - start) / 1000L).coerceAtLeast(0)
            return elapsedSeconds.toElapsedDurationCoreText()
        }
        return CoreText.raw("")
    }

    /**
     * Floors the wait to whole minutes: 150,000 ms gives 2. A batch time in the future or a
     * missing one gives 0.
     */
    internal fun resolveElapsedMinutes(item: KdsWorkItem, now: Date): Int {
        val start = resolveElapsedStartMillis(item)
        if (start != null) {
            return ((now.time - start).coerceAtLeast(0) / 60_000L).toInt()
        }
        return 0
    }

    /**
     * Batch creation time is the only start point; item-level timestamps are not consulted.
     */
    private fun resolveElapsedStartMillis(item: KdsWorkItem): Long? {
        return item.batchCreatedAtMillis
    }

    /**
     * The quantity still to work on, derived from operation and refund counts; sums, progress and
     * the active check all use it.
     */
    private fun effectiveQuantity(item: KdsWorkItem): Int {
        return KdsItemQuantityPolicy.activeQuantity(item.operationCount, item.refundOperationCount)
    }

    private fun countQuantity(items: List<KdsWorkItem>): Int {
        return items.sumOf { effectiveQuantity(it) }
    }

    private fun countItems(items: List<KdsWorkItem>): Int {
        return items.size
    }

    /**
     * ORDER view counts distinct non-null order ids; DISH view counts item rows.
     */
    private fun countDisplayUnits(
        items: List<KdsWorkItem>,
        selectedView: KdsViewTabType
    ): Int {
        return when (selectedView) {
            KdsViewTabType.ORDER -> items.mapNotNull { it.orderId }.distinct().size
            KdsViewTabType.DISH -> countItems(items)
        }
    }

    /**
     * Whether the item has already moved past the selected stage. Garnish counts any other process
     * as done; cooking counts waiting for pass or completed; pass and completed count only
     * completed.
     */
    private fun isCompletedInStage(item: KdsWorkItem, selectedStage: KdsStageTabType): Boolean {
        val current = OrderGoodsKdsProcess.fromStorageValue(item.kdsProcess)
        return when (selectedStage) {
            KdsStageTabType.WAIT_GARNISH -> current != OrderGoodsKdsProcess.WAIT_GARNISH
            KdsStageTabType.WAIT_COOKING -> {
                current == OrderGoodsKdsProcess.WAIT_PASS || current == OrderGoodsKdsProcess.COMPLETED
            }

            KdsStageTabType.WAIT_PASS -> current == OrderGoodsKdsProcess.COMPLETED
            KdsStageTabType.COMPLETED -> current == OrderGoodsKdsProcess.COMPLETED
        }
    }

    /**
     * Items in the COMPLETED stage are never struck through, although the progress counter treats
     * them as done.
     */
    private fun isVisuallyCompletedInStage(item: KdsWorkItem, selectedStage: KdsStageTabType): Boolean {
        return when (selectedStage) {
            KdsStageTabType.COMPLETED -> false
            else -> isCompletedInStage(item, selectedStage)
        }
    }

    /**
     * Outside the COMPLETED stage, items of closed orders are hidden. In every stage, items with
     * no effective quantity left are hidden.
     */
    private fun isActiveForKdsQueue(
        item: KdsWorkItem,
        selectedStage: KdsStageTabType,
        order: OrderInfoEntity?
    ): Boolean {
        if (selectedStage != KdsStageTabType.COMPLETED && isClosedForActiveKdsQueue(order)) {
            return false
        }
        return effectiveQuantity(item) > 0
    }

    /**
     * An unknown order is not treated as closed, so its items stay in the active queues.
     */
    private fun isClosedForActiveKdsQueue(order: OrderInfoEntity?): Boolean {
        if (order == null) {
            return false
        }
        return KdsActiveQueuePolicy.isClosed(order.orderStatus)
    }

    /**
     * The refused, cancelled, returned and voided lifecycle statuses remove an order from the KDS
     * entirely, in every stage.
     */
    private fun isCancelledForKds(order: OrderInfoEntity?): Boolean {
        return OrderLifecycleStatus.fromStorageValue(order?.orderStatus) in setOf(
            OrderLifecycleStatus.REFUSE,
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN,
            OrderLifecycleStatus.VOID
        )
    }

    private fun toStageTabType(item: KdsWorkItem): KdsStageTabType {
        return when (OrderGoodsKdsProcess.fromStorageValue(item.kdsProcess)) {
            OrderGoodsKdsProcess.WAIT_GARNISH -> KdsStageTabType.WAIT_GARNISH
            OrderGoodsKdsProcess.WAIT_COOKING -> KdsStageTabType.WAIT_COOKING
            OrderGoodsKdsProcess.WAIT_PASS -> KdsStageTabType.WAIT_PASS
            OrderGoodsKdsProcess.COMPLETED -> KdsStageTabType.COMPLETED
        }
    }

    private fun isDineIn(order: OrderInfoEntity?): Boolean {
        return OrderType.fromValue(order?.orderType) == OrderType.DINE_IN
    }

    /**
     * An order type that cannot be resolved, including a missing order, is shown as dine-in.
     */
    private fun resolveOrderServiceType(order: OrderInfoEntity?): KdsOrderServiceType {
        return when (OrderType.fromValue(order?.orderType)) {
            OrderType.DINE_IN -> KdsOrderServiceType.DINE_IN
            OrderType.NO_TABLE_IN -> KdsOrderServiceType.NO_TABLE_DINE_IN
            OrderType.TAKE_OUT -> KdsOrderServiceType.TAKEAWAY
            null -> KdsOrderServiceType.DINE_IN
        }
    }

    private fun isNoTableDineIn(order: OrderInfoEntity?): Boolean {
        return OrderType.fromValue(order?.orderType) == OrderType.NO_TABLE_IN
    }

    private fun isTakeaway(order: OrderInfoEntity?): Boolean {
        return OrderType.fromValue(order?.orderType) == OrderType.TAKE_OUT
    }

    private fun resolvePageMode(
        selectedView: KdsViewTabType,
        mergeSameDishEnabled: Boolean
    ): KdsPageMode {
        return KdsPageModePolicy.resolve(selectedView, mergeSameDishEnabled)
    }

    /**
     * Cards are ordered by elapsed minutes, longest first, then by the newer batch, before being
     * dealt into columns. Each card gets its priority from its own item alone.
     */
    private fun buildDishColumns(
        stageMatchedItems: List<KdsWorkItem>,
        selectedStage: KdsStageTabType,
        orderMap: Map<Long, OrderInfoEntity>,
        deskNamesByOrderId: Map<Long, String>,
        timeoutSettings: KdsTimeoutSettings,
        now: Date
    ): List<KdsDishColumnUiState> {
        val allCards = stageMatchedItems
            .sortedWith(
                compareByDescending<KdsWorkItem> { resolveElapsedMinutes(it, now) }
                    .thenByDescending { it.batchCreatedAtMillis ?: 0L }
            )
            .map { item ->
                val order = item.orderId?.let(orderMap::get)
                KdsDishCardUiState(
                    orderCode = resolveOrderSourceLabel(
                        order = order,
                        orderId = item.orderId,
                        deskName = item.orderId?.let(deskNamesByOrderId::get)
                    ),
                    dishName = resolveDishNameText(item),
                    dishNameLength = resolveDishName(item).length,
                    elapsedText = resolveStageElapsedText(selectedStage, item, now),
                    quantityText = resolveDishQuantityText(item),
                    priorityLevel = resolveStagePriority(selectedStage, listOf(item), timeoutSettings, now),
                    optionLines = buildDishOptionLines(
                        item = item,
                        order = order,
                        deskName = item.orderId?.let(deskNamesByOrderId::get)
                    ),
                    rushMultiplierText = resolveRushText(listOf(item)),
                    serviceType = resolveOrderServiceType(order),
                    urged = item.rushStatus == true,
                    completed = selectedStage == KdsStageTabType.COMPLETED,
                    itemId = item.id,
                    orderId = item.orderId,
                    orderIdentity = order?.orderSn?.takeIf { it.isNotBlank() } ?: item.orderId?.toString().orEmpty(),
                    detailId = item.detailId,
                    stage = selectedStage
                )
            }

        return distributeToDishColumns(allCards, DISH_MODE_COLUMN_COUNT)
    }

    /**
     * Each group is represented by its first item, which supplies the name and summary. The total
     * is the summed effective quantity, and groups are stably sorted by descending priority. The
     * detail cards inside a group use the same wait-based order as the dish columns.
     */
    private fun buildMergedGroupStates(
        stageMatchedItems: List<KdsWorkItem>,
        selectedStage: KdsStageTabType,
        orderMap: Map<Long, OrderInfoEntity>,
        deskNamesByOrderId: Map<Long, String>,
        timeoutSettings: KdsTimeoutSettings,
        now: Date
    ): List<MergedGroupState> {
        return stageMatchedItems
            .groupBy { buildMergedDishKey(it) }
            .map { (groupKey, items) ->
                val representative = items.first()
                val optionLines = buildMergedDishSummaryLines(representative)
                val dishName = resolveDishNameText(representative)
                // A group whose representative has no spec, practice, ingredient or package lines
                // shows the standard-preparation text instead of an empty summary.
                val summaryText = if (optionLines.isEmpty()) {
                    CoreText.resource(R.string.kds_standard_preparation)
                } else {
                    CoreText.raw(optionLines.joinToString(" / "))
                }
                MergedGroupState(
                    groupKey = groupKey,
                    dishName = dishName,
                    summaryText = summaryText,
                    totalCount = countQuantity(items),
                    priorityLevel = resolveStagePriority(selectedStage, items, timeoutSettings, now),
                    urged = items.any { it.rushStatus == true },
                    completed = selectedStage == KdsStageTabType.COMPLETED,
                    cards = items.sortedWith(
                        compareByDescending<KdsWorkItem> { resolveElapsedMinutes(it, now) }
                            .thenByDescending { it.batchCreatedAtMillis ?: 0L }
                    ).map { item ->
                        val order = item.orderId?.let(orderMap::get)
                        KdsMergedDishDetailCardUiState(
                            orderCode = resolveOrderSourceLabel(
                                order = order,
                                orderId = item.orderId,
                                deskName = item.orderId?.let(deskNamesByOrderId::get)
                            ),
                            orderId = item.orderId,
                            orderIdentity = order?.orderSn?.takeIf { it.isNotBlank() } ?: item.orderId?.toString().orEmpty(),
                            batchCreatedAtMillis = item.batchCreatedAtMillis,
                            itemType = item.itemType,
                            stage = toStageTabType(item),
                            availableQuantity = effectiveQuantity(item),
                            serviceType = resolveOrderServiceType(order),
                            elapsedText = resolveStageElapsedText(selectedStage, item, now),
                            quantityText = resolveDishQuantityText(item),
                            priorityLevel = resolveStagePriority(selectedStage, listOf(item), timeoutSettings, now),
                            noteLines = buildDishOptionLines(
                                item = item,
                                order = order,
                                deskName = item.orderId?.let(deskNamesByOrderId::get)
                            ),
                            rushMultiplierText = resolveRushText(listOf(item)),
                            urged = item.rushStatus == true,
                            completed = selectedStage == KdsStageTabType.COMPLETED,
                            itemId = item.id
                        )
                    }
                )
            }
            .sortedByDescending { it.priorityLevel.sortWeight }
    }

    /**
     * Unlike order cards, dish cards show only the effective quantity and never the served/total
     * form.
     */
    private fun resolveDishQuantityText(item: KdsWorkItem): String {
        val effectiveQty = effectiveQuantity(item)
        if (item.weightDishes) {
            return OrderGoodsAmountCalculator.quantityText(
                item = requireNotNull(item.goods),
                quantity = effectiveQty,
                normalPrefix = ""
            )
        }
        return effectiveQty.toString()
    }

    // Puts each card into the column with the lowest estimated height so far
    private fun distributeToDishColumns(
        items: List<KdsDishCardUiState>,
        columnCount: Int
    ): List<KdsDishColumnUiState> {
        // Greedy packing: cards are placed in their given order, so the longest-waiting cards fill
        // the tops of the columns first.
        val buckets = List(columnCount) { mutableListOf<KdsDishCardUiState>() }
        val estimatedHeights = IntArray(columnCount)

        items.forEach { item ->
            val targetIndex = estimatedHeights.indices.minByOrNull { estimatedHeights[it] } ?: 0
            buckets[targetIndex].add(item)
            estimatedHeights[targetIndex] += estimateDishCardHeightWeight(item)
        }

        return buckets.map { KdsDishColumnUiState(cards = it) }
    }

    /**
     * Example: a ten-character name gives title weight 2; option lines of 5 and 23 characters cost
     * 1 and 3; total 3 + 2 + 4 = 9. An empty option line still costs 1.
     */
    private fun estimateDishCardHeightWeight(card: KdsDishCardUiState): Int {
        val titleWeight = if (card.dishNameLength > DISH_CARD_SINGLE_LINE_TITLE_LIMIT) 2 else 1
        val optionWeight = card.optionLines.sumOf { line ->
            ((line.length + DISH_CARD_OPTION_LINE_LIMIT - 1) / DISH_CARD_OPTION_LINE_LIMIT).coerceAtLeast(1)
        }
        return DISH_CARD_BASE_HEIGHT_WEIGHT + titleWeight + optionWeight
    }

    /**
     * Formats the same `now` used elsewhere, in shop time, as hours and minutes.
     */
    private fun formatTime(now: Date): String {
        return CoreTimeManager.formatShopDateTime(
            timestampMillis = now.time,
            pattern = "HH:mm"
        )
    }
}
