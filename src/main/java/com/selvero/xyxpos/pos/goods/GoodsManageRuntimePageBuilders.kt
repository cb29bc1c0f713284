/*
 * Turns the current shop's goods and inventory caches into the goods, ingredient and practice
 * pages of the goods management screen. The loader readies both caches on the IO dispatcher and
 * hands one goods-cache state plus the inventory revision to buildGoodsManageRuntimePages. Each
 * page builder maps entities to (categoryId, card) pairs, orders them by category position, and
 * derives the filter chips and stock rows from those pairs. Inventory comes per item from
 * GoodsInventoryManager.loadSnapshot; a missing or unlimited snapshot reads as -1 on cards and is
 * left out of spec stock rows.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageFilterChipUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageMultiInventoryRowUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStockRowUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import com.selvero.xyxpos.core.R as CoreR

/**
 * 读取当前门店的商品缓存与库存缓存，构建商品、加料、做法三页。两份缓存都在 IO 线程上准备；
 * 页面带上构建时的商品缓存版本与库存版本，供运行时缓存判断是否过期。
 */
internal suspend fun loadGoodsManageRuntimePages(): GoodsManageRuntimePages = withContext(Dispatchers.IO) {
    // The token is captured first so that both cache loads run for the same shop scope.
    val token = ShopDataScope.captureToken()
    val database = CoreDatabaseManager.getDatabase()
    GoodsInfoManager.ensureCacheReady(token, database)
    // A ready inventory cache is reused as it is; only a cache that is not ready gets refreshed.
    if (!GoodsInventoryManager.isCacheReady()) {
        GoodsInventoryManager.refreshCache(database, token)
    }
    // The state is read once, so the snapshot and the version the pages carry come from the same
    // state.
    val cacheState = GoodsInfoManager.cacheState
    val snapshot = cacheState.snapshot
    // Any child coroutines the builder starts in this scope finish before the loader returns.
    coroutineScope {
        // The relation lists are flattened from per-goods maps, so their order follows the map's
        // iteration order.
        buildGoodsManageRuntimePages(
            goodsCacheState = cacheState,
            inventoryRevision = GoodsInventoryManager.cacheRevision(),
            snapshot = snapshot,
            assGoodsSpecifications = snapshot.specificationsByGoodsId.values.flatten(),
            assGoodsIngredients = snapshot.ingredientsByGoodsId.values.flatten(),
            assGoodsPractices = snapshot.practicesByGoodsId.values.flatten(),
        )
    }
}

/**
 * 商品页：普通商品与套餐按分类排列。分类筛选项包含“全部”和每个启用的分类（一级分类同时覆盖其子分类）；
 * 设置了库存的商品与套餐同时列入左侧库存列表。
 */
