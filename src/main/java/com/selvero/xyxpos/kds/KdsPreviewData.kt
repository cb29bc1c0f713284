/*
 * Builds a fixed sample KdsScreenUiState for the kitchen display screen from four selections:
 * stage tab, view tab, service filter and quick filter. buildScreenUiState first picks a page
 * mode, then calls the tab and filter builders, which only set selected flags on constant lists.
 * It then attaches exactly one of three sample data sets: order cards with queue chips, dish
 * columns, or merged tiles with a detail panel. The other sets are returned empty or null. All
 * sample data lives in immutable private lists, so repeated calls with the same selections yield
 * equal states and keep no state between calls.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.kds.bean.KdsBottomQueueChipUiState
import com.selvero.xyxpos.kds.bean.KdsDishCardUiState
import com.selvero.xyxpos.kds.bean.KdsDishColumnUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState
import com.selvero.xyxpos.kds.bean.KdsOrderCardKey
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsOrderServiceType
import com.selvero.xyxpos.kds.bean.KdsPageMode
import com.selvero.xyxpos.kds.bean.KdsPriorityLevel
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsQuickFilterUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsStageTabUiState
import com.selvero.xyxpos.kds.bean.KdsViewTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabUiState

/**
 * Its private vals are built once, on the first access to the object. Dish columns, merged tiles
 * and the detail panel are returned as the same list or object instance on every call. Order cards
 * and queue chips are mapped into fresh lists on each call.
 */
