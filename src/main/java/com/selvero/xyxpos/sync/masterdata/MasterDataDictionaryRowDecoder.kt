/*
 * Converts raw goods dictionary rows into category, unit, label, specification, practice category
 * and ingredient category entities for one shop. Each decoder first checks that the row belongs to
 * shopId, then reads a positive id and the remaining columns through MasterDataRowValues. Every
 * entity stores shopId as its dept id rather than the row's own value. A shop mismatch or missing
 * id throws IllegalArgumentException before any entity is built.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity

internal object MasterDataDictionaryRowDecoder {
    /**
     * Only id and shop are enforced; pid, name, status, sort and level are passed on as read.
     */
    fun category(row: Map<String, Any?>, shopId: Long): GoodsCategoryEntity {
        requireShop(row, shopId)
        return GoodsCategoryEntity(
            id = requiredId(row),
            pid = MasterDataRowValues.long(row, "pid"),
            name = MasterDataRowValues.text(row, "name"),
            status = MasterDataRowValues.boolean(row, "status"),
            sort = MasterDataRowValues.integer(row, "sort"),
            level = MasterDataRowValues.integer(row, "level"),
            deptId = shopId,
        )
    }

    fun unit(row: Map<String, Any?>, shopId: Long): GoodsUnitEntity {
        requireShop(row, shopId)
        return GoodsUnitEntity(requiredId(row), MasterDataRowValues.text(row, "name"), shopId)
    }

    /**
     * Audit columns are tried camelCase first here, while the other decoders try snake_case first;
     * this matters only if a row carries both spellings.
     */
    fun label(row: Map<String, Any?>, shopId: Long): GoodsLabelEntity {
        requireShop(row, shopId)
        return GoodsLabelEntity(
            id = requiredId(row), type = MasterDataRowValues.text(row, "type"),
            name = MasterDataRowValues.text(row, "name"), deptId = shopId,
            createBy = MasterDataRowValues.text(row, "createBy", "create_by"),
            createTime = MasterDataRowValues.text(row, "createTime", "create_time"),
        )
    }

    fun specification(row: Map<String, Any?>, shopId: Long): GoodsSpecificationEntity {
        requireShop(row, shopId)
        return GoodsSpecificationEntity(requiredId(row), MasterDataRowValues.text(row, "name"), shopId,
            MasterDataRowValues.text(row, "create_by", "createBy"), MasterDataRowValues.text(row, "create_time", "createTime"))
    }

    fun practiceCategory(row: Map<String, Any?>, shopId: Long): GoodsPracticeCategoryEntity {
        requireShop(row, shopId)
        // A missing name becomes an empty string here, unlike the other decoders.
        return GoodsPracticeCategoryEntity(requiredId(row), MasterDataRowValues.text(row, "name") ?: "",
            MasterDataRowValues.integer(row, "sort"), shopId, MasterDataRowValues.text(row, "create_by", "createBy"),
            MasterDataRowValues.text(row, "create_time", "createTime"))
    }

    fun ingredientCategory(row: Map<String, Any?>, shopId: Long): GoodsIngredientCategoryEntity {
        requireShop(row, shopId)
        return GoodsIngredientCategoryEntity(requiredId(row), MasterDataRowValues.text(row, "name"), shopId,
                MasterDataRowValues.text(row, "create_by", "createBy"), MasterDataRowValues.text(row, "create_time", "createTime"))
    }

    /**
     * A non-positive shopId fails for every row, whatever the row's deptId or dept_id holds.
     */
    private fun requireShop(row: Map<String, Any?>, shopId: Long) {
        require(shopId > 0 && MasterDataRowValues.long(row, "deptId", "dept_id") == shopId) {
            "商品字典店铺不匹配 expected=$shopId"
        }
    }

    /**
     * Missing, zero and negative ids all throw, and the message carries the raw id value that was
     * received.
     */
    private fun requiredId(row: Map<String, Any?>): Long = MasterDataRowValues.long(row, "id")
        ?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("商品字典身份缺失或无效 id=${MasterDataRowValues.value(row, "id")}")
}
