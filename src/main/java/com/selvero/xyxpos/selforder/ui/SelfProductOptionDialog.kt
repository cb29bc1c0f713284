package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.goods.GoodsPracticeAmountCalculator
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionSection
import com.selvero.xyxpos.selforder.bean.SelfSelectedIngredientUiState
import com.selvero.xyxpos.selforder.data.discountedBaseUnitPrice
import com.selvero.xyxpos.selforder.data.toCurrencyText
import java.math.BigDecimal

// Option dialog for a single product, with its remembered selection state, effects that keep
// the selections valid, and the price and stock summary.
@Composable
fun SelfProductOptionDialog(
    uiState: SelfProductOptionDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (SelfOrderCartItemUiState) -> Unit,
) {
    if (uiState.product.isPackage()) {
        SelfPackageOptionDialog(
            uiState,
            onDismiss,
            onConfirm,
        )
        return
    }

    val product = uiState.product
    val quantity = remember(product.id) {
        // Quantity starts at the product minimum, never below 1, and resets when the product id
        // changes.
        mutableIntStateOf(product.minCount.coerceAtLeast(1))
    }
    val selectedSpecId = remember(product.id) { mutableStateOf<Long?>(null) }
    val selectedPracticeIds = remember(product.id) { mutableStateOf<Set<Long>>(emptySet()) }
    val ingredientCounts = remember(product.id) { mutableStateOf<Map<Long, Int>>(emptyMap()) }

    CoreLaunchedEffect(product.id, uiState.specifications) {
        // A chosen specification is kept only while it is still listed and not sold out. Otherwise
        // the first one in stock is picked. If all are sold out it becomes null, which blocks
        // confirm whenever specifications exist.
        if (uiState.specifications.none { it.id == selectedSpecId.value && !it.soldOut }) {
            selectedSpecId.value = uiState.specifications.firstOrNull { !it.soldOut }?.id
        }
    }

    CoreLaunchedEffect(product.id, uiState.practices) {
        val previousIds = selectedPracticeIds.value
        val previousById = uiState.practices.associateBy { it.id }
        // Practice ids that are no longer offered are dropped, and the other choices survive a
        // refresh of the list.
        val retainedIds = previousIds
            .filterTo(mutableSetOf()) { previousById.containsKey(it) }

        // Defaults that are missing from the current practice list are skipped.
        resolveDefaultPracticeIds(product, uiState.practices).forEach { defaultId ->
            val option = previousById[defaultId] ?: return@forEach
            // A default is only added when no chosen practice shares its category.
            if (retainedIds.none { previousById[it]?.categoryId == option.categoryId }) {
                retainedIds += defaultId
            }
        }
        selectedPracticeIds.value = retainedIds
    }

    // Ingredient counts are normalized again when quantity or cart counts change, because the
    // allowed counts depend on both.
    CoreLaunchedEffect(
        product.id,
        product.ingredientLimit,
        product.ingredientMaxCount,
        uiState.ingredients,
        uiState.cartIngredientCountById,
        quantity.intValue,
    ) {
        val normalized = normalizeIngredientCounts(
            product,
            uiState.ingredients,
            ingredientCounts.value,
            quantity.intValue,
            uiState.cartIngredientCountById,
        )
        ingredientCounts.value = normalized
    }

    val selectedSpecification = remember(uiState.specifications, selectedSpecId.value) {
        uiState.specifications.firstOrNull { it.id == selectedSpecId.value }
    }
    val selectedPractices = remember(uiState.practices, selectedPracticeIds.value) {
        uiState.practices.filter { it.id in selectedPracticeIds.value }
    }
    val selectedIngredients = remember(uiState.ingredients, ingredientCounts.value) {
        uiState.ingredients.mapNotNull { option ->
            ingredientCounts.value[option.id]
                ?.takeIf { it > 0 }
                ?.let { count -> SelfSelectedIngredientUiState(option, count) }
        }
    }
    val practiceGroups = remember(uiState.practices) {
        uiState.practices.groupBy { it.categoryId }.values.toList()
    }
    val ingredientGroups = remember(uiState.ingredients) {
        uiState.ingredients.groupBy { it.categoryId }.values.toList()
    }
    val selectedIngredientText = buildSelectedIngredientText(selectedIngredients)
    val hasSpecifications = uiState.specifications.isNotEmpty()
    val hasPractices = uiState.practices.isNotEmpty()
    val hasIngredients = uiState.ingredients.isNotEmpty()
    val sections = remember(hasSpecifications, hasPractices, hasIngredients) {
        buildList {
            if (hasSpecifications) add(SelfProductOptionSection.SPECIFICATION)
            if (hasPractices) add(SelfProductOptionSection.PRACTICE)
            if (hasIngredients) add(SelfProductOptionSection.INGREDIENT)
        }
    }
    // Index of the first list item of each section.
    val sectionStartIndexes = remember(sections, practiceGroups.size, ingredientGroups.size) {
        buildMap {
            // List index 0 belongs to no section, so the first section starts at 1. Specifications
            // take one item, practices take one item plus one per group, and ingredients come
            // last, so their size is never needed. Example: specs, 3 practice groups and
            // ingredients give SPECIFICATION=1, PRACTICE=2, INGREDIENT=6.
            var index = if (sections.isNotEmpty()) 1 else 0
            if (SelfProductOptionSection.SPECIFICATION in sections) {
                put(SelfProductOptionSection.SPECIFICATION, index)
                index++
            }
            if (SelfProductOptionSection.PRACTICE in sections) {
                put(SelfProductOptionSection.PRACTICE, index)
                index += practiceGroups.size + 1
            }
            if (SelfProductOptionSection.INGREDIENT in sections) {
                put(SelfProductOptionSection.INGREDIENT, index)
            }
        }
    }
    val listState = rememberLazyListState()
    val currentSection by remember(listState, sectionStartIndexes, sections) {
        derivedStateOf {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            // The map keeps insertion order, which is ascending by index, so the last entry at or
            // before the first visible item is the current section. When none matches, such as at
            // index 0, the first section is used.
            sectionStartIndexes.entries.lastOrNull { it.value <= firstVisibleIndex }?.key
                ?: sections.firstOrNull()
        }
    }
    val scope = rememberCoroutineScope()

    val basePrice = selectedSpecification?.price ?: product.price
    // Practice amounts use the discounted base, while the original price adds the same practice
    // and ingredient totals to the undiscounted base. Example: base 10, discounted 8, practices 2,
    // ingredients 1.5 give unit 11.50 and original 13.50.
    val discountBase = discountedBaseUnitPrice(product, basePrice)
    val practiceTotal = CoreMoneyFormatter.round(
        selectedPractices.fold(BigDecimal.ZERO) { acc, practice ->
            acc + GoodsPracticeAmountCalculator.calculate(
                practice.priceType,
                practice.price,
                discountBase,
            )
        },
    )
    // Each ingredient's price is multiplied by its count, and the sum is rounded once.
    val ingredientTotal = CoreMoneyFormatter.round(
        selectedIngredients.fold(BigDecimal.ZERO) { acc, ingredient ->
            acc + ingredient.option.price.multiply(ingredient.count.toBigDecimal())
        },
    )
    val unitPrice = CoreMoneyFormatter.round(discountBase + practiceTotal + ingredientTotal)
    val originalUnitPrice = CoreMoneyFormatter.round(basePrice + practiceTotal + ingredientTotal)
    val selectedStock = selectedSpecification?.stockCount ?: product.stockCount
    val cartSpecificationQuantity = uiState.cartCountBySpecificationId[selectedSpecification?.id] ?: 0
    // Stock already taken by this specification in the cart is subtracted, with a floor of 0. A
    // null stock means no limit. Example: stock 5 with 3 in the cart leaves 2. Without a
    // specification, the cart count is looked up under a null key.
    val availableStock = selectedStock?.let { (it - cartSpecificationQuantity).coerceAtLeast(0) }
    val minimumCount = product.minCount.coerceAtLeast(1)
    // The warning shows only when the remaining stock is below the minimum count.
    val stockWarning = availableStock?.takeIf { it < minimumCount }
    val stockMessage: String? = stockWarning?.let {
        stringResource(R.string.self_insufficient_stock_only_left_format, it)
    }
    val totalAmount = toCurrencyText(
        unitPrice.multiply(quantity.intValue.toBigDecimal()),
    )

    val ingredientsValid = isIngredientSelectionValid(
        product,
        selectedIngredients,
        quantity.intValue,
        uiState.cartIngredientCountById,
    )
    val incrementStep = product.incrementCount.coerceAtLeast(1)
    val nextQuantity = quantity.intValue + incrementStep
    // Increasing is allowed only if the next step fits the remaining stock and still satisfies the
    // ingredient rules.
    val canIncrease = (availableStock == null || nextQuantity <= availableStock) &&
        isIngredientSelectionValid(
            product,
            selectedIngredients,
            nextQuantity,
            uiState.cartIngredientCountById,
        )
    // Confirm needs loading finished, no error, an in-stock specification when any exist, the
    // required practices chosen, quantity within stock, and valid ingredients.
    val canConfirm = !uiState.loading && uiState.errorMessage.isNullOrBlank() && (
        uiState.specifications.isEmpty() || selectedSpecification?.soldOut == false
    ) && hasRequiredPracticeSelected(product, uiState.practices, selectedPracticeIds.value) &&
        (availableStock == null || quantity.intValue <= availableStock) &&
        ingredientsValid

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(topStart = sdp(16), topEnd = sdp(16)),
            color = Color(0xFFFFF7EC),
        ) {
            SelfProductOptionDialogContent(
                    product = product,
                    uiState = uiState,
                    onDismiss = onDismiss,
                    onConfirm = onConfirm,
                    quantity = quantity,
                    minimumCount = minimumCount,
                    incrementStep = incrementStep,
                    nextQuantity = nextQuantity,
                    canIncrease = canIncrease,
                    canConfirm = canConfirm,
                    totalText = totalAmount,
                    stockText = stockMessage,
                    listState = listState,
                    currentSection = currentSection,
                    sections = sections,
                    sectionStartIndexes = sectionStartIndexes,
                    hasSpecifications = hasSpecifications,
                    hasPractices = hasPractices,
                    hasIngredients = hasIngredients,
                    practiceGroups = practiceGroups,
                    ingredientGroups = ingredientGroups,
                    specification = selectedSpecification,
                    selectedPractices = selectedPractices,
                    selectedIngredients = selectedIngredients,
                    selectedIngredientText = selectedIngredientText,
                    selectedSpecId = selectedSpecId,
                    selectedPracticeIds = selectedPracticeIds,
                    ingredientCounts = ingredientCounts,
                    basePrice = basePrice,
                    unitPrice = unitPrice,
                    originalUnitPrice = originalUnitPrice,
                    practiceTotal = practiceTotal,
                    ingredientTotal = ingredientTotal,
                    scope = scope,
                )
        }
    }
}
