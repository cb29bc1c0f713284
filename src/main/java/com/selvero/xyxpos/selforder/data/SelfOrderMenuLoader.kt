/*
 * Builds the self-order menu from a goods cache snapshot. It filters and sorts single goods and
 * packages into product rows, then counts the products in each category. From those counts it
 * derives the root category bar, a subcategory list for each root, and entries for category ids
 * that products use but the snapshot lacks. Selection is resolved last. The requested root falls
 * back to the "all" entry (id 0). The requested subcategory falls back to the root's first
 * subcategory, then to the root id itself. A category with no products under it is left out.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.isStandaloneSaleAvailable
import com.selvero.xyxpos.core.data.goods.sortedByCateringXGoodsCategoryTreeOrder
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.selforder.bean.SelfOrderCategoryUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

internal fun SelfOrderRepository.loadCategoriesAndProducts(
    infoSnapshot: GoodsInfoCacheSnapshot,
    selectedRootCategoryId: Long,
    selectedCountByKey: Map<Long, Int>,
    selectedSubCategoryId: Long
): SelfOrderMenuData {
    val categoryMap = infoSnapshot.categories.associateBy { it.id }
    val unitMap = infoSnapshot.units.associate { it.id to (it.name ?: "").trim() }
    // Weighed dishes are never listed as single goods. Goods are ordered by category, with id
    // breaking ties.
    val goodsProducts = infoSnapshot.goods
        .filter { it.isStandaloneSaleAvailable() && it.weightDishes != true }
        .sortedWith(GoodsInfoThenIdComparator(GoodsInfoCategoryComparator()))
    // Kept as a set so the package check below does one lookup per goods id.
    val weightedGoodsIds = infoSnapshot.goods
        .filter { it.weightDishes == true }
        .mapTo(linkedSetOf()) { it.id }
    // Packages that contain any weighed goods are not offered for self ordering
    val packageProducts = infoSnapshot.packages
        .filter { it.isSelfOrderEnabled() }
        .filter { pkg ->
            val packageGoodsIds = infoSnapshot.packageGoodsByPackageId[pkg.id].orEmpty()
                .mapNotNull { it.goodsId }
            // A package with no content list in the snapshot is treated as empty, so it passes
            // this check.
            packageGoodsIds.none { goodsId -> goodsId in weightedGoodsIds }
        }
        .sortedWith(GoodsPackageThenIdComparator(GoodsPackageCategoryComparator()))
    val categoryNameMap = infoSnapshot.categories.associate { it.id to (it.name ?: "") }

    val rawGoodsProductList = goodsProducts.map {
        it.toSelfOrderProductUiState(selectedCountByKey, infoSnapshot, categoryMap, unitMap)
    }
    val rawPackageProductList = packageProducts.map {
        it.toSelfOrderProductUiState(selectedCountByKey, infoSnapshot, categoryMap)
    }
    // Goods come before packages because false sorts before true. The chained product comparators
    // then decide the order inside each group.
    val productList = (rawGoodsProductList + rawPackageProductList).sortedWith(
        compareBy<SelfOrderProductUiState> { it.isPackage }
            .then(ProductThenIdComparator(ProductThenCategoryComparator(ProductRootCategoryComparator())))
    )
    // Each product counts only toward its own category id. The totals for parent categories are
    // summed later by countForCategoryIds.
    val countByCategoryId = productList
        .groupingBy { it.categoryId }
        .eachCount()
    val distinctCategories = infoSnapshot.categories
        .distinctBy { it.id }
    val categories = distinctCategories.sortedByCateringXGoodsCategoryTreeOrder()
    val categoryIds = distinctCategories
        .mapTo(linkedSetOf()) { it.id }
    // Categories referenced by products but missing from the category list
    val unknownCategoryIds = countByCategoryId.keys
        .filter { it > 0L && it !in categoryIds }
        .sorted()

    // A category is a root when it has no positive parent id or when its parent is not in the
    // snapshot. For example, a category with pid 7 is a root if no category 7 exists.
    val rootCategories = categories.filter { category ->
        category.pid?.takeIf { parentId -> parentId > 0L }?.let { parentId ->
            parentId !in categoryIds
        } ?: true
    }
    // This is computed once per category, so the counts below look up a set instead of walking the
    // tree again.
    val categoryDescendantIds = distinctCategories.associate { category ->
        category.id to descendantCategoryIds(distinctCategories, category.id)
    }
    fun countForCategoryIds(ids: Set<Long>): Int {
        return ids.sumOf { countByCategoryId[it] ?: 0 }
    }

    fun categoryTextOf(categoryId: Long): CoreText {
        // A null or blank name falls back to the category format resource, filled in with the id.
        val name = categoryNameMap[categoryId].orEmpty().ifBlank { null }
        return name?.let { CoreText.raw(it) } ?: CoreText.resource(R.string.core_common_category_format, categoryId)
    }

    // Only direct children of a root are listed here. Each child's count and filter cover the ids
    // that categoryDescendantIds gives for it. Children that end up with no products are dropped.
    val selfOrderSubCategoriesByRootId = rootCategories.associate { root ->
        root.id to categories
            .filter { category ->
                val parentId = category.pid?.takeIf { it > 0L }
                parentId == root.id
            }
            .mapNotNull { category ->
                val ids = categoryDescendantIds[category.id].orEmpty()
                val count = countForCategoryIds(ids)
                if (count <= 0) {
                    return@mapNotNull null
                }
                SelfOrderCategoryUiState(
                    id = category.id,
                    label = categoryTextOf(category.id),
                    count = count,
                    selected = false,
                    parentId = root.id,
                    filterCategoryIds = ids
                )
            }
    }
    // The bar is built in this order: the "all" entry with id 0, an empty filter set and the full
    // product count; then roots that have products, in tree order; then unknown ids in ascending
    // order.
    val udfCategories = buildList {
        add(
            SelfOrderCategoryUiState(
                id = 0L,
                label = CoreText.resource(R.string.core_common_all),
                count = productList.size,
                selected = false,
                parentId = null,
                filterCategoryIds = emptySet()
            )
        )
        rootCategories.forEach { root ->
            val ids = categoryDescendantIds[root.id].orEmpty()
            val count = countForCategoryIds(ids)
            if (count > 0) {
                add(
                    SelfOrderCategoryUiState(
                        id = root.id,
                        label = categoryTextOf(root.id),
                        count = count,
                        selected = false,
                        parentId = null,
                        filterCategoryIds = ids
                    )
                )
            }
        }
        // These entries pass no filterCategoryIds, so they take whatever default the constructor
        // has.
        unknownCategoryIds.forEach { categoryId ->
            add(
                SelfOrderCategoryUiState(
                    id = categoryId,
                    label = categoryTextOf(categoryId),
                    count = countByCategoryId[categoryId] ?: 0,
                    selected = false,
                    parentId = null
                )
            )
        }
    }
    // If the requested root is absent, or was hidden because it has no products, this falls back
    // to 0. For example, asking for root 5 with nothing under 5 selects "all".
    val resolvedSubSelectedCategoryId = udfCategories
        .firstOrNull { it.id == selectedRootCategoryId }
        ?.id
        ?: 0L
    // The "all" entry and unknown ids have no key in this map, so they get an empty subcategory
    // list.
    val selectedSubCategories = selfOrderSubCategoriesByRootId[resolvedSubSelectedCategoryId].orEmpty()
    // If there are no subcategories, the selected category is the root itself. For example, the
    // "all" root gives 0.
    val resolvedInnerSelectedCategoryId = selectedSubCategories
        .firstOrNull { it.id == selectedSubCategoryId }
        ?.id
        ?: selectedSubCategories.firstOrNull()?.id
        ?: resolvedSubSelectedCategoryId

    // Only the selected root's subcategory list carries selection flags. The lists in
    // secondaryCategoriesByRootId stay with selected set to false.
    return SelfOrderMenuData(
        categories = udfCategories.map { it.copy(selected = it.id == resolvedSubSelectedCategoryId) },
        secondaryCategories = selectedSubCategories.map { it.copy(selected = it.id == resolvedInnerSelectedCategoryId) },
        secondaryCategoriesByRootId = selfOrderSubCategoriesByRootId,
        products = productList,
        selectedCategoryId = resolvedInnerSelectedCategoryId,
        selectedRootCategoryId = resolvedSubSelectedCategoryId
    )
}
