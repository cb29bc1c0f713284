/*
 * Converts raw catalog rows, given as maps from column name to value, into the goods, package,
 * ingredient, practice and goods-relation entities of one shop. Every public decoder first calls
 * requireShop to reject rows from another shop, then builds its entity. Each field is looked up
 * through MasterDataRowValues under both its snake_case and camelCase key spellings. The
 * identifier columns each decoder needs go through requiredId, so a missing or non-positive id
 * fails the whole row with IllegalArgumentException instead of producing a partial entity. The
 * object keeps no state, so decoders can be called in any order.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity

/**
 * Stateless decoder: the only inputs are the row map and the shop id passed to each call, and the
 * only failure path is IllegalArgumentException from requireShop or requiredId.
 */
object MasterDataCatalogRowDecoder {
    /**
     * Decodes one goods row; only id and the shop check are enforced, and every other column is
     * passed to the entity exactly as MasterDataRowValues reads it.
     */
    fun goods(row: Map<String, Any?>, shopId: Long): GoodsInfoEntity {
        // Runs before any column is read, so a row from another shop fails on the shop check even
        // if its id is also bad.
        requireShop(row, shopId)
        // deptId is taken from shopId rather than the row; after requireShop these are equal, so
        // the stored shop matches the one being synced.
        return GoodsInfoEntity(
            id = requiredId(row),
            categoryId = MasterDataRowValues.long(row, "categoryId", "category_id"),
            cover = MasterDataRowValues.text(row, "cover"),
            name = MasterDataRowValues.text(row, "name"),
            code = MasterDataRowValues.text(row, "code"),
            price = MasterDataRowValues.decimal(row, "price"),
            taxes = MasterDataRowValues.decimal(row, "taxes"),
            vipPrice = MasterDataRowValues.decimal(row, "vip_price", "vipPrice"),
            discountStatus = MasterDataRowValues.boolean(row, "discount_status", "discountStatus"),
            discountRate = MasterDataRowValues.integer(row, "discount_rate", "discountRate"),
            unitId = MasterDataRowValues.long(row, "unitId", "unit_id"),
            stallId = MasterDataRowValues.long(row, "stallId", "stall_id"),
            status = MasterDataRowValues.boolean(row, "status"),
            hasSpecification = MasterDataRowValues.boolean(row, "has_specification", "hasSpecification"),
            hasIngredient = MasterDataRowValues.boolean(row, "has_ingredient", "hasIngredient"),
            ingredientLimit = MasterDataRowValues.boolean(row, "ingredient_limit", "ingredientLimit"),
            hasPractice = MasterDataRowValues.boolean(row, "has_practice", "hasPractice"),
            requiredPractice = MasterDataRowValues.boolean(row, "required_practice", "requiredPractice"),
            practiceMultiple = MasterDataRowValues.boolean(row, "practice_multiple", "practiceMultiple"),
            weightDishes = MasterDataRowValues.boolean(row, "weight_dishes", "weightDishes"),
            exclusive = MasterDataRowValues.boolean(row, "exclusive"),
            remark = MasterDataRowValues.text(row, "remark"),
            makeTime = MasterDataRowValues.integer(row, "make_time", "makeTime"),
            ingredientMaxCount = MasterDataRowValues.integer(row, "ingredient_max_count", "ingredientMaxCount"),
            dateRange = MasterDataRowValues.text(row, "date_range", "dateRange"),
            weekRange = MasterDataRowValues.text(row, "week_range", "weekRange"),
            timeRange = MasterDataRowValues.text(row, "time_range", "timeRange"),
            tempPriceChange = MasterDataRowValues.boolean(row, "temp_price_change", "tempPriceChange"),
            usedDiscount = MasterDataRowValues.boolean(row, "used_discount", "usedDiscount"),
            minCount = MasterDataRowValues.integer(row, "min_count", "minCount"),
            incrementCount = MasterDataRowValues.integer(row, "increment_count", "incrementCount"),
            description = MasterDataRowValues.text(row, "description"),
            stockStrategy = MasterDataRowValues.text(row, "stock_strategy", "stockStrategy"),
            deptId = shopId,
            createBy = MasterDataRowValues.text(row, "create_by", "createBy"),
            createTime = MasterDataRowValues.text(row, "create_time", "createTime"),
            updateBy = MasterDataRowValues.text(row, "update_by", "updateBy"),
            updateTime = MasterDataRowValues.text(row, "update_time", "updateTime"),
        )
    }

