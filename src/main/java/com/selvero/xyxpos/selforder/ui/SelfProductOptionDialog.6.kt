package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.order.OrderIngredientItemSnapshot
import com.selvero.xyxpos.core.data.order.OrderItemOptionSnapshotJsonCodec
import com.selvero.xyxpos.core.data.order.OrderPracticeItemSnapshot
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfSelectedIngredientUiState
import com.selvero.xyxpos.selforder.data.toCurrencyText
import java.math.BigDecimal

private fun resolveDefaultPracticeIds(
    product: SelfOrderProductUiState,
    practices: List<SelfProductPracticeOptionUiState>,
): Set<Long> {
    // Only a required practice gets a default, and the default is the first listed option.
    if (!product.hasPractice || !product.requiredPractice) return emptySet()
    return setOfNotNull(practices.firstOrNull()?.id)
}

fun togglePracticeOption(
    product: SelfOrderProductUiState,
    allPractices: List<SelfProductPracticeOptionUiState>,
    selectedIds: Set<Long>,
    option: SelfProductPracticeOptionUiState,
): Set<Long> {
    // These ids are used only in the single-choice branch, to replace the earlier pick in the same
    // category.
    val categoryIds = allPractices
        .filter { it.categoryId == option.categoryId }
        .map { it.id }
        .toSet()
    return when {
        selectedIds.contains(option.id) -> {
            // A required practice cannot be cleared when it is the only one left. The size check
            // counts selections across all categories.
            if (product.hasPractice && product.requiredPractice && selectedIds.size <= 1) {
                selectedIds
            } else {
                selectedIds - option.id
            }
        }
        product.practiceMultiple -> {
            selectedIds + option.id
        }
        else -> {
            // 单选：替换同一分类下已选的口味。
            (selectedIds - categoryIds) + option.id
        }
    }
}

fun canIncreaseIngredient(
    product: SelfOrderProductUiState,
    option: SelfProductIngredientOptionUiState,
    ingredientCounts: Map<Long, Int>,
    quantity: Int,
    cartIngredientCountById: Map<Long, Int>,
): Boolean {
    if (option.soldOut) return false
    val currentCount = ingredientCounts[option.id] ?: 0
    // The per-option max applies only when the product limits ingredients.
    if (product.ingredientLimit && currentCount >= option.maxCount) return false
    val ingredientMax = product.ingredientMaxCount.takeIf { product.ingredientLimit }
    if (ingredientMax != null && ingredientCounts.values.sum() >= ingredientMax) return false
    val stock = option.stockCount ?: return true
    val currentInCart = cartIngredientCountById[option.id] ?: 0
    // The check is cart count plus (current + 1) × quantity against stock, since every unit of the
    // item takes the extra ingredient. With stock 10, 2 in the cart, current 1 and quantity 3, 2 +
    // 3 + 3 = 8 passes, but the next tap gives 2 + 6 + 3 = 11 and fails.
    return currentInCart + currentCount * quantity.coerceAtLeast(1) + quantity.coerceAtLeast(1) <= stock
}

fun Map<Long, Int>.updateIngredientCount(
    optionId: Long,
    delta: Int,
): Map<Long, Int> {
    val nextCount = (this[optionId] ?: 0) + delta
    // Zero or negative counts remove the key, so the map never holds non-positive entries.
    return if (nextCount <= 0) {
        this - optionId
    } else {
        this + (optionId to nextCount)
    }
}

private fun normalizeIngredientCounts(
    product: SelfOrderProductUiState,
    ingredients: List<SelfProductIngredientOptionUiState>,
    ingredientCounts: Map<Long, Int>,
    quantity: Int,
    cartIngredientCountById: Map<Long, Int>,
): Map<Long, Int> {
    val normalized = linkedMapOf<Long, Int>()
    // With no limit, Int.MAX_VALUE makes the total cap never bind.
    var remainingIngredientMax = product.ingredientMaxCount.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE
    val safeQuantity = quantity.coerceAtLeast(1)
    // Options are taken in list order, so earlier ingredients use up the shared total first. Later
    // ones are cut down or dropped.
    ingredients.forEach { option ->
        if (option.soldOut || remainingIngredientMax <= 0) return@forEach
        val requestedCount = ingredientCounts[option.id]?.takeIf { it > 0 } ?: return@forEach
        val stock = option.stockCount
        val maxByStock = if (stock == null) {
            Int.MAX_VALUE
        } else {
            // The per-unit cap is the stock left after the cart, divided by quantity and rounded
            // down. Stock 10, 2 in cart and quantity 3 give 8 / 3 = 2. If the cart already holds
            // more than the stock, the result is 0.
            val inCart = cartIngredientCountById[option.id] ?: 0
            (stock - inCart).coerceAtLeast(0) / safeQuantity
        }
        val maxByConfig = option.maxCount.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE
        val finalCount = minOf(requestedCount, maxByConfig, maxByStock, remainingIngredientMax)
        if (finalCount > 0) {
            normalized[option.id] = finalCount
            remainingIngredientMax -= finalCount
        }
    }
    return normalized
}