internal object KdsPreviewData {
    /**
     * The arguments change only the page mode and which tab or filter carries selected = true.
     * Counts, badges, texts and sample rows stay literal whatever is passed, and
     * selectedServiceFilter is copied into the result unchanged.
     */
    fun buildScreenUiState(
        selectedStage: KdsStageTabType,
        selectedView: KdsViewTabType,
        selectedServiceFilter: KdsServiceFilterType,
        selectedQuickFilter: KdsQuickFilterType
    ): KdsScreenUiState {
        // The branches are checked top to bottom, so the ORDER view wins over any stage or filter.
        // MERGED_DISH needs a non-ORDER view, the WAIT_PASS stage and the DINE_IN filter together.
        // Every other combination falls to DISH. For example, DISH view with WAIT_PASS and DINE_IN
        // gives MERGED_DISH, while DISH view with WAIT_COOKING and DINE_IN gives DISH.
        val pageMode = when {
            selectedView == KdsViewTabType.ORDER -> KdsPageMode.ORDER
            selectedStage == KdsStageTabType.WAIT_PASS && selectedServiceFilter == KdsServiceFilterType.DINE_IN -> {
                KdsPageMode.MERGED_DISH
            }

            else -> KdsPageMode.DISH
        }
        // Every mode-dependent field tests the same pageMode value, so exactly one data set is
        // filled. In ORDER mode that is orderCards plus bottomQueueChips. In DISH mode it is
        // dishColumns, and in MERGED_DISH mode it is mergedTiles plus mergedDetailPanel. Unused
        // lists are empty rather than null, and only the panel can be null. currentTimeText is a
        // fixed string and does not come from a clock.
        return KdsScreenUiState(
            stationSubtitle = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_all_stations),
            currentTimeText = "11:26",
            stageTabs = buildStageTabs(selectedStage),
            quickFilters = buildQuickFilters(selectedStage, selectedQuickFilter),
            selectedServiceFilter = selectedServiceFilter,
            viewTabs = buildViewTabs(selectedView),
            pageMode = pageMode,
            orderCards = if (pageMode == KdsPageMode.ORDER) {
                // The three arguments are positional, so they fill the first three
                // primary-constructor parameters of the card's data class in declaration order.
                // Reordering that constructor would silently change which fields get these values.
                // Each value is built from index + 1, so the third card (index 2) gets
                // KdsOrderCardKey(3, 3), 3 and 3. The four cards get keys 1 through 4.
                orderCards.mapIndexed { index, card ->
                    card.copy(KdsOrderCardKey(index + 1L, index + 1L), index + 1L, index + 1L)
                }
            } else {
                emptyList()
            },
            bottomQueueChips = if (pageMode == KdsPageMode.ORDER) {
                // The chips are keyed with the same index + 1 pattern as the cards. Chips 1 to 4
                // are therefore built from the same numbers as cards 1 to 4, for example (2, 2)
                // for both second entries. Chips 5 to 8 get keys (5, 5) to (8, 8), and no order
                // card is built with those numbers. The existing selected flags are kept as they
                // are.
                bottomQueueChips.mapIndexed { index, chip ->
                    chip.copy(cardKey = KdsOrderCardKey(index + 1L, index + 1L))
                }
            } else {
                emptyList()
            },
            dishColumns = if (pageMode == KdsPageMode.DISH) dishColumns else emptyList(),
            mergedTiles = if (pageMode == KdsPageMode.MERGED_DISH) mergedTiles else emptyList(),
            mergedDetailPanel = if (pageMode == KdsPageMode.MERGED_DISH) mergedDetailPanel else null
        )
    }

    /**
     * The four tabs come in a fixed order, and each stage type appears once. The tab whose type
     * equals selectedStage is therefore the only selected one. Badge counts are the literals 2, 2,
     * 2 and 0 and are not counted from any sample list.
     */
    private fun buildStageTabs(selectedStage: KdsStageTabType): List<KdsStageTabUiState> = listOf(
        KdsStageTabUiState(
            type = KdsStageTabType.WAIT_GARNISH,
            title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_prep_queue),
            badgeCount = 2,
            selected = selectedStage == KdsStageTabType.WAIT_GARNISH
        ),
        KdsStageTabUiState(
            type = KdsStageTabType.WAIT_COOKING,
            title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_cooking_queue),
            badgeCount = 2,
            selected = selectedStage == KdsStageTabType.WAIT_COOKING
        ),
        KdsStageTabUiState(
            type = KdsStageTabType.WAIT_PASS,
            title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_ready_to_serve),
            badgeCount = 2,
            selected = selectedStage == KdsStageTabType.WAIT_PASS
        ),
        KdsStageTabUiState(
            type = KdsStageTabType.COMPLETED,
            title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_completed),
            badgeCount = 0,
            selected = selectedStage == KdsStageTabType.COMPLETED
        )
    )

    /**
     * Returns one of two disjoint filter sets, chosen only by whether the stage is COMPLETED. Each
     * count is a literal.
     */
    private fun buildQuickFilters(
        selectedStage: KdsStageTabType,
        selectedQuickFilter: KdsQuickFilterType
    ): List<KdsQuickFilterUiState> {
        if (selectedStage == KdsStageTabType.COMPLETED) {
            // A filter left over from another stage, such as ALL or TIMEOUT, is not one of the
            // three completed types. takeIf then yields null and the elvis falls back to
            // COMPLETED_GARNISH. This keeps exactly one of the three completed chips selected
            // whenever the COMPLETED stage is shown.
            val currentCompletedFilter = selectedQuickFilter
                .takeIf {
                    it == KdsQuickFilterType.COMPLETED_GARNISH ||
                        it == KdsQuickFilterType.COMPLETED_COOKING ||
                        it == KdsQuickFilterType.COMPLETED_PASS
                }
                ?: KdsQuickFilterType.COMPLETED_GARNISH
            // The order is garnish, cooking, pass, and each count is fixed at 2. Selection
            // compares against the resolved currentCompletedFilter, never the raw argument.
            return listOf(
                KdsQuickFilterUiState(
                    type = KdsQuickFilterType.COMPLETED_GARNISH,
                    title = CoreText.resource(R.string.kds_completed_garnish),
                    count = 2,
                    selected = currentCompletedFilter == KdsQuickFilterType.COMPLETED_GARNISH
                ),
                KdsQuickFilterUiState(
                    type = KdsQuickFilterType.COMPLETED_COOKING,
                    title = CoreText.resource(R.string.kds_completed_cooking),
                    count = 2,
                    selected = currentCompletedFilter == KdsQuickFilterType.COMPLETED_COOKING
                ),
                KdsQuickFilterUiState(
                    type = KdsQuickFilterType.COMPLETED_PASS,
                    title = CoreText.resource(R.string.kds_completed_pass),
                    count = 2,
                    selected = currentCompletedFilter == KdsQuickFilterType.COMPLETED_PASS
                )
            )
        }

        // This set is used for every stage except COMPLETED. It has no fallback, so a COMPLETED_*
        // value passed here leaves all four chips unselected. The ALL count is the literal 8,
        // while the other three show 2 each. The ALL count is not a sum of the others.
        return listOf(
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.ALL,
                title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_all),
                count = 8,
                selected = selectedQuickFilter == KdsQuickFilterType.ALL
            ),
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.TIMEOUT,
                title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_overdue),
                count = 2,
                selected = selectedQuickFilter == KdsQuickFilterType.TIMEOUT
            ),
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.URGE,
                title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_rush),
                count = 2,
                selected = selectedQuickFilter == KdsQuickFilterType.URGE
            ),
            KdsQuickFilterUiState(
                type = KdsQuickFilterType.ADD_DISH,
                title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_add),
                count = 2,
                selected = selectedQuickFilter == KdsQuickFilterType.ADD_DISH
            )
        )
    }

    /**
     * A tab is selected by equality with selectedView. An ORDER or DISH argument therefore marks
     * exactly one of the two tabs.
     */
    private fun buildViewTabs(selectedView: KdsViewTabType): List<KdsViewTabUiState> = listOf(
        KdsViewTabUiState(
            type = KdsViewTabType.ORDER,
            title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_order),
            selected = selectedView == KdsViewTabType.ORDER
        ),
        KdsViewTabUiState(
            type = KdsViewTabType.DISH,
            title = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_items),
            selected = selectedView == KdsViewTabType.DISH
        )
    )

    /**
     * These four cards run from most to least pressing, CRITICAL, URGENT, WARNING, NORMAL, with
     * elapsed texts of 49, 32, 20 and 5 minutes. Their key and the two values after it are
     * replaced in buildScreenUiState, so whatever the constructor gives them here is never shown.
     * progressText is a literal and is not computed from items. The first card lists six items,
     * one marked completed, yet shows "3/7". Quantity texts such as "2" or "1/3" are display
     * strings and are never parsed.
     */
    private val orderCards = listOf(
        KdsOrderCardUiState(
            tableCode = "A005",
            orderCode = "# 1",
            elapsedText = CoreText.raw("49 min"),
            footerText = CoreText.resource(R.string.kds_prep),
            progressText = "3/7",
            priorityLevel = KdsPriorityLevel.CRITICAL,
            stageActionText = CoreText.resource(R.string.kds_done),
            orderNote = "整单: 全部不要辣",
            items = listOf(
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "2",
                    completed = true
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("捞汁秋葵"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("虾仁菠菜"),
                    quantityText = "1",
                    noteLines = listOf("大份", "微辣")
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("酸辣蕨根粉"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "1/3"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("芹菜腐竹"),
                    quantityText = "2/2"
                )
            )
        ),
        KdsOrderCardUiState(
            tableCode = "A006 + A008",
            orderCode = "# 2",
            elapsedText = CoreText.raw("32 min"),
            footerText = CoreText.resource(R.string.kds_prep),
            progressText = "2/6",
            priorityLevel = KdsPriorityLevel.URGENT,
            stageActionText = CoreText.resource(R.string.kds_done),
            orderNote = "",
            rushMultiplierText = CoreText.raw("X2"),
            items = listOf(
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "2"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("麻辣牛肉"),
                    quantityText = "1",
                    noteLines = listOf("加: 腐竹 x1 / 百叶 x2", "请多放辣椒，越来越好，谢谢!!")
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("酸辣蕨根粉"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "1/3",
                    tagText = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_return)
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("芹菜腐竹"),
                    quantityText = "2/2"
                )
            )
        ),
        KdsOrderCardUiState(
            tableCode = "T3020",
            orderCode = "# 1",
            elapsedText = CoreText.raw("20 min"),
            footerText = CoreText.resource(R.string.kds_prep),
            progressText = "5/7",
            priorityLevel = KdsPriorityLevel.WARNING,
            stageActionText = CoreText.resource(R.string.kds_done),
            orderNote = "整单: 全部不要香菜",
            items = listOf(
                KdsOrderItemUiState(
                    name = CoreText.raw("酸菜鱼套餐"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("罐装可乐"),
                    quantityText = "1",
                    noteLines = listOf("小份", "微辣")
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("酸辣蕨根粉"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "3/3"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("芹菜腐竹"),
                    quantityText = "2/2"
                )
            )
        ),
        KdsOrderCardUiState(
            tableCode = "G00056",
            orderCode = "# 1",
            elapsedText = CoreText.raw("5 min"),
            footerText = CoreText.resource(R.string.kds_prep),
            progressText = "3/7",
            priorityLevel = KdsPriorityLevel.NORMAL,
            stageActionText = CoreText.resource(R.string.kds_done),
            orderNote = "整单: 全部不要葱",
            items = listOf(
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "2"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("捞汁秋葵"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("虾仁菠菜"),
                    quantityText = "1",
                    noteLines = listOf("大份", "微辣")
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("酸辣蕨根粉"),
                    quantityText = "1"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("拍黄瓜"),
                    quantityText = "1/3"
                ),
                KdsOrderItemUiState(
                    name = CoreText.raw("芹菜腐竹"),
                    quantityText = "2/2"
                )
            )
        )
    )

    /**
     * The first four chips follow the four order cards in the same order, with the same table and
     * priority. The second chip shows "A006" where its card's tableName is "A006 + A008". Labels
     * repeat, as "A006" appears twice, so chips are told apart only by the index-based key. Only
     * the first chip is selected.
     */
    private val bottomQueueChips = listOf(
        KdsBottomQueueChipUiState(
            tableCode = "A005",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.CRITICAL,
            selected = true
        ),
        KdsBottomQueueChipUiState(
            tableCode = "A006",
            orderCode = "#2",
            priorityLevel = KdsPriorityLevel.URGENT,
            selected = false
        ),
        KdsBottomQueueChipUiState(
            tableCode = "T3020",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.WARNING,
            selected = false
        ),
        KdsBottomQueueChipUiState(
            tableCode = "G00056",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.NORMAL,
            selected = false
        ),
        KdsBottomQueueChipUiState(
            tableCode = "G00052",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.NORMAL,
            selected = false
        ),
        KdsBottomQueueChipUiState(
            tableCode = "A006",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.NORMAL,
            selected = false
        ),
        KdsBottomQueueChipUiState(
            tableCode = "T3000",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.NORMAL,
            selected = false
        ),
        KdsBottomQueueChipUiState(
            tableCode = "A001",
            orderCode = "#1",
            priorityLevel = KdsPriorityLevel.NORMAL,
            selected = false
        )
    )

    /**
     * Six columns hold ten cards: the first four columns hold two each and the last two hold one.
     * Each column's list is passed positionally. Every G0053 card sets serviceType to TAKEAWAY,
     * and the other cards leave serviceType at its default. Only the first card is urged.
     * quantityText may carry a unit, as in "5 kg". The fifth column's single card has five option
     * lines, the longest set here.
     */
    private val dishColumns = listOf(
        KdsDishColumnUiState(
            listOf(
                KdsDishCardUiState(
                    orderCode = "A005",
                    dishName = CoreText.raw("非常好吃的超级好吃的虾仁菠菜"),
                    elapsedText = CoreText.raw("32 min"),
                    quantityText = "1",
                    priorityLevel = KdsPriorityLevel.URGENT,
                    optionLines = listOf("大份", "微辣", "不要葱花"),
                    urged = true
                ),
                KdsDishCardUiState(
                    orderCode = "G0053",
                    dishName = CoreText.raw("酸菜鱼"),
                    elapsedText = CoreText.raw("4 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.NORMAL,
                    optionLines = listOf("大份", "微辣"),
                    serviceType = KdsOrderServiceType.TAKEAWAY
                )
            )
        ),
        KdsDishColumnUiState(
            listOf(
                KdsDishCardUiState(
                    orderCode = "A006",
                    dishName = CoreText.raw("酸菜鱼"),
                    elapsedText = CoreText.raw("28 min"),
                    quantityText = "5 kg",
                    priorityLevel = KdsPriorityLevel.URGENT,
                    optionLines = listOf("微辣", "加: 腐竹 x1 / 百叶 x2 / 鹌鹑蛋 x3")
                ),
                KdsDishCardUiState(
                    orderCode = "G0053",
                    dishName = CoreText.raw("酸辣蕨根粉"),
                    elapsedText = CoreText.raw("4 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.NORMAL,
                    serviceType = KdsOrderServiceType.TAKEAWAY
                )
            )
        ),
        KdsDishColumnUiState(
            listOf(
                KdsDishCardUiState(
                    orderCode = "A006",
                    dishName = CoreText.raw("拍黄瓜"),
                    elapsedText = CoreText.raw("28 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.URGENT,
                    optionLines = listOf("整单: 全部不要葱", "X2")
                ),
                KdsDishCardUiState(
                    orderCode = "G0053",
                    dishName = CoreText.raw("捞汁秋葵"),
                    elapsedText = CoreText.raw("4 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.NORMAL,
                    optionLines = listOf("大份", "微辣"),
                    serviceType = KdsOrderServiceType.TAKEAWAY
                )
            )
        ),
        KdsDishColumnUiState(
            listOf(
                KdsDishCardUiState(
                    orderCode = "T3002",
                    dishName = CoreText.raw("拍黄瓜"),
                    elapsedText = CoreText.raw("20 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.WARNING
                ),
                KdsDishCardUiState(
                    orderCode = "G0053",
                    dishName = CoreText.raw("麻辣牛肉"),
                    elapsedText = CoreText.raw("4 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.NORMAL,
                    optionLines = listOf("大份", "微辣"),
                    serviceType = KdsOrderServiceType.TAKEAWAY
                )
            )
        ),
        KdsDishColumnUiState(
            listOf(
                KdsDishCardUiState(
                    orderCode = "A005",
                    dishName = CoreText.raw("非常好吃的超级好吃的虾仁菠菜"),
                    elapsedText = CoreText.raw("5 min"),
                    quantityText = "1",
                    priorityLevel = KdsPriorityLevel.NORMAL,
                    optionLines = listOf(
                        "大份",
                        "微辣",
                        "加: 腐竹 x1 / 百叶 x2 / 鹌鹑蛋 x3",
                        "不要葱花，不要大蒜，不要不小心",
                        "整单: 全部只要一点点辣，请真诚认真对待我的菜"
                    )
                )
            )
        ),
        KdsDishColumnUiState(
            listOf(
                KdsDishCardUiState(
                    orderCode = "G0053",
                    dishName = CoreText.raw("拍黄瓜"),
                    elapsedText = CoreText.raw("4 min"),
                    quantityText = "2",
                    priorityLevel = KdsPriorityLevel.NORMAL,
                    serviceType = KdsOrderServiceType.TAKEAWAY
                )
            )
        )
    )

    /**
     * There are twelve tiles, and only the first is both selected and urged. Its dish name and
     * count text "10" match the detail panel below, so the panel describes the selected tile. The
     * tile's own count is literal like the panel's. The same raw dish name appears on two tiles
     * with different priorities, so tiles cannot be told apart by name alone.
     */
    private val mergedTiles = listOf(
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("酸菜鱼"),
            countText = "10",
            priorityLevel = KdsPriorityLevel.CRITICAL,
            selected = true,
            urged = true
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("非常好吃的酸菜..."),
            countText = "2",
            priorityLevel = KdsPriorityLevel.URGENT
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("酸菜鱼"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.WARNING
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("拍黄瓜"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("捞汁秋葵"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("小炒黄牛肉"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("罐装可乐"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("宫保鸡丁"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("酸辣蕨根粉"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("虾仁菠菜"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("腊八凤爪"),
            countText = "2",
            priorityLevel = KdsPriorityLevel.NORMAL
        ),
        KdsMergedDishTileUiState(
            dishName = CoreText.raw("米饭"),
            countText = "9",
            priorityLevel = KdsPriorityLevel.NORMAL
        )
    )

    /**
     * This panel is non-null only in MERGED_DISH mode. totalQuantityText is a literal and is not
     * summed from the cards, whose counts add to 1 + 2 + 2 + 1 = 6. orderNo values repeat, so a card is identified by its position, not by its order
     * number.
     */
    private val mergedDetailPanel = KdsMergedDishDetailPanelUiState(
        dishName = CoreText.raw("酸菜鱼"),
        summaryText = CoreText.raw("大份 / 微辣"),
        totalCountText = "10",
        cards = listOf(
            KdsMergedDishDetailCardUiState(
                orderCode = "A005",
                quantityText = "1",
                priorityLevel = KdsPriorityLevel.CRITICAL,
                noteLines = listOf("不要葱花"),
                elapsedText = CoreText.raw("49 min")
            ),
            KdsMergedDishDetailCardUiState(
                orderCode = "A004",
                quantityText = "2",
                priorityLevel = KdsPriorityLevel.URGENT,
                noteLines = listOf("不要葱花不要葱花不要葱花不要葱花"),
                elapsedText = CoreText.raw("30 min")
            ),
            KdsMergedDishDetailCardUiState(
                orderCode = "A004",
                quantityText = "2",
                priorityLevel = KdsPriorityLevel.WARNING,
                noteLines = listOf("不要葱花不要葱花", "整单: 微辣，所有菜都要微辣"),
                elapsedText = CoreText.raw("20 min")
            ),
            KdsMergedDishDetailCardUiState(
                orderCode = "A005",
                quantityText = "1",
                priorityLevel = KdsPriorityLevel.NORMAL,
                noteLines = listOf("加: 火腿 x1 / 百叶 x2"),
                elapsedText = CoreText.raw("5 min")
            )
        ),
        footerText = CoreText.resource(R.string.kds_done)
    )
}