    /**
     * Decodes a set-meal package row; like goods it enforces only the shop and the id.
     */
    fun goodsPackage(row: Map<String, Any?>, shopId: Long): GoodsPackageEntity {
        // Same shop guard as the other decoders; a shopId of 0 rejects every row.
        requireShop(row, shopId)
        // The package stores no update fields, only creation ones.
        return GoodsPackageEntity(
            id = requiredId(row),
            cover = MasterDataRowValues.text(row, "cover"),
            code = MasterDataRowValues.text(row, "code"),
            name = MasterDataRowValues.text(row, "name"),
            status = MasterDataRowValues.boolean(row, "status"),
            price = MasterDataRowValues.decimal(row, "price"),
            categoryId = MasterDataRowValues.long(row, "categoryId", "category_id"),
            description = MasterDataRowValues.text(row, "description"),
            stockStrategy = MasterDataRowValues.text(row, "stockStrategy", "stock_strategy"),
            deptId = shopId,
            createBy = MasterDataRowValues.text(row, "createBy", "create_by"),
            createTime = MasterDataRowValues.text(row, "createTime", "create_time"),
        )
    }

    /**
     * Decodes an ingredient row and fills defaults for two columns: a null name becomes an empty
     * string and a null category becomes 0.
     */
    fun ingredient(row: Map<String, Any?>, shopId: Long): GoodsIngredientEntity {
        // Shop check first, so the defaults below are only applied to rows of this shop.
        requireShop(row, shopId)
        // Example: a row with deptId 5, id 12 and no category key, decoded with shopId 5, yields
        // categoryId 0 and deptId 5.
        return GoodsIngredientEntity(
            id = requiredId(row),
            name = MasterDataRowValues.text(row, "name").orEmpty(),
            categoryId = MasterDataRowValues.long(row, "category_id", "categoryId") ?: 0L,
            categoryName = MasterDataRowValues.text(row, "category_name", "categoryName"),
            price = MasterDataRowValues.decimal(row, "price"),
            costPrice = MasterDataRowValues.decimal(row, "cost_price", "costPrice"),
            remark = MasterDataRowValues.text(row, "remark"),
            stallId = MasterDataRowValues.long(row, "stallId", "stall_id"),
            tempPriceChange = MasterDataRowValues.boolean(row, "temp_price_change", "tempPriceChange"),
            manualDiscount = MasterDataRowValues.boolean(row, "manual_discount", "manualDiscount"),
            status = MasterDataRowValues.boolean(row, "status"),
            image = MasterDataRowValues.text(row, "image"),
            deptId = shopId,
            stockStrategy = MasterDataRowValues.text(row, "stock_strategy", "stockStrategy"),
            createBy = MasterDataRowValues.text(row, "create_by", "createBy"),
            createTime = MasterDataRowValues.text(row, "create_time", "createTime"),
            updateBy = MasterDataRowValues.text(row, "update_by", "updateBy"),
            updateTime = MasterDataRowValues.text(row, "update_time", "updateTime"),
        )
    }

    /**
     * Decodes a practice (cooking option) row; name and priceType default to empty strings and
     * categoryId to 0 when the reader yields null.
     */
    fun practice(row: Map<String, Any?>, shopId: Long): GoodsPracticeEntity {
        // Shop guard identical to the other decoders.
        requireShop(row, shopId)
        // Only the id is required; price and status stay nullable as read.
        return GoodsPracticeEntity(
            id = requiredId(row),
            name = MasterDataRowValues.text(row, "name").orEmpty(),
            categoryId = MasterDataRowValues.long(row, "category_id", "categoryId") ?: 0L,
            categoryName = MasterDataRowValues.text(row, "category_name", "categoryName"),
            priceType = MasterDataRowValues.text(row, "price_type", "priceType").orEmpty(),
            price = MasterDataRowValues.decimal(row, "price"),
            status = MasterDataRowValues.boolean(row, "status"),
            deptId = shopId,
            createBy = MasterDataRowValues.text(row, "create_by", "createBy"),
            createTime = MasterDataRowValues.text(row, "create_time", "createTime"),
            updateBy = MasterDataRowValues.text(row, "update_by", "updateBy"),
            updateTime = MasterDataRowValues.text(row, "update_time", "updateTime"),
        )
    }

