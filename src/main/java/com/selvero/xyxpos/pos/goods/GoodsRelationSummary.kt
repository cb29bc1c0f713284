/*
 * Groups one goods record with its specification, ingredient, practice, package-item and label-ID
 * lists into a single value.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity

/**
 * As a data class, equality and copy cover all six fields, the lists included.
 */
internal data class GoodsRelationSummary(
    val goods: GoodsInfoEntity,
    val specifications: List<GoodsSpecificationEntity>,
    val ingredients: List<GoodsIngredientEntity>,
    val practices: List<GoodsPracticeEntity>,
    val packageItems: List<GoodsInfoEntity>,
    val labelIds: List<Long>
)
