/*
 * Holds one immutable set of goods data (catalog lists plus per-owner relation lists) and builds
 * id lookup maps from them once, when the object is created.
 */
package com.selvero.xyxpos.core.data.goods

/**
 * Every field defaults to empty, so an empty snapshot is valid. copy() runs the constructor again,
 * so the lookup maps are rebuilt from the new lists.
 */
data class GoodsInfoCacheSnapshot(
    val categories: List<GoodsCategoryEntity> = emptyList(),
    val units: List<GoodsUnitEntity> = emptyList(),
    val labels: List<GoodsLabelEntity> = emptyList(),
    val goods: List<GoodsInfoEntity> = emptyList(),
    val packages: List<GoodsPackageEntity> = emptyList(),
    val specifications: List<GoodsSpecificationEntity> = emptyList(),
    val practiceCategories: List<GoodsPracticeCategoryEntity> = emptyList(),
    val practices: List<GoodsPracticeEntity> = emptyList(),
    val ingredientCategories: List<GoodsIngredientCategoryEntity> = emptyList(),
    val ingredients: List<GoodsIngredientEntity> = emptyList(),
    val specificationsByGoodsId: Map<Long, List<AssGoodsSpecificationEntity>> = emptyMap(),
    val practicesByGoodsId: Map<Long, List<AssGoodsPracticeEntity>> = emptyMap(),
    val ingredientsByGoodsId: Map<Long, List<AssGoodsIngredientEntity>> = emptyMap(),
    val packageGoodsByPackageId: Map<Long, List<AssPackageGoodsEntity>> = emptyMap(),
    val labelsByGoodsId: Map<Long, List<AssGoodsLabelEntity>> = emptyMap(),
) {
    /**
     * associateBy keeps the last entry for a repeated id; for example, two goods with id 5 leave
     * only the later one.
     */
    val goodsById: Map<Long, GoodsInfoEntity> = goods.associateBy { it.id }
    val packagesById: Map<Long, GoodsPackageEntity> = packages.associateBy { it.id }
    val specificationsById: Map<Long, GoodsSpecificationEntity> = specifications.associateBy { it.id }
    val practicesById: Map<Long, GoodsPracticeEntity> = practices.associateBy { it.id }
    val ingredientsById: Map<Long, GoodsIngredientEntity> = ingredients.associateBy { it.id }
    /**
     * Merges the relation lists of all goods and keys each relation by its own id, not by the
     * goods id.
     */
    val specificationRelationsById: Map<Long, AssGoodsSpecificationEntity> =
        specificationsByGoodsId.values.asSequence().flatten().associateBy { it.id }
}
