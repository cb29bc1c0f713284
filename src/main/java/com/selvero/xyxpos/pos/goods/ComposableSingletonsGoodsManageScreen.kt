/*
 * Builds a preview of GoodsManageContent from three GoodsManagePage values, one each for the
 * goods, ingredient and practice slots of GoodsManageRuntimePages. Each page comes from
 * relationSamplePage. That function wraps a card list with one selected filter chip and no rows,
 * and derives the page count from the card list.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageFilterChipUiState

/**
 * [GoodsManageContent] 的预览内容，使用关联页示例数据。
 */
internal val goodsManageContentPreview = composableLambdaInstance(
    key = -1847573086,
    tracked = false,
    block = @Composable {
        // The three page builders are called inside the composable block, so the pages are rebuilt
        // each time the block runs.
        GoodsManageContent(
            pages = GoodsManageRuntimePages(
                goods = relationGoodsPage(),
                ingredient = relationIngredientPage(),
                practice = relationPracticePage(),
            ),
        )
    },
)

// Sample pages for the preview above: one category chip with two cards each.
private fun relationGoodsPage(): GoodsManagePage = relationSamplePage(
    chipLabel = "热销",
    cards = listOf(
        GoodsManageCardUiState(id = 1L, title = "招牌牛肉面", priceText = "¥ 24", unitText = "份"),
        GoodsManageCardUiState(id = 2L, title = "传统火锅鸡套餐", priceText = "¥ 68", unitText = "份", isPackage = true),
    ),
)

/**
 * The ingredient cards carry only id, title and price, so their other fields keep their defaults.
 */
private fun relationIngredientPage(): GoodsManagePage = relationSamplePage(
    chipLabel = "加料",
    cards = listOf(
        GoodsManageCardUiState(id = 11L, title = "加蛋", priceText = "¥ 2"),
        GoodsManageCardUiState(id = 12L, title = "加牛肉", priceText = "¥ 8"),
    ),
)

/**
 * This is the only page built with showCounts set to false, and its cards have no priceText.
 */
private fun relationPracticePage(): GoodsManagePage = relationSamplePage(
    chipLabel = "口味",
    cards = listOf(
        GoodsManageCardUiState(id = 21L, title = "微辣"),
        GoodsManageCardUiState(id = 22L, title = "少盐"),
    ),
    showCounts = false,
)

/**
 * countValue is cards.size, which is 2 for each page above. The cards list becomes a list of
 * id-to-card pairs, so duplicate ids would both remain. Every page gets a single chip with id 1L.
 */
private fun relationSamplePage(
    chipLabel: String,
    cards: List<GoodsManageCardUiState>,
    showCounts: Boolean = true,
): GoodsManagePage = GoodsManagePage(
    countValue = cards.size,
    showCounts = showCounts,
    chips = listOf(GoodsManageFilterChipUiState(id = 1L, label = chipLabel, selected = true)),
    rows = emptyList(),
    cards = cards.map { it.id to it },
)