private fun isIngredientSelectionValid(
    product: SelfOrderProductUiState,
    selectedIngredients: List<SelfSelectedIngredientUiState>,
    quantity: Int,
    cartIngredientCountById: Map<Long, Int>,
): Boolean {
    val ingredientMax = product.ingredientMaxCount.takeIf { product.ingredientLimit }
    // The total limit applies to the per-unit counts and does not scale with quantity.
    if (ingredientMax != null && selectedIngredients.sumOf { it.count } > ingredientMax) return false
    val safeQuantity = quantity.coerceAtLeast(1)
    return selectedIngredients.all { item ->
        val configuredMax = item.option.maxCount.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE
        val limitOk = item.count <= configuredMax && !item.option.soldOut
        val stockOk = item.option.stockCount?.let { stock ->
            val inCart = cartIngredientCountById[item.option.id] ?: 0
            // Unlike canIncreaseIngredient, this checks the current count without the extra one.
            inCart + item.count * safeQuantity <= stock
        } ?: true
        item.count > 0 && limitOk && stockOk
    }
}

private fun hasRequiredPracticeSelected(
    product: SelfOrderProductUiState,
    practices: List<SelfProductPracticeOptionUiState>,
    selectedPracticeIds: Set<Long>,
): Boolean {
    if (!product.hasPractice || !product.requiredPractice) return true
    // If a practice is required but none exist, the item can never be confirmed.
    if (practices.isEmpty()) return false
    return practices.any { selectedPracticeIds.contains(it.id) }
}

private fun buildConfiguredCartItem(
    product: SelfOrderProductUiState,
    quantity: Int,
    selectedSpec: SelfProductSpecificationOptionUiState?,
    selectedPractices: List<SelfProductPracticeOptionUiState>,
    selectedIngredients: List<SelfSelectedIngredientUiState>,
    baseUnitPrice: BigDecimal,
    unitPrice: BigDecimal,
    originalUnitPrice: BigDecimal,
    practiceAmount: BigDecimal,
    ingredientAmount: BigDecimal,
    ingredientText: String?,
): SelfOrderCartItemUiState {
    // An empty selection gives null, not a blank name.
    val practiceSummary = selectedPractices.joinToString("、") { it.name }.takeIf { it.isNotBlank() }
    // amount is unitPrice × quantity. originalAmount is set only when the original price is above
    // unitPrice, so no struck-out price shows otherwise.
    return SelfOrderCartItemUiState(
        lineId = buildConfiguredLineId(
            productId = product.id,
            selectedSpec = selectedSpec,
            selectedPractices = selectedPractices,
            selectedIngredients = selectedIngredients,
        ),
        productId = product.id,
        productName = product.name,
        quantity = quantity,
        unitPrice = unitPrice,
        basePrice = baseUnitPrice,
        specificationId = selectedSpec?.id,
        specificationName = selectedSpec?.name,
        practiceName = practiceSummary,
        ingredientName = ingredientText,
        totalPracticeAmount = practiceAmount.takeIf { it > BigDecimal.ZERO },
        totalIngredientAmount = ingredientAmount.takeIf { it > BigDecimal.ZERO },
        ingredientCountById = selectedIngredients.associate { it.option.id to it.count },
        ingredientStockById = selectedIngredients.associate { it.option.id to it.option.stockCount },
        coverUrl = selectedSpec?.coverUrl ?: product.coverUrl,
        recordId = product.targetId,
        isPackage = product.isPackage,
        stockCount = selectedSpec?.stockCount ?: product.stockCount,
        amount = unitPrice.multiply(BigDecimal.valueOf(quantity.toLong())).toCurrencyText(),
        originalPrice = originalUnitPrice,
        originalAmount = originalUnitPrice.takeIf { it > unitPrice }?.multiply(BigDecimal.valueOf(quantity.toLong()))?.toCurrencyText(),
        selectedPracticesJson = OrderItemOptionSnapshotJsonCodec.encodePracticeItems(
            selectedPractices.map { practice ->
                OrderPracticeItemSnapshot(
                    practiceId = practice.id,
                    practiceName = practice.name,
                    practiceCategoryId = practice.categoryId,
                    practiceCategoryName = practice.categoryName,
                    practicePriceType = practice.priceType,
                    practicePrice = practice.price,
                    practiceCreateBy = practice.createBy,
                    practiceCreateTime = practice.createTime,
                    practiceUpdateBy = practice.updateBy,
                    practiceUpdateTime = practice.updateTime,
                )
            },
        ),
        selectedIngredientsJson = OrderItemOptionSnapshotJsonCodec.encodeIngredientItems(
            selectedIngredients.map { item ->
                OrderIngredientItemSnapshot(
                    ingredientId = item.option.relationId,
                    ingredientItemId = item.option.id,
                    ingredientMaxCount = item.option.configuredMaxCount,
                    ingredientName = item.option.name,
                    ingredientPrice = item.option.price,
                    ingredientQuantity = item.count,
                    ingredientImage = item.option.image,
                )
            },
        ),
    )
}

@Composable
private fun buildSelectedIngredientText(
    selectedIngredients: List<SelfSelectedIngredientUiState>,
): String? {
    return selectedIngredients
        .map { item ->
            if (item.count <= 1) {
                item.option.name
            } else {
                stringResource(R.string.self_x_format_2, item.option.name, item.count)
            }
        }
        .joinToString("、")
        .takeIf { it.isNotBlank() }
}
