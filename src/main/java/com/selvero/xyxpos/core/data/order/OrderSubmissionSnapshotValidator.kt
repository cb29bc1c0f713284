/*
 * Checks a pending order's dish lines and package lines against a cached master-data snapshot for
 * one shop, and throws OrderSubmissionSnapshotException with a specific issue code at the first
 * mismatch it meets. requireValid walks dish lines first, checking shop scope, goods availability
 * and quantity, then hands each line to the specification, practice and ingredient helpers. It
 * then walks package lines, checking package master data, the package's child relations, and each
 * parsed child snapshot entry against those relations and the current goods. Every failure goes
 * through fail, which never returns, so checking stops at the first problem. No state outlives a
 * call; the lookup maps are rebuilt on each call.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity

object OrderSubmissionSnapshotValidator {
    /**
     * Returns normally only when every dish and package line passes; otherwise it throws. A
     * non-positive shopId throws IllegalArgumentException from require rather than the snapshot
     * exception, so callers catching only the latter will not see it.
     */
    fun requireValid(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        masterData: GoodsInfoCacheSnapshot,
        shopId: Long
    ) {
        require(shopId > 0) { "订单提交缺少有效店铺" }
        if (items.isEmpty() && packageItems.isEmpty()) {
            fail(OrderSubmissionSnapshotIssue.EMPTY_ORDER, message = "订单提交缺少菜品和套餐")
        }
        // The id-keyed maps are built once per call so each line's lookups are direct. With
        // associateBy, a duplicate id keeps the last entry.
        val goodsById = masterData.goodsById
        val practicesById = masterData.practices.associateBy { it.id }
        val ingredientsById = masterData.ingredients.associateBy { it.id }

        for (item in items) {
            // A null goodsId becomes 0, which the availability check below always rejects.
            val goodsId = item.goodsId ?: 0L
            // The item name is used only for error reporting. A blank snapshot name falls back to
            // the master goods name, or to empty.
            val itemName = item.name.orEmpty().ifBlank { goodsById[goodsId]?.name.orEmpty() }
            // The line's own dept is checked before the master lookup. A line from another shop
            // therefore reports SHOP_SCOPE_INVALID even when its goods are missing.
            if (item.deptId != shopId) {
                fail(
                    OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID,
                    goodsId,
                    itemName,
                    "订单菜品不属于当前店铺 goodsId=$goodsId expected=$shopId actual=${item.deptId}"
                )
            }
            val goods = goodsById[goodsId]
            if (goodsId <= 0 || goods == null || goods.status != true || goods.deptId != shopId) {
                // Branch order decides the code. Goods found but owned by another shop gives
                // scope, even if also disabled. Goods found in this shop but with status not true
                // gives GOODS_DISABLED. Absent goods or a non-positive id gives GOODS_MISSING.
                val issue = when {
                    goods != null && goods.deptId != shopId -> OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID
                    goodsId > 0 && goods != null -> OrderSubmissionSnapshotIssue.GOODS_DISABLED
                    else -> OrderSubmissionSnapshotIssue.GOODS_MISSING
                }
                // Because fail returns Nothing, goods is smart-cast to non-null after this block,
                // which the helper calls below depend on.
                fail(
                    issue,
                    goodsId.takeIf { it > 0 },
                    itemName,
                    "订单菜品主数据不可用 goodsId=$goodsId shopId=$shopId"
                )
            }
            val quantity = item.quantity
            // The quantity must be present and strictly positive. Zero fails just like a negative
            // value.
            if (quantity == null || quantity.signum() <= 0) {
                fail(
                    OrderSubmissionSnapshotIssue.GOODS_DATA_INVALID,
                    goodsId,
                    itemName,
                    "订单菜品基础快照不完整 goodsId=$goodsId quantity=$quantity"
                )
            }
            // The nullable master flags count as enabled only when exactly true, so null is
            // treated as disabled.
            requireValidSpecification(item, goodsId, itemName, masterData, goods.hasSpecification == true)
            requireValidPractices(item, goodsId, itemName, masterData, practicesById, goods.hasPractice == true, goods.requiredPractice == true, goods.practiceMultiple == true)
            requireValidIngredients(item, goodsId, itemName, masterData, ingredientsById, goods.hasIngredient == true, goods.ingredientLimit == true, goods.ingredientMaxCount)
        }

        val packageById = masterData.packages.associateBy { it.id }
        for (item in packageItems) {
            // As with dishes, a null package id becomes 0 and is reported as PACKAGE_MISSING.
            val packageId = item.packageId ?: 0L
            val itemName = item.name.orEmpty().ifBlank { packageById[packageId]?.name.orEmpty() }
            if (item.deptId != shopId) {
                fail(
                    OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID,
                    packageId,
                    itemName,
                    "订单套餐不属于当前店铺 packageId=$packageId expected=$shopId actual=${item.deptId}"
                )
            }
            val pkg = packageById[packageId]
            val price = pkg?.price
            // The line's price must match the master price by compareTo, not equals, and its
            // category must match. Its quantity must be positive, with null treated as 0.
            if (packageId <= 0 || pkg == null || pkg.status != true || pkg.deptId != shopId || price == null || price.signum() < 0 || item.price?.compareTo(price) != 0 || item.categoryId != pkg.categoryId || (item.quantity ?: 0) <= 0) {
                // Worked case: the package is found, active, in this shop and priced 20, but the
                // line carries 18. No earlier branch matches, so the code is PACKAGE_CHANGED; a
                // category mismatch lands there too.
                val issue = when {
                    pkg != null && pkg.deptId != shopId -> OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID
                    packageId <= 0 || pkg == null -> OrderSubmissionSnapshotIssue.PACKAGE_MISSING
                    pkg.status != true -> OrderSubmissionSnapshotIssue.PACKAGE_DISABLED
                    price == null || price.signum() < 0 -> OrderSubmissionSnapshotIssue.PACKAGE_DATA_INVALID
                    (item.quantity ?: 0) <= 0 -> OrderSubmissionSnapshotIssue.PACKAGE_DATA_INVALID
                    else -> OrderSubmissionSnapshotIssue.PACKAGE_CHANGED
                }
                fail(
                    issue,
                    packageId.takeIf { it > 0 },
                    itemName,
                    "订单套餐主数据或基础快照不可用 packageId=$packageId"
                )
            }
            // packageGoods maps relation id to relation. A size smaller than the list means
            // duplicate ids: for example, ids 5, 5, 7 give a map of size 2 against a list of 3.
            val packageRelations = masterData.packageGoodsByPackageId[packageId].orEmpty()
            val packageGoods = packageRelations.associateBy { it.id }
            // Relations must exist, have unique ids and all belong to this package and shop.
            val hasInvalidRelation = packageRelations.isEmpty() || packageGoods.size != packageRelations.size || packageRelations.any { relation ->
                relation.id <= 0 || relation.deptId != shopId ||
                    relation.packageId != packageId ||
                    (relation.goodsId ?: 0L) <= 0 ||
                    (relation.quantity ?: 0) <= 0
            }
            if (hasInvalidRelation) {
                fail(
                    OrderSubmissionSnapshotIssue.PACKAGE_CONFIGURATION_INVALID,
                    packageId,
                    itemName,
                    "订单套餐子菜关系无效 packageId=$packageId"
                )
            }
            // The parser's IllegalArgumentException becomes PACKAGE_SNAPSHOT_INVALID, with the
            // original kept as the cause. Because fail returns Nothing, the try expression yields
            // the parsed entries.
            val packageEntries = try {
                OrderPackageGoodsSnapshotParser.requireValidCanonical(item.items, "订单套餐快照 packageId=$packageId")
            } catch (e: IllegalArgumentException) {
                fail(
                    OrderSubmissionSnapshotIssue.PACKAGE_SNAPSHOT_INVALID,
                    packageId,
                    itemName,
                    e.message.orEmpty(),
                    e
                )
            }
            val packageEntriesByRelationId = packageEntries.associateBy { it.relationId }
            // The snapshot must name each relation exactly once. For example, relations {5, 7}
            // with entries {5} fails here, and entries {5, 5, 7} fails on the size check.
            if (packageEntriesByRelationId.size != packageEntries.size || packageEntriesByRelationId.keys != packageGoods.keys) {
                fail(
                    OrderSubmissionSnapshotIssue.PACKAGE_CONTENT_CHANGED,
                    packageId,
                    itemName,
                    "订单套餐子菜快照缺少真实关系 packageId=$packageId expected=${packageGoods.keys} actual=${packageEntriesByRelationId.keys}"
                )
            }
            // Once the key sets match, every entry has a relation. Each entry must repeat that
            // relation's goods and quantity. It must also carry the current goods price and stall,
            // and the goods must be active and in this shop.
            for (entry in packageEntries) {
                val relation = packageGoods[entry.relationId]
                val goods = goodsById[entry.goodsId]
                val goodsPrice = goods?.price
                if (relation == null || relation.goodsId != entry.goodsId || relation.quantity != entry.quantity || goods == null || goods.status != true || goods.deptId != shopId || goodsPrice == null || entry.price.compareTo(goodsPrice) != 0 || entry.stallId != goods.stallId) {
                    // Unavailable goods are reported first, then a wrong shop. Any relation, price
                    // or stall difference falls to PACKAGE_CONTENT_CHANGED.
                    val packageSnapshotIssue = when {
                        goods == null || goods.status != true -> OrderSubmissionSnapshotIssue.PACKAGE_GOODS_UNAVAILABLE
                        goods.deptId != shopId -> OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID
                        else -> OrderSubmissionSnapshotIssue.PACKAGE_CONTENT_CHANGED
                    }
                    fail(
                        packageSnapshotIssue,
                        packageId,
                        itemName,
                        "订单套餐子菜快照与真实关系不一致 packageId=$packageId relationId=${entry.relationId} goodsId=${entry.goodsId}"
                    )
                }
            }
        }
    }

    /**
     * Validates the dish's chosen specification relation. The relation and its specification must
     * both belong to the item's dept, which has already been checked to equal the shop.
     */
    private fun requireValidSpecification(
        item: OrderGoodsItemEntity,
        goodsId: Long,
        itemName: String,
        masterData: GoodsInfoCacheSnapshot,
        masterHasSpecification: Boolean
    ) {
        // A non-positive specId is treated the same as no specification.
        val specId = item.specId?.takeIf { it > 0L }
        if (!masterHasSpecification) {
            if (specId != null) {
                fail(
                    OrderSubmissionSnapshotIssue.SPECIFICATION_DISABLED,
                    goodsId,
                    itemName,
                    "普通菜品携带了规格快照 goodsId=$goodsId relationId=$specId"
                )
            }
            return
        }
        // Both lookups are null-tolerant. A gap at any step leaves relation or specification null,
        // which the check below rejects.
        val relation = specId?.let { masterData.specificationRelationsById[it] }
        val specification = relation?.specificationId?.let { masterData.specificationsById[it] }
        if (
            specId == null ||
            relation == null ||
            relation.status == false ||
            relation.id <= 0L ||
            relation.goodsId != goodsId ||
            relation.specificationId <= 0L ||
            relation.deptId != item.deptId ||
            specification == null ||
            specification.id <= 0L ||
            specification.deptId != item.deptId
        ) {
            // Only a missing specId counts as MISSING. Every other mismatch, including a relation
            // that no longer exists, counts as CHANGED.
            val issue = if (specId == null) {
                OrderSubmissionSnapshotIssue.SPECIFICATION_MISSING
            } else {
                OrderSubmissionSnapshotIssue.SPECIFICATION_CHANGED
            }
            fail(
                issue,
                goodsId,
                itemName,
                "订单菜品规格关系快照无效 goodsId=$goodsId relationId=$specId"
            )
        }
    }

    /**
     * A positive practiceAmount counts as a snapshot even when the raw text is blank. For goods
     * without practices, either the raw text or the amount alone is rejected.
     */
    private fun requireValidPractices(item: OrderGoodsItemEntity, goodsId: Long, itemName: String, masterData: GoodsInfoCacheSnapshot, practicesById: Map<Long, GoodsPracticeEntity>, masterHasPractice: Boolean, masterRequiredPractice: Boolean, masterPracticeMultiple: Boolean) {
        val rawValue = item.practiceItems
        val snapshotAmount = item.practiceAmount
        val hasSnapshot = snapshotAmount != null && snapshotAmount.signum() > 0
        if (!masterHasPractice) {
            if (!rawValue.isNullOrBlank() || hasSnapshot) {
                fail(
                    OrderSubmissionSnapshotIssue.PRACTICE_DISABLED,
                    goodsId,
                    itemName,
                    "未启用做法的菜品携带做法快照 goodsId=$goodsId"
                )
            }
            return
        }
        // Keeps only relations that are usable right now. Each must have valid ids, match this
        // goods and dept, and point at an active practice with a positive category in the same
        // dept.
        val relations = masterData.practicesByGoodsId[goodsId].orEmpty()
            .filter { it.id > 0L && it.goodsId == goodsId && it.practiceId > 0L && it.deptId == item.deptId && practicesById[it.practiceId]?.takeIf { practice -> practice.id > 0L && practice.categoryId > 0L && practice.status == true && practice.deptId == item.deptId } != null }
        // This configuration check runs before the snapshot is examined. A required practice with
        // no usable relation therefore fails even if the snapshot looks fine.
        if (masterRequiredPractice && relations.isEmpty()) {
            fail(
                OrderSubmissionSnapshotIssue.PRACTICE_CONFIGURATION_INVALID,
                goodsId,
                itemName,
                "必选做法菜品缺少可用做法关系 goodsId=$goodsId"
            )
        }
        try {
            // The second argument tells the codec whether a snapshot is demanded: either the goods
            // require a practice or the line carries a positive practice amount.
            OrderItemOptionSnapshotJsonCodec.requireValidPracticeItems(
                rawValue,
                masterRequiredPractice || hasSnapshot,
                "订单菜品快照 goodsId=$goodsId"
            )
        } catch (exception: RuntimeException) {
            // Only IllegalArgumentException and JSONException are turned into issue codes. Any
            // other RuntimeException propagates unchanged.
            val unexpectedException = exception as? IllegalArgumentException ?: exception as? JSONException ?: throw exception
            // Blank raw text always maps to PRACTICE_MISSING, whatever the exception type. An
            // OrderOptionReadException maps to UNREADABLE, and everything else to DATA_INVALID.
            val issue = when {
                rawValue.isNullOrBlank() -> OrderSubmissionSnapshotIssue.PRACTICE_MISSING
                unexpectedException is OrderOptionReadException -> OrderSubmissionSnapshotIssue.PRACTICE_UNREADABLE
                else -> OrderSubmissionSnapshotIssue.PRACTICE_DATA_INVALID
            }
            fail(
                issue,
                goodsId,
                itemName,
                "${unexpectedException.message} raw=$rawValue",
                unexpectedException
            )
        }
        // Blank text that the codec accepted means no practice was chosen, so there is nothing to
        // compare with relations.
        if (rawValue.isNullOrBlank()) return
        val array = parseObjectArray(rawValue, OrderSubmissionSnapshotIssue.PRACTICE_DATA_INVALID, goodsId, itemName, "做法")
        // Practice relations are keyed by practiceId, whereas ingredient relations below are keyed
        // by relation id.
        val relationsById = relations.associateBy { it.practiceId }
        val usedIds = mutableSetOf<Long>()
        val usedCategories = mutableSetOf<Long>()
        for (json in array) {
            // fastjson's getLongValue yields 0 for an absent key, so an entry without an id is
            // looked up as practice 0.
            val practiceId = json.getLongValue("id")
            val practice = practicesById[practiceId]
            // The checks run in order, and the set updates happen inside the conditions. An id is
            // recorded only after the earlier checks pass, and a category only when multiple
            // practices are disallowed. For example, two practices from category 3 with single
            // choice make the second one fail as PRACTICE_SINGLE_ONLY. The else branch continues
            // to the next entry, so only a matched issue reaches fail.
            val issue = when {
                practice == null || practice.status != true -> OrderSubmissionSnapshotIssue.PRACTICE_UNAVAILABLE
                practice.deptId != item.deptId -> OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID
                relationsById[practiceId] == null || json.getLongValue("categoryId") != practice.categoryId -> OrderSubmissionSnapshotIssue.PRACTICE_CHANGED
                !usedIds.add(practiceId) -> OrderSubmissionSnapshotIssue.PRACTICE_DUPLICATED
                !masterPracticeMultiple && !usedCategories.add(json.getLongValue("categoryId")) -> OrderSubmissionSnapshotIssue.PRACTICE_SINGLE_ONLY
                else -> continue
            }
            fail(
                issue,
                goodsId,
                itemName,
                "订单做法校验失败 issue=$issue goodsId=$goodsId practiceId=$practiceId raw=$rawValue"
            )
        }
    }

    private fun requireValidIngredients(item: OrderGoodsItemEntity, goodsId: Long, itemName: String, masterData: GoodsInfoCacheSnapshot, ingredientsById: Map<Long, GoodsIngredientEntity>, masterHasIngredient: Boolean, masterIngredientLimit: Boolean, masterIngredientMaxCount: Int?) {
        val rawValue = item.ingredientItems
        val snapshotAmount = item.ingredientAmount
        val hasSnapshot = snapshotAmount != null && snapshotAmount.signum() > 0
        if (!masterHasIngredient) {
            if (!rawValue.isNullOrBlank() || hasSnapshot) {
                fail(
                    OrderSubmissionSnapshotIssue.INGREDIENT_DISABLED,
                    goodsId,
                    itemName,
                    "未启用加料的菜品携带加料快照 goodsId=$goodsId"
                )
            }
            return
        }
        // Unlike practices, only a positive ingredient amount makes the snapshot required. There
        // is no required-ingredient flag here.
        try {
            OrderItemOptionSnapshotJsonCodec.requireValidIngredientItems(
                rawValue,
                hasSnapshot,
                "订单菜品快照 goodsId=$goodsId"
            )
        } catch (exception: RuntimeException) {
            if (exception !is IllegalArgumentException && exception !is JSONException) throw exception
            // A blank raw value maps to MISSING, and an OrderOptionReadException maps to
            // UNREADABLE. An OrderOptionQuantityException that is not a read exception maps to
            // QUANTITY_INVALID, and anything else to DATA_INVALID.
            val issue = when {
                rawValue.isNullOrBlank() -> OrderSubmissionSnapshotIssue.INGREDIENT_MISSING
                exception !is OrderOptionReadException -> when (exception) {
                    is OrderOptionQuantityException -> OrderSubmissionSnapshotIssue.INGREDIENT_QUANTITY_INVALID
                    else -> OrderSubmissionSnapshotIssue.INGREDIENT_DATA_INVALID
                }
                else -> OrderSubmissionSnapshotIssue.INGREDIENT_UNREADABLE
            }
            fail(issue, goodsId, itemName, "${exception.message} raw=$rawValue", exception)
        }
        if (rawValue.isNullOrBlank()) return
        // Relations are keyed by relation id. When limits are on, relations whose maxCount is
        // below -1 are dropped, so an entry pointing at one fails as INGREDIENT_CHANGED. A
        // maxCount of null or -1 or higher is kept.
        val relations = masterData.ingredientsByGoodsId[goodsId].orEmpty().filter { it.id > 0L && it.goodsId == goodsId && it.ingredientId > 0L && it.deptId == item.deptId && (!masterIngredientLimit || it.maxCount.let { maxCount -> maxCount == null || maxCount >= -1 }) }.associateBy { it.id }
        val array = parseObjectArray(rawValue, OrderSubmissionSnapshotIssue.INGREDIENT_DATA_INVALID, goodsId, itemName, "加料")
        val usedRelationIds = mutableSetOf<Long>()
        for (json in array) {
            val relationId = json.getLongValue("id")
            val ingredientId = json.getLongValue("ingredientId")
            val count = json.getIntValue("useCount")
            val relation = relations[relationId]
            val ingredient = ingredientsById[ingredientId]
            // A per-relation cap applies only when limits are on. Negative caps, including -1, are
            // ignored by the check below.
            val maxCount = relation?.takeIf { masterIngredientLimit }?.maxCount
            // Checks run in this order: ingredient availability, shop, relation match, positive
            // count, duplicate relation, then the cap. For example, a cap of 2 with a useCount of
            // 3 gives INGREDIENT_LIMIT_EXCEEDED, and 2 is passed on as maximumCount.
            val issue = when {
                ingredient == null || ingredient.status != true -> OrderSubmissionSnapshotIssue.INGREDIENT_UNAVAILABLE
                ingredient.deptId != item.deptId -> OrderSubmissionSnapshotIssue.SHOP_SCOPE_INVALID
                relation == null || relation.ingredientId != ingredientId -> OrderSubmissionSnapshotIssue.INGREDIENT_CHANGED
                count <= 0 -> OrderSubmissionSnapshotIssue.INGREDIENT_QUANTITY_INVALID
                !usedRelationIds.add(relationId) -> OrderSubmissionSnapshotIssue.INGREDIENT_DUPLICATED
                maxCount != null && maxCount >= 0 && count > maxCount -> OrderSubmissionSnapshotIssue.INGREDIENT_LIMIT_EXCEEDED
                else -> continue
            }
            fail(
                issue,
                goodsId,
                itemName,
                "订单加料校验失败 issue=$issue goodsId=$goodsId relationId=$relationId " +
                    "ingredientId=$ingredientId raw=$rawValue",
                maximumCount = maxCount
            )
        }
        // The total cap is checked only after every entry has passed on its own. For example, a
        // cap of 3 with counts 2 and 2 sums to 4 and fails. A negative or null cap disables this
        // check.
        if (masterIngredientLimit && masterIngredientMaxCount != null && masterIngredientMaxCount >= 0) {
            val totalCount = array.sumOf { it.getIntValue("useCount") }
            if (totalCount > masterIngredientMaxCount) {
                fail(
                    OrderSubmissionSnapshotIssue.INGREDIENT_TOTAL_EXCEEDED,
                    goodsId,
                    itemName,
                    "订单加料总数超过菜品限制 goodsId=$goodsId maxCount=$masterIngredientMaxCount raw=$rawValue",
                    maximumCount = masterIngredientMaxCount
                )
            }
        }
    }

    /**
     * Every failure here uses the issue code supplied by the caller. Blank text, unparsable JSON,
     * an empty array and a null element are all rejected.
     */
    private fun parseObjectArray(
        rawValue: String?,
        issue: OrderSubmissionSnapshotIssue,
        itemId: Long?,
        itemName: String,
        optionName: String
    ): List<JSONObject> {
        val trimmed = rawValue?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            fail(issue, itemId, itemName, "$optionName 快照缺失 itemId=$itemId")
        }
        val array = try {
            // Any Throwable from parsing is wrapped with the caller's issue code and kept as the
            // cause.
            JSON.parseArray(trimmed)
        } catch (exception: Throwable) {
            fail(
                issue,
                itemId,
                itemName,
                "$optionName 快照不是合法 JSON 数组 itemId=$itemId",
                exception
            )
        }
        if (array.isEmpty()) {
            fail(issue, itemId, itemName, "$optionName 快照为空数组 itemId=$itemId")
        }
        // Builds an object list the same size as the array. A null element fails and the message
        // reports its index.
        return List(array.size) { index ->
            array.getJSONObject(index)
                ?: fail(
                    issue,
                    itemId,
                    itemName,
                    "$optionName 快照必须由对象组成 itemId=$itemId index=$index"
                )
        }
    }

    /**
     * This is the single throw point. Its Nothing return type lets callers use it inside elvis,
     * try and when expressions, and lets the compiler smart-cast values after an if block that
     * calls it.
     */
    private fun fail(
        issue: OrderSubmissionSnapshotIssue,
        itemId: Long? = null,
        itemName: String = "",
        message: String,
        cause: Throwable? = null,
        maximumCount: Int? = null
    ): Nothing =
        throw OrderSubmissionSnapshotException(
            issue,
            itemId,
            itemName,
            message,
            cause,
            maximumCount
        )
}
