/*
 * Lets a self-order customer set up one product before adding it to the cart: they pick a
 * specification, practices and extras, set a quantity, and see the price and the stock left.
 * SelfProductOptionDialog keeps the selections as remembered state keyed on the product id. Its
 * effects prune those selections whenever the options, the cart counts or the quantity change, and
 * on each recomposition it derives prices, stock limits and enable flags from them.
 * SelfProductOptionDialogContent draws the header, a sectioned lazy list whose tab row scrolls
 * through selectSection, and the footer, whose add-to-cart builds the line with
 * buildConfiguredCartItem. togglePracticeOption, canIncreaseIngredient and updateIngredientCount
 * are public rules for changing practice and ingredient selections. Package products go to a
 * separate dialog.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.rememberUpdatedState
import com.selvero.xyxpos.core.R as CoreR
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.coroutine.launchIsolated
import android.widget.ImageView
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import java.util.Locale
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.style.TextDecoration
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.data.order.OrderIngredientItemSnapshot
import com.selvero.xyxpos.core.data.order.OrderItemOptionSnapshotJsonCodec
import com.selvero.xyxpos.core.data.order.OrderPracticeItemSnapshot
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState

// Option dialog for a single product, with its remembered selection state, effects that keep
// the selections valid, and the price and stock summary.
@Composable
fun SelfProductOptionDialog(
    uiState: SelfProductOptionDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (SelfOrderCartItemUiState) -> Unit,
) {
    // Package products are handled entirely by the package dialog, and the early return means none
    // of the state below is remembered for them.
    if (uiState.product.isPackage) {
        SelfPackageOptionDialog(
            uiState,
            onDismiss,
            onConfirm,
        )
        return
    }

    val product = uiState.product
    // All four selection holders are keyed on the product id. Opening another product resets them,
    // and recompositions for the same product keep them. The quantity starts at the minimum count,
    // floored at 1, so a minCount of 0 or less still starts at 1.
    val quantity = remember(product.id) {
        mutableIntStateOf(product.minCount.coerceAtLeast(1))
    }
    val selectedSpecId = remember(product.id) { mutableStateOf<Long?>(null) }
    val selectedPracticeIds = remember(product.id) { mutableStateOf<Set<Long>>(emptySet()) }
    val ingredientCounts = remember(product.id) { mutableStateOf<Map<Long, Int>>(emptyMap()) }

    // Keeps a specification selected whenever one can be. If the current id is missing from the
    // list or points to a sold-out entry, the first entry that is not sold out is picked, or null
    // when all are sold out. Example: with specs 1 (sold out), 2 and 3 and nothing chosen yet, 2
    // is selected.
    CoreLaunchedEffect(product.id, uiState.specifications) {
        if (uiState.specifications.none { it.id == selectedSpecId.value && !it.soldOut }) {
            selectedSpecId.value = uiState.specifications.firstOrNull { !it.soldOut }?.id
        }
    }

    CoreLaunchedEffect(product.id, uiState.practices) {
        // Drops chosen practices that are no longer offered, then adds the default. previousById
        // is built from the current practice list, so one lookup both removes stale ids and finds
        // each id's category.
        val previousIds = selectedPracticeIds.value
        val previousById = uiState.practices.associateBy { it.id }
        val retainedIds = previousIds
            .filterTo(mutableSetOf()) { previousById.containsKey(it) }

        // The default, when there is one, is the first practice in the list. Example: if 11 in
        // category 1 is retained and the default 10 is also in category 1, then 10 is not added;
        // with nothing retained, 10 is added.
        resolveDefaultPracticeIds(product, uiState.practices).forEach { defaultId ->
            val option = previousById[defaultId] ?: return@forEach
            // A default is only added when no chosen practice shares its category.
            if (retainedIds.none { previousById[it]?.categoryId == option.categoryId }) {
                retainedIds += defaultId
            }
        }
        selectedPracticeIds.value = retainedIds
    }

    // Reclamps ingredient counts whenever the limits, the offered ingredients, the cart's
    // ingredient counts or the quantity change, since any of these can lower how many of an extra
    // stay allowed. For example, raising the quantity from 1 to 2 halves the stock-based count an
    // extra may keep, because each unit uses its own extras.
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

    // Resolves the chosen id to its option. The result is null while nothing is selected or when
    // the id is no longer in the list.
    val selectedSpecification = remember(uiState.specifications, selectedSpecId.value) {
        uiState.specifications.firstOrNull { it.id == selectedSpecId.value }
    }
    // Keeps the order of the practice list, not the order in which practices were tapped, so
    // totals and summaries follow the list.
    val selectedPractices = remember(uiState.practices, selectedPracticeIds.value) {
        uiState.practices.filter { it.id in selectedPracticeIds.value }
    }
    // Only ingredients with a positive count become selections, and they keep the order of the
    // ingredient list.
    val selectedIngredients = remember(uiState.ingredients, ingredientCounts.value) {
        uiState.ingredients.mapNotNull { option ->
            ingredientCounts.value[option.id]
                ?.takeIf { it > 0 }
                ?.let { count -> SelfSelectedIngredientUiState(option, count) }
        }
    }
    // groupBy keeps the order in which each category first appears, and each group becomes one
    // list item.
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
    // Sections always come in the order specification, practice, ingredient, and each appears only
    // when it has options.
    val sections = remember(hasSpecifications, hasPractices, hasIngredients) {
        buildList {
            if (hasSpecifications) add(SelfProductOptionSection.SPECIFICATION)
            if (hasPractices) add(SelfProductOptionSection.PRACTICE)
            if (hasIngredients) add(SelfProductOptionSection.INGREDIENT)
        }
    }
    // Index of the first list item of each section.
    val sectionStartIndexes = remember(sections, practiceGroups.size, ingredientGroups.size) {
        // These indexes mirror the LazyColumn below. Index 0 is the tab row, the specification
        // section is one item, and the practice section is a title plus one item per group.
        // Example with all three sections and two practice groups: specification 1, practice 2,
        // ingredient 2 + 2 + 1 = 5. Any change to the list's item order must be matched here, or
        // the tabs scroll to the wrong place.
        buildMap {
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
    // The current section is the last one whose start index is at or before the first visible
    // item. buildMap keeps insertion order, so the entries are ascending. While the tab row at
    // index 0 is on top, no start is 0 or less, and the first section is used. derivedStateOf
    // makes readers recompose only when the section changes, not on every scroll step.
    val currentSection by remember(listState, sectionStartIndexes, sections) {
        derivedStateOf {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            sectionStartIndexes.entries.lastOrNull { it.value <= firstVisibleIndex }?.key
                ?: sections.firstOrNull()
        }
    }
    val scope = rememberCoroutineScope()

    // A chosen specification's price replaces the product price. Practice amounts are computed
    // against the discounted base, and each ingredient amount is its price times its count.
    val basePrice = selectedSpecification?.price ?: product.price
    val discountBase = product.discountedBaseUnitPrice(basePrice)
    // Each practice amount depends on its price type, its price and the discounted base, and the
    // sum is rounded once.
    val practiceTotal = CoreMoneyFormatter.round(
        selectedPractices.fold(BigDecimal.ZERO) { acc, practice ->
            acc + GoodsPracticeAmountCalculator.calculate(
                practice.priceType,
                practice.price,
                discountBase,
            )
        },
    )
    val ingredientTotal = CoreMoneyFormatter.round(
        selectedIngredients.fold(BigDecimal.ZERO) { acc, ingredient ->
            acc + ingredient.option.price.multiply(ingredient.count.toBigDecimal())
        },
    )
    // The sold price uses the discounted base and the original price uses the undiscounted one,
    // with the same extras added to both. Example: base 20.00 discounted to 18.00, practices 1.00,
    // two extras at 2.50 (5.00). That gives unit 24.00 and original 26.00; at quantity 2 the total
    // is 48.00 with 52.00 struck through.
    val unitPrice = CoreMoneyFormatter.round(discountBase + practiceTotal + ingredientTotal)
    val originalUnitPrice = CoreMoneyFormatter.round(basePrice + practiceTotal + ingredientTotal)
    // Stock comes from the chosen specification when there is one. Null means no limit and turns
    // off every stock check below. Units of the same specification already in the cart are
    // subtracted, floored at 0: stock 5 with 3 in the cart leaves 2.
    val selectedStock = selectedSpecification?.stockCount ?: product.stockCount
    val cartSpecificationQuantity = uiState.cartCountBySpecificationId[selectedSpecification?.id] ?: 0
    val availableStock = selectedStock?.let { (it - cartSpecificationQuantity).coerceAtLeast(0) }
    val minimumCount = product.minCount.coerceAtLeast(1)
    // A warning appears only when even the minimum count cannot be met. With 2 left and a minimum
    // of 3, the message shows 2.
    val stockWarning = availableStock?.takeIf { it < minimumCount }
    val stockMessage: String? = stockWarning?.let {
        stringResource(R.string.self_insufficient_stock_only_left_format, it)
    }
    val totalAmount = unitPrice.multiply(quantity.intValue.toBigDecimal()).toCurrencyText()

    val ingredientsValid = isIngredientSelectionValid(
        product,
        selectedIngredients,
        quantity.intValue,
        uiState.cartIngredientCountById,
    )
    // The stepper moves by the increment count, floored at 1.
    val incrementStep = product.incrementCount.coerceAtLeast(1)
    val nextQuantity = quantity.intValue + incrementStep
    // Increase is allowed only if the next quantity fits the available stock and the current
    // extras still fit ingredient stock at that quantity, since each unit uses its own extras.
    val canIncrease = (availableStock == null || nextQuantity <= availableStock) &&
        isIngredientSelectionValid(
            product,
            selectedIngredients,
            nextQuantity,
            uiState.cartIngredientCountById,
        )
    // Add-to-cart needs all of these: loading has finished; there is no error text; a chosen
    // specification is not sold out whenever specifications exist; a required practice is chosen
    // when the product demands one; the quantity is within the available stock; and the extras are
    // valid.
    val canConfirm = !uiState.loading && uiState.errorMessage.isNullOrBlank() && (
        uiState.specifications.isEmpty() || selectedSpecification?.soldOut == false
    ) && hasRequiredPracticeSelected(product, uiState.practices, selectedPracticeIds.value) &&
        (availableStock == null || quantity.intValue <= availableStock) &&
        ingredientsValid

    // The dimmed backdrop covers the screen and dismisses on tap. The sheet sits at the bottom and
    // takes 92% of the height.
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
            // The holders themselves are passed, so the content can change the selections
            // directly; all other values are the ones derived above.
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

/**
 * Body of the single-product option dialog: the header with the quantity stepper, the option list
 * (section tabs, specifications, practice groups and ingredient groups, at the list indexes given
 * by [sectionStartIndexes]) and the footer with the total and add-to-cart. While the options load
 * a spinner takes the list's place and add-to-cart stays off.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SelfProductOptionDialogContent(
    product: SelfOrderProductUiState,
    uiState: SelfProductOptionDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (SelfOrderCartItemUiState) -> Unit,
    quantity: MutableIntState,
    minimumCount: Int,
    incrementStep: Int,
    nextQuantity: Int,
    canIncrease: Boolean,
    canConfirm: Boolean,
    totalText: String,
    stockText: String?,
    listState: LazyListState,
    currentSection: SelfProductOptionSection?,
    sections: List<SelfProductOptionSection>,
    sectionStartIndexes: Map<SelfProductOptionSection, Int>,
    hasSpecifications: Boolean,
    hasPractices: Boolean,
    hasIngredients: Boolean,
    practiceGroups: List<List<SelfProductPracticeOptionUiState>>,
    ingredientGroups: List<List<SelfProductIngredientOptionUiState>>,
    specification: SelfProductSpecificationOptionUiState?,
    selectedPractices: List<SelfProductPracticeOptionUiState>,
    selectedIngredients: List<SelfSelectedIngredientUiState>,
    selectedIngredientText: String?,
    selectedSpecId: MutableState<Long?>,
    selectedPracticeIds: MutableState<Set<Long>>,
    ingredientCounts: MutableState<Map<Long, Int>>,
    basePrice: BigDecimal,
    unitPrice: BigDecimal,
    originalUnitPrice: BigDecimal,
    practiceTotal: BigDecimal,
    ingredientTotal: BigDecimal,
    scope: CoroutineScope,
) {
    // rememberUpdatedState lets the tab item read the latest section from a State instead of the
    // value captured when the item was composed. The fallback chain gives the first section, or
    // specification when there are no sections.
    val sectionState = rememberUpdatedState(currentSection ?: sections.firstOrNull() ?: SelfProductOptionSection.SPECIFICATION)
    // The keys are the holder objects, not their values. These contents are therefore rebuilt when
    // the groups, the product or the state change, but not on each selection change.
    val practiceContent = remember(practiceGroups, selectedPracticeIds, product, uiState) {
        SelfProductPracticeGroupContent(practiceGroups, selectedPracticeIds, product, uiState)
    }
    val ingredientContent = remember(ingredientGroups, product, uiState, ingredientCounts, quantity) {
        SelfProductIngredientGroupContent(ingredientGroups, product, uiState, ingredientCounts, quantity)
    }
    // Stepper example: with minimum 2 and step 3, quantity 5 can drop to 2, but at 4 decrease is
    // off because 4 - 3 = 1 is below 2.
    Column(modifier = Modifier.fillMaxSize()) {
        // The quantity steps by the product increment and never drops below its minimum.
        SelfProductOptionHeader(
            onClose = onDismiss,
            state = product,
            count = quantity.intValue,
            canDecrease = quantity.intValue - incrementStep >= minimumCount,
            canIncrease = canIncrease,
            onDecrease = {
                quantity.intValue = (quantity.intValue - incrementStep).coerceAtLeast(minimumCount)
            },
            onIncrease = {
                if (canIncrease) quantity.intValue = nextQuantity
            },
            modifier = Modifier.padding(start = sdp(13), end = sdp(13), top = sdp(11))
        )
        Spacer(modifier = Modifier.height(sdp(10)))
        // While loading, a spinner fills the list's weighted space so the footer stays in place.
        // canConfirm is also false while loading.
        if (uiState.loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color(0xFFFF5C00), strokeWidth = sdp(3))
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = sdp(13)),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(sdp(13))
            ) {
                // Index 0 is the tab row whenever there is a section, as sectionStartIndexes
                // expects.
                if (sections.isNotEmpty()) {
                    optionTabsItem(sections, sectionStartIndexes, scope, listState, sectionState)
                }
                if (hasSpecifications) {
                    // The whole specification section is a single list item, which is why
                    // sectionStartIndexes counts it as one.
                    item(key = "self_product_specifications", contentType = "self_product_specifications") {
                        Column(verticalArrangement = Arrangement.spacedBy(sdp(11))) {
                            SelfProductOptionSectionTitle(stringResource(CoreR.string.core_common_variant))
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(sdp(9)),
                                verticalArrangement = Arrangement.spacedBy(sdp(9))
                            ) {
                                // Every specification gets a card, sold-out ones included. If a
                                // sold-out one is selected, add-to-cart stays off.
                                specificationCards(uiState, product, selectedSpecId)
                            }
                        }
                    }
                }
                if (hasPractices) {
                    // When the product demands a practice, the title uses the required wording.
                    item(key = "self_product_practice_title", contentType = "self_product_section_title") {
                        SelfProductOptionSectionTitle(
                            stringResource(
                                if (product.requiredPractice) {
                                    CoreR.string.core_common_preparation_required
                                } else {
                                    CoreR.string.core_common_preparation
                                }
                            )
                        )
                    }
                    // Adds one item per practice category. The key is built from the category id
                    // of the group's first option, so items keep their identity when the list
                    // changes.
                    items(
                        count = practiceGroups.size,
                        key = SelfProductPracticeGroupKey(
                            { _, group -> "self_practice_${(group.firstOrNull() as? SelfProductPracticeOptionUiState)?.categoryId}" },
                            practiceGroups
                        ),
                        contentType = { "self_practice_group" },
                    ) { index -> practiceContent(this, index) }
                }
                if (hasIngredients) {
                    // The hint's selected figure is the sum of all ingredient counts across every
                    // category.
                    item(key = "self_product_ingredient_title", contentType = "self_product_section_title") {
                        Column(verticalArrangement = Arrangement.spacedBy(sdp(6))) {
                            SelfProductOptionSectionTitle(stringResource(CoreR.string.core_common_extras))
                            // The max and selected hint shows only when the product limits extras.
                            product.ingredientMaxCount
                                ?.takeIf { product.ingredientLimit }
                                ?.let { max ->
                                    Text(
                                        text = stringResource(
                                            CoreR.string.core_common_max_selected_format,
                                            max,
                                            ingredientCounts.value.values.sum()
                                        ),
                                        color = Color(0xFF9C7D68),
                                        fontSize = sspAtLeast(8, 10f)
                                    )
                                }
                        }
                    }
                    // Adds one item per ingredient category, keyed by the category id of the
                    // group's first ingredient, in the same way as the practice groups.
                    items(
                        count = ingredientGroups.size,
                        key = { index -> "self_ingredient_group_${ingredientGroups[index].firstOrNull()?.categoryId}" },
                        contentType = SelfProductIngredientGroupType(ingredientGroups),
                    ) { index -> ingredientContent(this, index) }
                }
                // The state's own error comes before the stock warning.
                (uiState.errorMessage ?: stockText)?.let { message ->
                    item(key = "self_product_option_error", contentType = "self_product_option_error") {
                        Text(text = message, color = Color(0xFFD43D2C), fontSize = ssp(14))
                    }
                }
            }
        }
        // The struck-through total shows only when the original unit price is above the sold one.
        val count = BigDecimal.valueOf(quantity.intValue.toLong())
        // The footer stays outside the list, so the total and add-to-cart remain visible while the
        // options scroll.
        ProductOptionFooter(
            price = totalText,
            originalPrice = originalUnitPrice
                .takeIf { it > unitPrice }
                ?.multiply(count)
                ?.toCurrencyText(),
            canAddToCart = canConfirm,
            onReturn = onDismiss,
            onAddToCart = {
                if (canConfirm) {
                    // The click is checked again against canConfirm, on top of the footer
                    // disabling its button when the flag is false.
                    onConfirm(
                        buildConfiguredCartItem(
                            product = product,
                            quantity = quantity.intValue,
                            selectedSpec = specification,
                            selectedPractices = selectedPractices,
                            selectedIngredients = selectedIngredients,
                            baseUnitPrice = basePrice,
                            unitPrice = unitPrice,
                            originalUnitPrice = originalUnitPrice,
                            practiceAmount = practiceTotal,
                            ingredientAmount = ingredientTotal,
                            ingredientText = selectedIngredientText,
                        )
                    )
                }
            },
        )
    }
}

/**
 * Adds the tab row as the list's first item, with no key. sectionState is read inside the item, so
 * the highlight follows scrolling.
 */