internal fun buildRuntimeGoodsPage(
    categories: List<GoodsCategoryEntity>,
    goods: List<GoodsInfoEntity>,
    packages: List<GoodsPackageEntity>,
    packageGoodsByPackageId: Map<Long, List<AssPackageGoodsEntity>>,
    units: List<GoodsUnitEntity>,
    specifications: List<GoodsSpecificationEntity>,
    ingredients: List<GoodsIngredientEntity>,
    practices: List<GoodsPracticeEntity>,
    assGoodsSpecifications: List<AssGoodsSpecificationEntity>,
    assGoodsIngredients: List<AssGoodsIngredientEntity>,
    assGoodsPractices: List<AssGoodsPracticeEntity>,
): GoodsManagePage {
    // A null name becomes "", so a unit with no name later produces no unit text.
    val unitNames = units.associate { it.id to it.name.orEmpty() }
    val specificationNames = specifications.associate { it.id to it.name.orEmpty() }
    // Relations whose status is true or null are kept; only those explicitly set to false are
    // dropped.
    val specsByGoodsId = assGoodsSpecifications.filter { it.status != false }.groupBy { it.goodsId }
    // Categories with a null sort go last, and ties are broken by id; sorts (2, id 5), (null, id
    // 1), (2, id 3) give the order 3, 5, 1.
    val sortedCategories = categories.sortedWith(compareBy({ it.sort ?: Int.MAX_VALUE }, { it.id }))
    val categoryOrder = sortedCategories.mapIndexed { index, category -> category.id to index }.toMap()
    // A null categoryId becomes 0, which has no position unless some category has id 0, so such
    // cards sort last. For example, spec prices 12 and 9.5 show 9.5, and with no priced spec the
    // goods price is used.
    val goodsCards = goods.map { entity ->
        val specs = specsByGoodsId[entity.id].orEmpty()
        // A goods with specifications shows the lowest specification price.
        val price = specs.mapNotNull { it.price }.minOrNull() ?: entity.price
        // The snapshot may be null, which the OrUnset helpers read as -1.
        val inventory = GoodsInventoryManager.loadSnapshot(GoodsInventoryTargetType.GOODS, entity.id)
        // Unit "kg" gives "/kg". hasSpecification needs both the flag and at least one enabled
        // relation. The original price shows only while a discount is on.
        val card = GoodsManageCardUiState(
            id = entity.id,
            title = entity.name.orEmpty(),
            priceText = price?.let { CoreMoneyFormatter.format(it) },
            unitText = entity.unitId?.let(unitNames::get)?.takeIf { it.isNotBlank() }?.let { "/$it" },
            enabled = entity.status != false,
            hasSpecification = entity.hasSpecification == true && specs.isNotEmpty(),
            inventoryCount = inventory.setCountOrUnset(),
            remainingCount = inventory.availableCountOrUnset(),
            weightDishes = entity.weightDishes == true,
            coverUrl = entity.cover,
            originalPriceText = if (entity.discountStatus == true) entity.price?.let { CoreMoneyFormatter.format(it) } else null,
            discountRate = entity.discountRate.takeIf { entity.discountStatus == true },
        )
        (entity.categoryId ?: 0L) to card
    }
    // Packages carry no unit, specification or discount fields.
    val packageCards = packages.map { entity ->
        val inventory = GoodsInventoryManager.loadSnapshot(GoodsInventoryTargetType.PACKAGE, entity.id)
        val card = GoodsManageCardUiState(
            id = entity.id,
            title = entity.name.orEmpty(),
            priceText = entity.price?.let { CoreMoneyFormatter.format(it) },
            enabled = entity.status != false,
            inventoryCount = inventory.setCountOrUnset(),
            remainingCount = inventory.availableCountOrUnset(),
            coverUrl = entity.cover,
            isPackage = true,
            // A package whose goods list is empty cannot be sold, so its status stays fixed.
            statusToggleEnabled = packageGoodsByPackageId[entity.id].orEmpty().isNotEmpty(),
        )
        (entity.categoryId ?: 0L) to card
    }
    // sortedBy is stable, so within one category goods keep their input order and come before
    // packages.
    val cards = (goodsCards + packageCards)
        .sortedBy { (categoryId, _) -> categoryOrder[categoryId] ?: Int.MAX_VALUE }
    // Goods and package rows come first in card order, then one row for each enabled spec relation
    // that has a limited snapshot.
    val rows = cards.mapNotNull { (_, card) ->
        card.takeIf { it.hasInventorySetting }?.let { stockRowOf(it) }
    } + specsByGoodsId.values.flatten().mapNotNull { relation ->
        val inventory = GoodsInventoryManager.loadSnapshot(GoodsInventoryTargetType.SPEC, relation.id)
            ?.takeUnless { it.isUnlimited } ?: return@mapNotNull null
        // A relation whose goods is absent gets an empty title.
        val goodsName = goods.firstOrNull { it.id == relation.goodsId }?.name.orEmpty()
        // The subtitle is null when the specification id is unknown, and "" when its name is null.
        GoodsManageStockRowUiState(
            id = relation.id,
            title = goodsName,
            subtitle = specificationNames[relation.specificationId],
            totalCountText = inventory.setCount.toCountText(),
            remainCountText = inventory.availableCount.toCountText(),
        )
    }
    // countValue and the "all" chip count every card, disabled ones included, while only
    // categories whose status is not false get chips.
    return GoodsManagePage(
        countValue = cards.size,
        showCounts = true,
        chips = categoryChips(
            sortedCategories.filter { it.status != false }.map { Triple(it.id, it.name.orEmpty(), it.pid) },
            cards.map { it.first },
        ),
        rows = rows,
        cards = cards,
    )
}