    /**
     * Decodes a goods-to-ingredient link; its own id, goodsId and ingredientId must all be
     * positive, so a dangling link is rejected.
     */
    fun ingredientRelation(row: Map<String, Any?>, shopId: Long): AssGoodsIngredientEntity {
        // Shop guard before any id check.
        requireShop(row, shopId)
        // Example: goods_id 0 fails requiredId with field=goods_id in the message, even when the
        // row id is valid.
        return AssGoodsIngredientEntity(
            id = requiredId(row),
            deptId = shopId,
            goodsId = requiredId(row, "goods_id", "goodsId"),
            ingredientId = requiredId(row, "ingredient_id", "ingredientId"),
            maxCount = MasterDataRowValues.integer(row, "max_count", "maxCount"),
        )
    }

    /**
     * Decodes a package-to-goods link; unlike the other relations, packageId and goodsId are
     * passed as read, without the positive check that requiredId applies.
     */
    fun packageRelation(row: Map<String, Any?>, shopId: Long): AssPackageGoodsEntity {
        // Shop guard; this is the only check besides the row id.
        requireShop(row, shopId)
        // quantity, price, goodsName and stallId are copied as read, with no defaults.
        return AssPackageGoodsEntity(
            id = requiredId(row),
            deptId = shopId,
            packageId = MasterDataRowValues.long(row, "packageId", "package_id"),
            goodsId = MasterDataRowValues.long(row, "goodsId", "goods_id"),
            quantity = MasterDataRowValues.integer(row, "quantity"),
            price = MasterDataRowValues.decimal(row, "price"),
            goodsName = MasterDataRowValues.text(row, "goodsName", "goods_name"),
            stallId = MasterDataRowValues.long(row, "stallId", "stall_id"),
        )
    }

    /**
     * Decodes a goods-to-practice link; its id, goodsId and practiceId must all be positive.
     */
    fun practiceRelation(row: Map<String, Any?>, shopId: Long): AssGoodsPracticeEntity {
        // Shop guard before the ids are checked.
        requireShop(row, shopId)
        // The error message names goods_id or practice_id, because those are the first keys
        // passed.
        return AssGoodsPracticeEntity(
            id = requiredId(row),
            deptId = shopId,
            goodsId = requiredId(row, "goods_id", "goodsId"),
            practiceId = requiredId(row, "practice_id", "practiceId"),
            createBy = MasterDataRowValues.text(row, "create_by", "createBy"),
            createTime = MasterDataRowValues.text(row, "create_time", "createTime"),
        )
    }

    /**
     * Decodes a goods-to-label link; no row id is read, and the pair of goodsId and labelId are
     * the only required identifiers.
     */
    fun labelRelation(row: Map<String, Any?>, shopId: Long): AssGoodsLabelEntity {
        // Shop guard identical to the other decoders.
        requireShop(row, shopId)
        // Error messages name goodsId or labelId, because this call lists the camelCase key first.
        return AssGoodsLabelEntity(
            deptId = shopId,
            goodsId = requiredId(row, "goodsId", "goods_id"),
            labelId = requiredId(row, "labelId", "label_id"),
            labelName = MasterDataRowValues.text(row, "labelName", "label_name"),
        )
    }

    /**
     * Shared guard: shopId must be positive and the row's deptId or dept_id must equal it;
     * otherwise require throws IllegalArgumentException with the expected shop id.
     */
    private fun requireShop(row: Map<String, Any?>, shopId: Long) {
        // A null read never equals a positive Long, so a row without a shop column fails. Example:
        // shopId 3 with a row deptId of 4 fails, and shopId 0 fails before the row is consulted.
        require(shopId > 0L && MasterDataRowValues.long(row, "deptId", "dept_id") == shopId) {
            "商品行店铺不匹配 expected=$shopId"
        }
    }

    // Missing or non-positive ids are rejected.
    private fun requiredId(row: Map<String, Any?>, vararg keys: String = arrayOf("id")): Long =
        MasterDataRowValues.long(row, *keys)?.takeIf { it > 0L }
            ?: throw IllegalArgumentException(
                "商品身份缺失或无效 field=${keys.first()} value=${MasterDataRowValues.value(row, *keys)}"
            )
}