private fun LazyListScope.optionTabsItem(
    sections: List<SelfProductOptionSection>,
    sectionIndexMap: Map<SelfProductOptionSection, Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    sectionState: State<SelfProductOptionSection>,
) {
    item {
        SelfProductOptionTabs(
            sections = sections,
            section = sectionState.value,
            onSectionClick = { section ->
                selectSection(sectionIndexMap, scope, listState, section)
            }
        )
    }
}

// Scrolls the option list to the first item of the chosen section, if it has one.
private fun selectSection(
    sectionIndexMap: Map<SelfProductOptionSection, Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    section: SelfProductOptionSection,
) {
    // A section with no start index is ignored. Otherwise the list animates so that section's
    // first item is at the top.
    sectionIndexMap[section]?.let { index ->
        scope.launchIsolated { listState.animateScrollToItem(index) }
    }
}

@Composable
private fun FlowRowScope.specificationCards(
    uiState: SelfProductOptionDialogUiState,
    product: SelfOrderProductUiState,
    selectedId: MutableState<Long?>,
) {
    // The selected flag compares each id with the holder's current value, so the cards redraw when
    // the selection changes.
    uiState.specifications.forEach { spec ->
        SelfProductSpecificationCard(
            option = spec,
            fallbackProduct = product,
            selected = spec.id == selectedId.value,
            onClick = { selectedId.value = spec.id },
        )
    }
}

