/*
 * Holds the three tab pages of the goods-management screen, per-goods spec rows, the revisions
 * they were built from, and load-status flags. pageOf maps a tab to its page. empty builds
 * placeholder pages that show counts on the goods and ingredient tabs but hide them on the
 * practice tab.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageFilterChipUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageMultiInventoryRowUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab

data class GoodsManageRuntimePages(
    val goods: GoodsManagePage,
    val ingredient: GoodsManagePage,
    val practice: GoodsManagePage,
    val goodsSpecRowsByGoodsId: Map<Long, List<GoodsManageMultiInventoryRowUiState>> = emptyMap(),
    val goodsRevision: Long = 0L,
    val inventoryRevision: Long = 0L,
    val contentReady: Boolean = true,
    val refreshing: Boolean = false,
    val loadErrorMessage: String? = null,
) {
    /**
     * With no else branch, this when expression must cover every tab, so a new tab will not
     * compile until it gets a branch here.
     */
    fun pageOf(tab: GoodsManageTab): GoodsManagePage {
        return when (tab) {
            GoodsManageTab.Goods -> goods
            GoodsManageTab.Ingredient -> ingredient
            GoodsManageTab.Practice -> practice
        }
    }

    companion object {
        /**
         * contentReady defaults to false, so placeholder pages read as not yet loaded. The cache
         * forces it to true only on pages it loads or publishes.
         */
        fun empty(contentReady: Boolean = false): GoodsManageRuntimePages {
            return GoodsManageRuntimePages(
                goods = emptyGoodsManagePage(showCount = true),
                ingredient = emptyGoodsManagePage(showCount = true),
                practice = emptyGoodsManagePage(showCount = false),
                contentReady = contentReady,
            )
        }

        /**
         * One selected chip keeps a real chip selected even with no data; the count starts at 0.
         */
        private fun emptyGoodsManagePage(showCount: Boolean): GoodsManagePage {
            return GoodsManagePage(
                countValue = 0,
                showCounts = showCount,
                chips = listOf(
                    GoodsManageFilterChipUiState(
                        id = 0L,
                        label = "",
                        selected = true,
                    ),
                ),
                rows = emptyList(),
                cards = emptyList(),
            )
        }
    }
}