/**
 * 加料页：加料按分类排列，设置了库存的加料同时列入库存列表。
 */
internal fun buildRuntimeIngredientPage(
    categories: List<GoodsIngredientCategoryEntity>,
    ingredients: List<GoodsIngredientEntity>,
): GoodsManagePage {
    // Ingredient categories keep their input order instead of being sorted by sort and id.
    val categoryOrder = categories.mapIndexed { index, category -> category.id to index }.toMap()
    // An ingredient whose category is unknown goes last; the stable sort keeps input order within
    // a category.
    val cards = ingredients
        .sortedBy { categoryOrder[it.categoryId] ?: Int.MAX_VALUE }
        .map { entity ->
            val inventory = GoodsInventoryManager.loadSnapshot(GoodsInventoryTargetType.INGREDIENT, entity.id)
            entity.categoryId to GoodsManageCardUiState(
                id = entity.id,
                title = entity.name,
                priceText = entity.price?.let { CoreMoneyFormatter.format(it) },
                enabled = entity.status != false,
                inventoryCount = inventory.setCountOrUnset(),
                remainingCount = inventory.availableCountOrUnset(),
                coverUrl = entity.image,
            )
        }
    // Every ingredient chip has a null parent, so each chip's scope is only its own category.
    return GoodsManagePage(
        countValue = cards.size,
        showCounts = true,
        chips = categoryChips(categories.map { Triple(it.id, it.name.orEmpty(), null) }, cards.map { it.first }),
        rows = cards.mapNotNull { (_, card) -> card.takeIf { it.hasInventorySetting }?.let { stockRowOf(it) } },
        cards = cards,
    )
}

/**
 * 做法页：做法按分类排列，不显示库存数量。被商品引用的做法在卡片上标出引用它的第一个商品。
 */
internal fun buildRuntimePracticePage(
    practiceCategories: List<GoodsPracticeCategoryEntity>,
    practices: List<GoodsPracticeEntity>,
    assGoodsPractices: List<AssGoodsPracticeEntity>,
): GoodsManagePage {
    // Uses the same ordering rule as the goods page: null sort last, then by id.
    val sortedCategories = practiceCategories.sortedWith(compareBy({ it.sort ?: Int.MAX_VALUE }, { it.id }))
    val categoryOrder = sortedCategories.mapIndexed { index, category -> category.id to index }.toMap()
    // This counts references from any goods relation, whatever the relation's status.
    val usedPracticeIds = assGoodsPractices.mapTo(HashSet()) { it.practiceId }
    // A zero price, such as 0.00, shows no price text because signum is 0.
    val cards = practices
        .sortedBy { categoryOrder[it.categoryId] ?: Int.MAX_VALUE }
        .map { entity ->
            entity.categoryId to GoodsManageCardUiState(
                id = entity.id,
                title = entity.name,
                priceText = entity.price?.takeIf { it.signum() != 0 }?.let { CoreMoneyFormatter.format(it) },
                enabled = entity.status != false,
                // A practice no goods uses has nothing to switch off on the order page.
                statusToggleEnabled = entity.id in usedPracticeIds,
            )
        }
    // Practices have no inventory, so counts are hidden and there are no stock rows.
    return GoodsManagePage(
        countValue = cards.size,
        showCounts = false,
        chips = categoryChips(sortedCategories.map { Triple(it.id, it.name, null) }, cards.map { it.first }),
        rows = emptyList(),
        cards = cards,
    )
}

/**
 * 多规格库存弹窗的行：按商品分组，每个启用的规格关联一行，带当前库存与价格。
 */