/**
 * 弹窗头部：商品图（无图时显示名称前两个字）、名称、数量加减与关闭按钮。
 */
@Composable
internal fun SelfProductOptionHeader(
    onClose: () -> Unit,
    state: SelfOrderProductUiState,
    count: Int,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(sdp(84))
                .height(sdp(63))
                .clip(RoundedCornerShape(sdp(11)))
                .background(Color(state.imageTintArgb)),
            contentAlignment = Alignment.Center
        ) {
            // Without a cover URL the tile shows the first two characters of the name, upper-cased
            // with the root locale so the result does not depend on the device language.
            if (state.coverUrl.isNullOrBlank()) {
                Text(
                    text = state.name.take(2).uppercase(Locale.ROOT),
                    color = Color(0xFF8A3E18),
                    fontSize = ssp(18),
                    fontWeight = FontWeight.Black
                )
            } else {
                // The image goes into a plain ImageView so that Glide can load into it. The
                // factory runs when the view is created, and update runs on recomposition.
                AndroidView(
                    factory = { context ->
                        ImageView(context).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    },
                    update = { imageView ->
                        // Only reload when the bound image model actually changed
                        if (imageView.markGlideModelIfChanged(state.coverUrl)) {
                            Glide.with(imageView).load(state.coverUrl).into(imageView)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Spacer(modifier = Modifier.width(sdp(11)))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = state.name,
                color = Color(0xFF19191C),
                fontSize = ssp(12),
                fontWeight = FontWeight.Bold,
                lineHeight = ssp(16),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(sdp(13)))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both stepper buttons take their enabled state from the flags computed by the
                // caller.
                SelfProductOptionCountButton(onDecrease, false, canDecrease)
                Text(
                    text = count.toString(),
                    color = Color(0xFF19191C),
                    fontSize = ssp(13),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(sdp(36))
                )
                SelfProductOptionCountButton(onIncrease, true, canIncrease)
            }
        }
        // Aligned to the top so the close button stays in the corner even when a two-line name
        // makes the row taller.
        CoreDialogCloseButton(onClick = onClose, modifier = Modifier.align(Alignment.Top))
    }
}

