package com.selvero.xyxpos.core.data.goods

// 单品配置拆表结果
internal data class ParsedSingleGoodsPayload(
    // 商品主表
    val goodsInfos: List<GoodsInfoEntity>,
    // 商品规格
    val goodsSpecifications: List<GoodsSpecificationEntity>,
    // 做法分组
    val practiceCategories: List<GoodsPracticeCategoryEntity>,
    // 做法明细
    val goodsPractices: List<GoodsPracticeEntity>,
    // 食材分组
    val ingredientCategories: List<GoodsIngredientCategoryEntity>,
    // 食材明细
    val goodsIngredients: List<GoodsIngredientEntity>,
    // 商品规格关联
    val assGoodsSpecifications: List<AssGoodsSpecificationEntity>,
    // 商品做法关联
    val assGoodsPractices: List<AssGoodsPracticeEntity>,
    // 商品食材关联
    val assGoodsIngredients: List<AssGoodsIngredientEntity>,
    // 商品标签关联
    val assGoodsLabels: List<AssGoodsLabelEntity>
)
