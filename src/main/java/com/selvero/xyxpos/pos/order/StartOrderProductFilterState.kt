/*
 * Filters one selection category's products by a lowercased keyword for the start-order screen,
 * and tests a single product against a category-plus-keyword filter. The composable looks up the
 * category list in the product index and keeps the shown result in remembered state, which is
 * reset whenever the index or category changes. A launched effect keyed on index, category and
 * keyword reruns the scan off the main thread. Both entry points share one matcher.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductIndexUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The scan checks for cancellation at indexes 0, 64, 128 and so on, so a stale search stops within
 * 64 products.
 */
private const val SEARCH_CANCELLATION_CHECK_INTERVAL = 64

/**
 * 筛选结果状态控制器
 *
 * 职责：
 * 1. 在同一目标分类内按关键词二次筛选
 * 2. 搜索放入后台线程执行，避免输入时阻塞主线程
 * 3. 分类和商品索引没有变化时保持已展示结果，减少无效搜索
 *
 * 说明：
 * - `categoryProducts` 由商品索引提供，分类切换后会自然刷新
 * - 空关键词直接回到默认结果，避免删除搜索内容仍停留在旧结果
 * - 取消由 CoreLaunchedEffect 负责，后台搜索高频检查协作取消，分类或搜索变化后旧搜索会停止继续扫描
 */
@Composable
fun rememberStartOrderFilteredProducts(
    productIndex: StartOrderProductIndexUiState,
    categoryId: Long,
    normalizedKeyword: String
): List<StartOrderProductUiState> {
    val categoryProducts = productIndex.productsBySelectionCategoryId[categoryId] ?: emptyList()
    // 筛选结果单独持有，关键词变化时通过 effect 更新，减少展示层重复计算
    var displayedProducts by remember(productIndex, categoryId) {
        // Under referential equality, any newly built result list counts as a change, even when
        // its contents match the old one.
        mutableStateOf(categoryProducts, referentialEqualityPolicy())
    }

    CoreLaunchedEffect(productIndex, categoryId, normalizedKeyword) {
        // An empty keyword skips the background hop and reuses the category list as it is.
        displayedProducts = if (normalizedKeyword.isEmpty()) {
            categoryProducts
        } else {
            withContext(Dispatchers.Default) {
                buildList {
                    categoryProducts.forEachIndexed { index, product ->
                        // 只做轻量协作取消，避免后台搜索在大类下长时间占用线程
                        if (index % SEARCH_CANCELLATION_CHECK_INTERVAL == 0) {
                            coroutineContext.ensureActive()
                        }
                        if (product.matchesSearchKeyword(normalizedKeyword)) {
                            add(product)
                        }
                    }
                }
            }
        }
    }
    // Returning the category list directly for an empty keyword means that clearing the search
    // never shows the old filtered list while the effect is still pending.
    return if (normalizedKeyword.isEmpty()) {
        categoryProducts
    } else {
        displayedProducts
    }
}

internal fun StartOrderProductUiState.matchesActiveProductFilter(
    selectedCategoryId: Long,
    selectedCategoryFilterIds: Set<Long>,
    normalizedKeyword: String
): Boolean {
    // A selected category id of 0 matches every product; any other id requires the product's
    // categoryId to be in the filter set.
    val matchesCategory = selectedCategoryId == 0L || categoryId in selectedCategoryFilterIds
    return matchesCategory && matchesSearchKeyword(normalizedKeyword)
}

/**
 * 判断商品是否命中搜索关键词
 *
 * 判断顺序：
 * 1. 名称是核心匹配字段，优先判断最常用
 * 2. 条码、规格等字段用于兼容扫码和辅助搜索
 *
 * @param keyword 已完成忽略大小写转换的关键词
 */
private fun StartOrderProductUiState.matchesSearchKeyword(keyword: String): Boolean {
    // A whitespace-only keyword such as "  " is not empty, so it reaches this check and matches
    // every product.
    if (keyword.isBlank()) return true
    val currentLocale = Locale.getDefault()
    // The keyword must already be lowercase, so an uppercase letter in it never matches. A null
    // optional field becomes "" and cannot match a non-blank keyword.
    return name.lowercase(currentLocale).contains(keyword) ||
            (code.orEmpty()).lowercase(currentLocale).contains(keyword) ||
            (specText.orEmpty()).lowercase(currentLocale).contains(keyword) ||
            (practiceText.orEmpty()).lowercase(currentLocale).contains(keyword) ||
            (ingredientText.orEmpty()).lowercase(currentLocale).contains(keyword) ||
            (remarkText.orEmpty()).lowercase(currentLocale).contains(keyword)
}