@Composable
internal fun ProductOptionFooter(
    price: String,
    originalPrice: String?,
    canAddToCart: Boolean,
    onReturn: () -> Unit,
    onAddToCart: () -> Unit
) {
    // A fixed 65-unit bar with rounded top corners, laid out left to right: return, the total
    // label, the prices, then add-to-cart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.sdp())
            .background(
                Color(0xFF461304),
                RoundedCornerShape(topStart = 16.sdp(), topEnd = 16.sdp())
            )
            .padding(horizontal = 15.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The return target has a 44-unit minimum width and height, so it stays easy to tap even
        // with short text.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 44.sdp(), minHeight = 44.sdp())
                .clickable(onClick = onReturn)
                .padding(horizontal = 4.sdp()),
            contentAlignment = Alignment.Center
        ) {
            com.selvero.xyxpos.core.ui.text.CoreActionButtonText(
                text = stringResource(R.string.self_return),
                color = Color.White,
                fontSize = 10.sspAtLeast(10f),
                minFontSize = 8.sspAtLeast(10f),
                fontWeight = FontWeight.Bold)
        }

        Spacer(modifier = Modifier.width(15.sdp()))

        Text(
            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_total),
            color = Color.White,
            fontSize = 11.ssp(),
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.width(10.sdp()))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The struck-through original price is only shown when one is given
            originalPrice?.let {
                Text(
                    text = it,
                    color = Color(0xFFD7C4BA),
                    fontSize = 8.sspAtLeast(10f),
                    textDecoration = TextDecoration.LineThrough
                )
            }
            Text(
                text = price,
                color = Color.White,
                fontSize = 13.ssp(),
                fontWeight = FontWeight.Bold
            )
        }

        // When add-to-cart is off, the pill turns grey and its click is disabled, so onAddToCart
        // is not called.
        Box(
            modifier = Modifier
                .heightIn(min = 44.sdp())
                .clip(RoundedCornerShape(999.sdp()))
                .background(Color(if (canAddToCart) 0xFFFF5C00 else 0xFFE2D5C9))
                .clickable(enabled = canAddToCart, onClick = onAddToCart)
                .padding(horizontal = 18.sdp()),
            contentAlignment = Alignment.Center
        ) {
            com.selvero.xyxpos.core.ui.text.CoreActionButtonText(
                text = stringResource(R.string.self_add_to_cart),
                color = Color.White,
                fontSize = 10.sspAtLeast(10f),
                minFontSize = 8.sspAtLeast(10f),
                fontWeight = FontWeight.Bold)
        }
    }
}

