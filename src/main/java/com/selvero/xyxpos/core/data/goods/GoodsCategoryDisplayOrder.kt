/*
 * Orders goods categories depth-first for display and sorts practice categories. Categories are
 * deduplicated by id and grouped under their pid, with a null or non-positive pid grouped under
 * the 0 key. Roots are walked first, then anything left over, and each child list is sorted in
 * sibling order. One shared visited set ensures each category is emitted once, even when parents
 * form a cycle.
 */
package com.selvero.xyxpos.core.data.goods

fun List<GoodsCategoryEntity>.sortedByCateringXGoodsCategoryTreeOrder(): List<GoodsCategoryEntity> {
    // distinctBy keeps the first entry for each id, so later duplicates never reach the output.
    val baseCategories = distinctBy { it.id }
    val categoryById = baseCategories.associateBy { it.id }
    val childrenByParentId = baseCategories.groupBy { category ->
        category.pid
            ?.takeIf { it > 0L }
            ?: RootCategoryKey
    }
    val visitedCategoryIds = mutableSetOf<Long>()
    val orderedCategories = mutableListOf<GoodsCategoryEntity>()

    // Categories without a known parent start the tree; anything left unvisited is appended afterwards.
    baseCategories
        .filter { category -> category.pid?.takeIf { it > 0L }?.let(categoryById::get) == null }
        .sortedByCateringXGoodsCategorySiblingOrder()
        .forEach { category ->
            appendCategory(
                visitedCategoryIds = visitedCategoryIds,
                result = orderedCategories,
                childrenByParentId = childrenByParentId,
                category = category
            )
        }

    // A second pass catches categories reachable only through a parent cycle. For example, when
    // A.pid is B and B.pid is A, neither is a root, so each is walked from here.
    baseCategories
        .filterNot { category -> category.id in visitedCategoryIds }
        .sortedByCateringXGoodsCategorySiblingOrder()
        .forEach { category ->
            appendCategory(
                visitedCategoryIds = visitedCategoryIds,
                result = orderedCategories,
                childrenByParentId = childrenByParentId,
                category = category
            )
        }

    return orderedCategories
}

/**
 * Entries with a sort value come first, higher sort first, then ascending id. For example, sorts
 * 5, null and 9 give 9, 5, null.
 */
private fun List<GoodsCategoryEntity>.sortedByCateringXGoodsCategorySiblingOrder(): List<GoodsCategoryEntity> =
    sortedWith(
        compareByDescending<GoodsCategoryEntity> { category -> category.sort != null }
            .thenByDescending { category -> category.sort ?: 0 }
            .thenBy { category -> category.id }
    )

private fun appendCategory(
    visitedCategoryIds: MutableSet<Long>,
    result: MutableList<GoodsCategoryEntity>,
    childrenByParentId: Map<Long, List<GoodsCategoryEntity>>,
    category: GoodsCategoryEntity
) {
    // add returns false for an id already visited, which stops recursion on cycles.
    if (!visitedCategoryIds.add(category.id)) return

    result.add(category)
    childrenByParentId[category.id]
        .orEmpty()
        .sortedByCateringXGoodsCategorySiblingOrder()
        .forEach { child ->
            appendCategory(
                visitedCategoryIds = visitedCategoryIds,
                result = result,
                childrenByParentId = childrenByParentId,
                category = child
            )
        }
}

private const val RootCategoryKey: Long = 0L

/**
 * Sorts ascending by sort value with null sorts last, then by ascending id. For example, 5, null
 * and 9 give 5, 9, null.
 */
fun List<GoodsPracticeCategoryEntity>.sortedByCateringXPracticeCategoryOrder(): List<GoodsPracticeCategoryEntity> =
    sortedWith(
        compareBy<GoodsPracticeCategoryEntity> { category -> category.sort == null }
            .thenBy { category -> category.sort ?: 0 }
            .thenBy { category -> category.id }
    )
