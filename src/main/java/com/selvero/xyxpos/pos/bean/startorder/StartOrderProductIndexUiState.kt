/*
 * Builds a lookup index over the start-order product list: each product keyed by id, its list
 * position keyed by id, and a precomputed product list per selection category id. Instances come
 * only from create or the shared EMPTY constant. Key 0 stands for no category chosen and maps to
 * the full product list.
 */
package com.selvero.xyxpos.pos.bean.startorder

/**
 * 开台点餐商品页的商品索引状态。
 */
class StartOrderProductIndexUiState private constructor(
    val productById: Map<Long, StartOrderProductUiState>,
    val positionById: Map<Long, Int>,
    val productsBySelectionCategoryId: Map<Long, List<StartOrderProductUiState>>
) {
    companion object {
        /**
         * 空索引常量。
         */
        val EMPTY = StartOrderProductIndexUiState(
            productById = emptyMap(),
            positionById = emptyMap(),
            productsBySelectionCategoryId = mapOf(
                0L to emptyList()
            )
        )

        /**
         * 构建商品索引。
         *
         * @param products 全量商品列表。
         * @param categories 分类列表，用于预计算分类过滤结果。
         */
        fun create(
            products: List<StartOrderProductUiState>,
            categories: List<StartOrderCategoryUiState> = emptyList()
        ): StartOrderProductIndexUiState {
            // With no products the shared EMPTY index is returned, so categories are ignored and
            // the map holds only key 0 with an empty list.
            if (products.isEmpty()) {
                return EMPTY
            }
            val productById = LinkedHashMap<Long, StartOrderProductUiState>(products.size)
            val positionById = LinkedHashMap<Long, Int>(products.size)
            products.forEachIndexed { index, product ->
                productById[product.id] = product
                // A duplicated id keeps the later product and its later index.
                positionById[product.id] = index
            }
            val productsBySelectionCategoryId = LinkedHashMap<Long, List<StartOrderProductUiState>>(
                categories.size.coerceAtLeast(1)
            )
            // Key 0 always maps to every product, in input order.
            productsBySelectionCategoryId[0L] = products
            // 按分类映射预计算结果。
            categories.forEach { category ->
                if (
                    category.id != 0L &&
                    !productsBySelectionCategoryId.containsKey(category.id)
                ) {
                    // Category id 0 and repeated ids are skipped, so the first category with a
                    // given id wins; empty filter ids give an empty list, not all products.
                    val categoryIds = category.filterCategoryIds
                    productsBySelectionCategoryId[category.id] = if (categoryIds.isEmpty()) {
                        emptyList()
                    } else {
                        // For example, filter ids {3, 4} keep products whose categoryId is 3 or 4,
                        // in input order.
                        products.filter { product -> product.categoryId in categoryIds }
                    }
                }
            }
            return StartOrderProductIndexUiState(
                productById = productById,
                positionById = positionById,
                productsBySelectionCategoryId = productsBySelectionCategoryId
            )
        }
    }
}