private fun resolveDefaultPracticeIds(
    product: SelfOrderProductUiState,
    practices: List<SelfProductPracticeOptionUiState>,
): Set<Long> {
    // Only products that have practices and require one get a default, which is the first practice
    // in the list. Otherwise, or with an empty list, the set is empty.
    if (!product.hasPractice || !product.requiredPractice) return emptySet()
    return setOfNotNull(practices.firstOrNull()?.id)
}

fun togglePracticeOption(
    product: SelfOrderProductUiState,
    allPractices: List<SelfProductPracticeOptionUiState>,
    selectedIds: Set<Long>,
    option: SelfProductPracticeOptionUiState,
): Set<Long> {
    // Collects every practice id in the tapped option's category, so single selection can clear
    // that category.
    val categoryIds = allPractices
        .filter { it.categoryId == option.categoryId }
        .map { it.id }
        .toSet()
    // Single-select example: the selection is {10, 20} and 11 is tapped, where 11's category holds
    // 10, 11 and 12. The result is {20, 11}.
    return when {
        selectedIds.contains(option.id) -> {
            // A required practice cannot be removed while it is the only selection. The check
            // counts the whole selection, not just this category: {10} stays {10}, but {10, 20}
            // loses 10.
            if (product.hasPractice && product.requiredPractice && selectedIds.size <= 1) {
                selectedIds
            } else {
                selectedIds - option.id
            }
        }
        // With multiple selection allowed, a new option is added next to the others, including
        // others in its own category.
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
    // Checks run in order: sold out, the option's own max, the product's total max, then stock.
    // Per-option and total limits apply only when the product limits extras.
    if (option.soldOut) return false
    val currentCount = ingredientCounts[option.id] ?: 0
    if (product.ingredientLimit && currentCount >= option.maxCount) return false
    val ingredientMax = product.ingredientMaxCount.takeIf { product.ingredientLimit }
    // The total max counts every selected extra, so at 5 of 5 no extra can be raised.
    if (ingredientMax != null && ingredientCounts.values.sum() >= ingredientMax) return false
    val stock = option.stockCount ?: return true
    val currentInCart = cartIngredientCountById[option.id] ?: 0
    // One more of this extra uses one unit per unit of quantity. Example: stock 10, 2 in the cart,
    // current count 1, quantity 3 gives 2 + 3 + 3 = 8, which fits. At count 2 it is 2 + 6 + 3 =
    // 11, which does not.
    return currentInCart + currentCount * quantity.coerceAtLeast(1) + quantity.coerceAtLeast(1) <= stock
}

fun Map<Long, Int>.updateIngredientCount(
    optionId: Long,
    delta: Int,
): Map<Long, Int> {
    // Returns a new map. A count that reaches 0 or below removes the key, so the map never holds
    // zero entries: {20 to 1} with delta -1 becomes empty.
    val nextCount = (this[optionId] ?: 0) + delta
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
    // Walks the ingredient list in order, so earlier extras keep their counts first when the total
    // max runs out. Ids that are not in the list are dropped, and the linked map keeps the list
    // order.
    val normalized = linkedMapOf<Long, Int>()
    // With no limit, the remaining total starts at Int.MAX_VALUE and only stock constrains the
    // counts.
    var remainingIngredientMax = product.ingredientMaxCount.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE
    // Quantity is floored at 1 so the division below never divides by zero.
    val safeQuantity = quantity.coerceAtLeast(1)
    ingredients.forEach { option ->
        if (option.soldOut || remainingIngredientMax <= 0) return@forEach
        val requestedCount = ingredientCounts[option.id]?.takeIf { it > 0 } ?: return@forEach
        val stock = option.stockCount
        // The stock limit per unit is the remaining stock divided by the quantity, rounded down.
        // Example: stock 7, 1 in the cart, quantity 2 gives 6 / 2 = 3.
        val maxByStock = if (stock == null) {
            Int.MAX_VALUE
        } else {
            val inCart = cartIngredientCountById[option.id] ?: 0
            (stock - inCart).coerceAtLeast(0) / safeQuantity
        }
        val maxByConfig = option.maxCount.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE
        // The smallest of the four limits wins. Example: requested 4, option max 3, stock 3 and
        // remaining total 2 give 2, which leaves 0 for later extras.
        val finalCount = minOf(requestedCount, maxByConfig, maxByStock, remainingIngredientMax)
        // A result of 0 drops the entry instead of storing zero.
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
    // Repeats the limits of normalizeIngredientCounts as a yes-or-no check, so a quantity can be
    // tested before it is applied, as canIncrease does with the next quantity.
    val ingredientMax = product.ingredientMaxCount.takeIf { product.ingredientLimit }
    if (ingredientMax != null && selectedIngredients.sumOf { it.count } > ingredientMax) return false
    val safeQuantity = quantity.coerceAtLeast(1)
    return selectedIngredients.all { item ->
        val configuredMax = item.option.maxCount.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE
        val limitOk = item.count <= configuredMax && !item.option.soldOut
        val stockOk = item.option.stockCount?.let { stock ->
            val inCart = cartIngredientCountById[item.option.id] ?: 0
            // Stock must cover count times quantity plus what the cart already holds. An empty
            // selection is always valid.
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
    // If no practice is required, the check always passes. If one is required but none is offered,
    // it can never pass, which keeps add-to-cart off.
    if (!product.hasPractice || !product.requiredPractice) return true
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
    // Practice names are joined with "、", and an empty selection gives null.
    val practiceSummary = selectedPractices.joinToString("、") { it.name }.takeIf { it.isNotBlank() }
    // The line id depends only on the selections, not on the quantity, so equal configurations
    // share an id. Amounts of zero become null. Stock and cover prefer the specification's values
    // over the product's.
    return SelfOrderCartItemUiState(
        lineId = buildConfiguredLineId(
            productId = product.id,
            selectedSpec = selectedSpec,
            selectedPractices = selectedPractices,
            selectedIngredients = selectedIngredients,
        ),
        productId = product.id,
        name = product.name,
        count = quantity,
        unitPrice = unitPrice,
        baseUnitPrice = baseUnitPrice,
        specId = selectedSpec?.id,
        specText = selectedSpec?.name,
        practiceText = practiceSummary,
        ingredientText = ingredientText,
        practiceAmount = practiceAmount.takeIf { it > BigDecimal.ZERO },
        ingredientAmount = ingredientAmount.takeIf { it > BigDecimal.ZERO },
        ingredientCountsById = selectedIngredients.associate { it.option.id to it.count },
        // Only options with a known stock are kept; a missing entry means unlimited.
        ingredientStockCountsById = selectedIngredients
            .mapNotNull { item -> item.option.stockCount?.let { stock -> item.option.id to stock } }
            .toMap(),
        coverUrl = selectedSpec?.coverUrl ?: product.coverUrl,
        targetId = product.targetId,
        isPackage = product.isPackage,
        stockCount = selectedSpec?.stockCount ?: product.stockCount,
        totalPriceText = unitPrice.multiply(BigDecimal.valueOf(quantity.toLong())).toCurrencyText(),
        originalUnitPrice = originalUnitPrice,
        originalTotalPriceText = originalUnitPrice.takeIf { it > unitPrice }?.multiply(BigDecimal.valueOf(quantity.toLong()))?.toCurrencyText(),
        practiceItemsJson = OrderItemOptionSnapshotJsonCodec.encodePracticeItems(
            selectedPractices.map { practice ->
                OrderPracticeItemSnapshot(
                    id = practice.id,
                    name = practice.name,
                    categoryId = practice.categoryId,
                    categoryName = practice.categoryName,
                    priceType = practice.priceType,
                    price = practice.price,
                    createBy = practice.createBy,
                    createTime = practice.createTime,
                    updateBy = practice.updateBy,
                    updateTime = practice.updateTime,
                )
            },
        ),
        ingredientItemsJson = OrderItemOptionSnapshotJsonCodec.encodeIngredientItems(
            selectedIngredients.map { item ->
                OrderIngredientItemSnapshot(
                    ingredientId = item.option.relationId,
                    id = item.option.id,
                    maxCount = item.option.configuredMaxCount,
                    ingredientName = item.option.name,
                    price = item.option.price,
                    useCount = item.count,
                    image = item.option.image,
                )
            },
        ),
    )
}

@Composable
private fun buildSelectedIngredientText(
    selectedIngredients: List<SelfSelectedIngredientUiState>,
): String? {
    // Each extra shows its name, using the count format when there is more than one. The function
    // is composable only because stringResource needs it, and an empty selection gives null.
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

// Builds a stable id for a configured cart line from the product, the chosen
// specification and the sorted practice and ingredient selections.
private fun buildConfiguredLineId(
    productId: Long,
    selectedSpec: SelfProductSpecificationOptionUiState?,
    selectedPractices: List<SelfProductPracticeOptionUiState>,
    selectedIngredients: List<SelfSelectedIngredientUiState>
): String {
    // Sorting makes the id independent of selection order. Example: product 1, spec 2, practices
    // 12 and 10, and ingredient 21 twice give p:1|s:2|pr:10,12|in:21x2. With no specification the
    // s part is 0.
    val practiceToken = selectedPractices
        .map { practice -> practice.id }
        .sorted()
        .joinToString(separator = ",")
    val ingredientToken = selectedIngredients
        .sortedBy { item -> item.option.id }
        .joinToString(separator = ",") { item -> "${item.option.id}x${item.count}" }
    return "p:$productId|s:${selectedSpec?.id ?: 0L}|pr:$practiceToken|in:$ingredientToken"
}

@Preview(showBackground = true, widthDp = 860, heightDp = 640)
@Composable
private fun SelfProductOptionDialogPreview() {
    // Previews a plain product with three specifications, practices and extras. All practices
    // share category 1, so under single selection picking one replaces the others.
    OrderSystemTheme(430f) {
        Surface(color = Color.Transparent) {
            // The first specification is picked by the dialog itself. The callbacks do nothing, so
            // confirming or dismissing has no effect here.
            SelfProductOptionDialog(
                uiState = SelfProductOptionDialogUiState(
                    product = SelfOrderProductUiState(
                        id = 1L,
                        categoryId = 1L,
                        name = "烤火腿",
                        price = BigDecimal("15.00"),
                        priceText = "15.00",
                        imageTintArgb = 4293306748L,
                        hasSpecification = true,
                        hasPractice = true,
                        hasIngredient = true,
                        requiresManualSelection = true,
                    ),
                    specifications = listOf(
                        previewSpecification(1L, "小份", "15.00"),
                        previewSpecification(2L, "中份", "20.00"),
                        previewSpecification(3L, "大份", "25.00"),
                    ),
                    practices = listOf(
                        previewPractice(10L, "微辣"),
                        previewPractice(11L, "不辣"),
                        previewPractice(12L, "中辣"),
                    ),
                    ingredients = listOf(
                        previewIngredient(20L, "干菜"),
                        previewIngredient(21L, "加辣"),
                        previewIngredient(22L, "加蒜"),
                    ),
                ),
                onDismiss = {},
                onConfirm = {}
            )
        }
    }
}

/**
 * Builds a preview specification that uses one id for both id fields and reuses the price string
 * as its text.
 */
private fun previewSpecification(id: Long, name: String, price: String) =
    SelfProductSpecificationOptionUiState(
        id = id,
        specificationId = id,
        name = name,
        price = BigDecimal(price),
        priceText = price,
    )

/**
 * Every preview practice is in category 1 and carries a zero price.
 */
private fun previewPractice(id: Long, name: String) =
    SelfProductPracticeOptionUiState(
        id = id,
        categoryId = 1L,
        categoryName = "做法",
        name = name,
        priceType = "NO_PRICE",
        price = BigDecimal.ZERO,
        priceText = "0.00",
    )

/**
 * Preview extras cost 2.50 each and allow up to 999 of each.
 */
private fun previewIngredient(id: Long, name: String) =
    SelfProductIngredientOptionUiState(
        id = id,
        relationId = id,
        categoryId = 1L,
        categoryName = "加料",
        name = name,
        price = BigDecimal("2.50"),
        priceText = "+ 2.50",
        maxCount = 999,
    )

@Preview(showBackground = true, widthDp = 860, heightDp = 640)
@Composable
private fun SelfPackageOptionDialogPreview() {
    OrderSystemTheme(430f) {
        Surface(color = Color.Transparent) {
            // A package product opens the package dialog; its contents are listed as they are
            // configured. The callbacks do nothing and image URLs are left out.
            SelfProductOptionDialog(
                uiState = SelfProductOptionDialogUiState(
                    product = SelfOrderProductUiState(
                        id = -2L,
                        categoryId = 1L,
                        name = "工作日套餐",
                        price = BigDecimal("39.90"),
                        priceText = "39.90",
                        imageTintArgb = 4290041758L,
                        targetId = 1L,
                        isPackage = true,
                        requiresManualSelection = true,
                    ),
                    packageItems = listOf(
                        SelfPackageContentUiState(1L, "烤火腿", 1, BigDecimal("15.00"), relationId = 1L),
                        SelfPackageContentUiState(2L, "卤肉饭", 1, BigDecimal("12.00"), relationId = 2L),
                        SelfPackageContentUiState(4L, "苦瓜炒蛋", 1, BigDecimal("12.90"), relationId = 3L),
                    ),
                ),
                onDismiss = {},
                onConfirm = {}
            )
        }
    }
}