internal fun buildGoodsSpecRowsByGoodsId(
    assGoodsSpecifications: List<AssGoodsSpecificationEntity>,
    specifications: List<GoodsSpecificationEntity>,
    goods: List<GoodsInfoEntity>,
): Map<Long, List<GoodsManageMultiInventoryRowUiState>> {
    val specificationNames = specifications.associate { it.id to it.name.orEmpty() }
    val goodsById = goods.associateBy { it.id }
    // Only enabled relations of goods in the list are kept; goods left without such a relation get
    // no map entry.
    return assGoodsSpecifications
        .filter { it.status != false && it.goodsId in goodsById }
        .groupBy { it.goodsId }
        .mapValues { (goodsId, relations) ->
            val weighed = goodsById[goodsId]?.weightDishes == true
            // Decimal counts are allowed only for goods sold by weight.
            relations.map { relation ->
                val inventory = GoodsInventoryManager.loadSnapshot(GoodsInventoryTargetType.SPEC, relation.id)
                // A missing or unlimited snapshot gives currentCount zero with isUnlimited true.
                // While a discount is on, originalPriceText shows the same relation price as
                // priceText.
                GoodsManageMultiInventoryRowUiState(
                    specificationId = relation.id,
                    specificationName = specificationNames[relation.specificationId].orEmpty(),
                    currentCount = inventory?.takeUnless { it.isUnlimited }?.setCount ?: BigDecimal.ZERO,
                    isUnlimited = inventory == null || inventory.isUnlimited,
                    supportsDecimal = weighed,
                    priceText = relation.price?.let { CoreMoneyFormatter.format(it) },
                    originalPriceText = relation.price.takeIf { relation.discountStatus == true }?.let { CoreMoneyFormatter.format(it) },
                    discountRate = relation.discountRate.takeIf { relation.discountStatus == true },
                )
            }
        }
}

// A missing or unlimited snapshot reads as -1, the card's "no inventory set" value.
private fun GoodsInventorySnapshot?.setCountOrUnset(): BigDecimal =
    this?.takeUnless { it.isUnlimited }?.setCount ?: BigDecimal.ONE.negate()

/**
 * Same rule as setCountOrUnset, applied to the available count.
 */
private fun GoodsInventorySnapshot?.availableCountOrUnset(): BigDecimal =
    this?.takeUnless { it.isUnlimited }?.availableCount ?: BigDecimal.ONE.negate()

/**
 * 12.500 becomes "12.5", ten stored as 1E+1 prints as "10", and -1 prints as "-1".
 */
private fun BigDecimal.toCountText(): String = stripTrailingZeros().toPlainString()

/**
 * The row copies the card's counts, so its texts match the card.
 */
private fun stockRowOf(card: GoodsManageCardUiState): GoodsManageStockRowUiState = GoodsManageStockRowUiState(
    id = card.id,
    title = card.title,
    totalCountText = card.inventoryCount.toCountText(),
    remainCountText = card.remainingCount.toCountText(),
)

/**
 * “全部”筛选项在前，其后每个分类一项；一级分类的筛选范围包含它的子分类。每项带该范围内的卡片数。
 */
private fun categoryChips(
    categories: List<Triple<Long, String, Long?>>,
    cardCategoryIds: List<Long>,
): List<GoodsManageFilterChipUiState> {
    // Maps a parent id only to its direct children, so grandchildren stay outside a parent's
    // scope; for 1, 2 (pid 1) and 3 (pid 2), chip 1 covers {1, 2}.
    val childrenByParent = categories.filter { it.third != null }.groupBy({ it.third!! }, { it.first })
    // The "all" chip filters by the distinct card category ids, and its label comes from the
    // resource.
    val all = GoodsManageFilterChipUiState(
        id = 0L,
        label = "",
        selected = true,
        filterCategoryIds = cardCategoryIds.toSet(),
        labelResId = CoreR.string.core_common_all,
        countText = cardCategoryIds.size.toString(),
    )
    // Chips follow the order of the given categories; a category with no cards still gets a chip
    // with count "0".
    return listOf(all) + categories.map { (id, name, parentId) ->
        val scope = setOf(id) + childrenByParent[id].orEmpty()
        // A card in a child category counts in both the child's chip and its parent's chip.
        GoodsManageFilterChipUiState(
            id = id,
            label = name,
            selected = false,
            parentId = parentId,
            filterCategoryIds = scope,
            countText = cardCategoryIds.count { it in scope }.toString(),
        )
    }
}
