/*
 * Lets the user configure one product for an order by picking a variant, toggling practices and
 * stepping add-on counts, then returns a priced order line. OrderProductOptionDialog keeps the
 * choices in remembered state, seeding it from the line being edited when there is one. On every
 * recomposition it recomputes the discounted variant price and the practice and add-on totals, and
 * on confirm it passes them to buildConfiguredSelectedItem. togglePractice, canIncreaseIngredient
 * and buildIngredientInventoryMessage hold the selection rules for practices and add-ons. The
 * practice and add-on list items come from separate content builders that share the same state
 * holders.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsPracticeAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderIngredientItemSnapshot
import com.selvero.xyxpos.core.data.order.OrderItemOptionSnapshotJsonCodec
import com.selvero.xyxpos.core.data.order.OrderPracticeItemSnapshot
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderConfigurationKey
import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPracticeOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSpecificationOptionUiState
import java.math.BigDecimal

/**
 * Toggles one practice. Tapping a chosen practice clears it, unless it is the last choice of a
 * required practice. A single-choice product replaces the earlier pick in the same category; a
 * multiple-choice product adds to the selection.
 */
internal fun StartOrderProductUiState.togglePractice(
    options: List<StartOrderPracticeOptionUiState>,
    selectedIds: Set<Long>,
    option: StartOrderPracticeOptionUiState,
): Set<Long> {
    // A disabled option is ignored entirely, and the caller gets back the same set it passed in.
    if (!option.enabled) return selectedIds
    // These are the ids of every option in the tapped option's category, including the tapped one.
    // Only the single-choice branch uses them.
    val categoryIds = options.filter { it.categoryId == option.categoryId }.map { it.id }.toSet()
    return when {
        // Tapping an already chosen practice removes it, unless a required practice would be left
        // empty. The size check counts picks across all categories, so with {3, 8} chosen, tapping
        // 3 still clears it.
        selectedIds.contains(option.id) ->
            if (hasPractice && requiredPractice && selectedIds.size <= 1) selectedIds else selectedIds - option.id
        // With multiple choice, picks in the same category simply accumulate.
        practiceMultiple -> selectedIds + option.id
        else -> (selectedIds - categoryIds) + option.id
    }
}

/**
 * Stock an ingredient may still use, counting what the line being edited already holds. A negative
 * result means unlimited.
 */
internal fun StartOrderIngredientOptionUiState.availableCountFor(
    editingCounts: Map<Long, Int>,
): BigDecimal {
    // Unlimited stock, or a negative stored count, is reported as -1 so callers can test for
    // "below zero" instead of checking a flag.
    if (isUnlimitedInventory || inventoryCount < BigDecimal.ZERO) return BigDecimal.ONE.negate()
    // The edited line's own count is added back because that stock is already held by this line. A
    // missing or negative count adds nothing. For example, stock 3 with 2 on the line gives 5.
    val editing = BigDecimal.valueOf((editingCounts[id] ?: 0).coerceAtLeast(0).toLong())
    return inventoryCount.add(editing)
}

/**
 * One more of [option] is allowed when its own maximum, the product's ingredient total limit and
 * the available stock ([availableCount], negative meaning unlimited) all leave room.
 */
internal fun StartOrderProductUiState.canIncreaseIngredient(
    option: StartOrderIngredientOptionUiState,
    counts: Map<Long, Int>,
    availableCount: BigDecimal,
): Boolean {
    val currentCount = counts[option.id] ?: 0
    // A maxCount of zero or less means the option has no per-option cap. With maxCount 2 and 2
    // already chosen, the increase is refused.
    if (option.maxCount > 0 && currentCount >= option.maxCount) return false
    // The product-wide cap applies only when ingredientLimit is set and ingredientMaxCount is
    // positive. The cap is compared to the sum of all add-on counts. With a cap of 5 and counts
    // {1: 3, 2: 2}, nothing more can be added.
    val totalLimit = ingredientMaxCount?.takeIf { ingredientLimit && it > 0 }
    if (totalLimit != null && counts.values.sum() >= totalLimit) return false
    // Negative available stock means unlimited, so stock never blocks the increase.
    if (availableCount < BigDecimal.ZERO) return true
    // The increase is checked against stock after adding one. With 3 available, going from 2 to 3
    // is allowed but going from 3 to 4 is not.
    return BigDecimal.valueOf((currentCount + 1).toLong()) <= availableCount
}

/**
 * The notice for a refused ingredient increase, naming the limit that was reached.
 */
internal fun Context.buildIngredientInventoryMessage(
    product: StartOrderProductUiState,
    option: StartOrderIngredientOptionUiState,
    counts: Map<Long, Int>,
    availableCount: BigDecimal,
): String {
    // The same count and product cap as in canIncreaseIngredient are derived here, so the message
    // matches the rule that refused the increase.
    val currentCount = counts[option.id] ?: 0
    val totalLimit = product.ingredientMaxCount?.takeIf { product.ingredientLimit && it > 0 }
    // Stock is tested first, so when both stock and the option's own maximum are reached, the
    // stock message wins.
    return when {
        // This branch applies only for limited stock where one more would exceed what is left.
        availableCount >= BigDecimal.ZERO && BigDecimal.valueOf((currentCount + 1).toLong()) > availableCount ->
            if (availableCount.signum() == 0) {
                // Exactly zero left is reported as sold out rather than as "0 left".
                getString(R.string.pos_is_sold_out_format, option.name)
            } else {
                // stripTrailingZeros and toPlainString turn a count such as 2.00 into "2" and
                // avoid exponent notation for whole numbers.
                getString(
                    R.string.pos_insufficient_available_stock_currently_only_copies_left_format,
                    option.name,
                    availableCount.stripTrailingZeros().toPlainString()
                )
            }
        // This is the option's own maximum. The branch is reached only when stock still had room.
        option.maxCount > 0 && currentCount >= option.maxCount ->
            getString(CoreR.string.core_order_issue_ingredient_limit_exceeded, option.name, option.maxCount)
        // The product-wide cap is reported with the current total of all add-on counts.
        totalLimit != null ->
            getString(CoreR.string.core_common_max_selected_format, totalLimit.toString(), counts.values.sum())
        else -> getString(CoreR.string.core_order_issue_ingredient_limit_exceeded, option.name, option.maxCount)
    }
}

/**
 * A selectable option chip with its name and an optional price line.
 */
@Composable
internal fun OptionChip(
    name: String,
    priceText: String,
    selected: Boolean,
    enabled: Boolean,
    priceColor: Color,
    onClick: () -> Unit,
) {
    // A selected chip gets the orange border and a light orange fill. Others get a grey border on
    // white.
    val borderColor = if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4)
    Column(
        modifier = Modifier
            .border(1.sdp(), borderColor, RoundedCornerShape(8.sdp()))
            .background(if (selected) Color(0xFFFFF5EE) else Color.White, RoundedCornerShape(8.sdp()))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A disabled chip only greys its name. The clickable modifier above also stops it reacting
        // to taps.
        Text(
            text = name,
            color = if (enabled) Color(0xFF19191C) else Color(0xFFB8BCC4),
            fontSize = 20.ssp(),
        )
        // A blank price text leaves the chip with just its name.
        if (priceText.isNotBlank()) {
            Text(text = priceText, color = priceColor, fontSize = 16.ssp())
        }
    }
}

/**
 * One ingredient with its price, the stock left when it is limited, and minus / count / plus
 * controls. The plus control stays usable while [canIncrease] is false, so a refused increase can
 * explain why.
 */
@Composable
internal fun IngredientRow(
    ingredient: StartOrderIngredientOptionUiState,
    currentAvailableCount: BigDecimal,
    optionCount: Int,
    canIncrease: Boolean,
    onCountChange: () -> Unit,
    onToggle: () -> Unit,
) {
    // The name column takes the free width, which pushes the step controls to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        // The first column shows the ingredient's name, and beneath it the price and, when stock
        // is limited, the remaining count.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = ingredient.name, color = Color(0xFF19191C), fontSize = 20.ssp())
            Row(horizontalArrangement = Arrangement.spacedBy(12.sdp())) {
                Text(text = ingredient.priceText, color = Color(0xFFAAAAAA), fontSize = 16.ssp())
                // Stock is shown only when it is zero or more. Negative values are the unlimited
                // marker and are hidden.
                if (currentAvailableCount >= BigDecimal.ZERO) {
                    Text(
                        text = currentAvailableCount.stripTrailingZeros().toPlainString(),
                        color = Color(0xFF9CA3AF),
                        fontSize = 16.ssp(),
                    )
                }
            }
        }
        // The minus control and the count appear only once at least one is chosen. At zero, only
        // plus is shown.
        if (optionCount > 0) {
            IngredientStepButton(text = "-", enabled = true, onClick = onCountChange)
            Text(text = optionCount.toString(), color = Color(0xFF19191C), fontSize = 20.ssp())
        }
        // canIncrease only changes this button's colours. Its click always reaches onToggle, so a
        // refused increase can be explained.
        IngredientStepButton(text = "+", enabled = canIncrease, onClick = onToggle)
    }
}

/**
 * A round 44-unit step button. Enabled switches between orange and grey for the border and text,
 * but the click handler is attached whether or not it is enabled.
 */
@Composable
private fun IngredientStepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.sdp())
            .border(1.sdp(), if (enabled) Color(0xFFFF5C00) else Color(0xFFE4E4E4), RoundedCornerShape(22.sdp()))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour follows the same enabled flag as the border.
        Text(text = text, color = if (enabled) Color(0xFFFF5C00) else Color(0xFFB8BCC4), fontSize = 22.ssp())
    }
}

/**
 * Option dialog of a product with variants, practices or add-ons. The unit price is the (discounted)
 * variant price plus the practices and add-ons; confirming builds the configured line, which is
 * refused while a required practice is missing.
 */
@Composable
fun OrderProductOptionDialog(
    state: StartOrderProductOptionDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (StartOrderSelectedItemUiState) -> Unit,
) {
    // The context is used later to resolve error texts and is passed to the add-on builder to
    // build stock messages.
    val context = LocalContext.current
    val product = state.product
    val editingItem = state.editingItem
    // An edited line starts from its own choices, a new line from the first variant in stock and, for a
    // required practice, its first option.
    val selectedSpecId = remember(product.id, state.specifications, editingItem?.lineId) {
        // The remember keys are product id, variant list and edited line id, so a change to any of
        // them discards the current pick. The signum test treats only a count of exactly zero as
        // sold out, matching the chip's enabled rule below.
        mutableStateOf(editingItem?.specId ?: state.specifications.firstOrNull { it.inventoryCount.signum() != 0 }?.id)
    }
    // The restored practice ids are used when there is an edited line and restoring yields a
    // value. Otherwise a required practice starts with its first enabled option, and an optional
    // one starts with nothing.
    val selectedPracticeIds = remember(product.id, state.practices, editingItem?.lineId) {
        // The state holder is handed to PracticeGroupItem, which can change it. Reading .value
        // below makes prices recompute after each toggle.
        mutableStateOf(
            editingItem?.let { restorePracticeSelection(it.practiceItemsJson) }
                ?: if (product.requiredPractice) setOfNotNull(state.practices.firstOrNull { it.enabled }?.id) else emptySet()
        )
    }
    // Saved add-on counts are matched to options by relationId first, then by option id, and
    // re-keyed by option id. For example, a saved entry {77 to 2} and an option with relationId 77
    // and id 12 give {12 to 2}. Saved entries with no matching option are dropped.
    val editingIngredientCounts = remember(editingItem?.lineId, state.ingredients) {
        editingItem?.let { item ->
            val byRelation = restoreIngredientSelection(item.ingredientItemsJson)
            state.ingredients.mapNotNull { option ->
                (byRelation[option.relationId] ?: byRelation[option.id])?.let { option.id to it }
            }.toMap()
        } ?: emptyMap()
    }
    // The current counts reset to the edited line's counts whenever that map is rebuilt, for
    // example when the add-on list changes.
    val ingredientCounts = remember(product.id, editingIngredientCounts) { mutableStateOf(editingIngredientCounts) }
    // The stock notice survives recompositions and is cleared only when the product id changes.
    val ingredientInventoryMessage = remember(product.id) { mutableStateOf<String?>(null) }

    // This is null when nothing is selected, for example when every variant is sold out. In that
    // case the product's own price, status and rate are used.
    val selectedSpec = state.specifications.firstOrNull { it.id == selectedSpecId.value }
    val basePrice = selectedSpec?.price ?: product.unitPrice
    // The discount uses the variant's status and rate when a variant is chosen, and the product's
    // otherwise. Its discounted price feeds both the practice amounts and the unit price.
    val discount = GoodsDiscountPriceCalculator.calculate(
        originalPrice = basePrice,
        discountStatus = selectedSpec?.discountStatus ?: product.discountStatus,
        discountRate = selectedSpec?.discountRate ?: product.discountRate,
    )
    val selectedPractices = state.practices.filter { selectedPracticeIds.value.contains(it.id) }
    // Each practice is priced from its price type and price against the discounted variant price.
    // The sum is rounded, and a null from round becomes zero.
    val practiceTotal = CoreMoneyFormatter.round(
        selectedPractices.fold(BigDecimal.ZERO) { acc, practice ->
            acc + GoodsPracticeAmountCalculator.calculate(practice.priceType, practice.price, discount.discountedPrice)
        }
    ) ?: BigDecimal.ZERO
    // Options with a missing or zero count are left out, so they count neither in the price nor in
    // the saved line.
    val selectedIngredients = state.ingredients.mapNotNull { option ->
        ingredientCounts.value[option.id]?.takeIf { it > 0 }?.let { option to it }
    }
    // Each add-on costs its price times its count. For example, two at 1.50 and one at 2.00 give
    // 5.00 before rounding.
    val ingredientTotal = CoreMoneyFormatter.round(
        selectedIngredients.fold(BigDecimal.ZERO) { acc, (option, count) ->
            acc + option.price.multiply(BigDecimal.valueOf(count.toLong()))
        }
    ) ?: BigDecimal.ZERO
    // The unit price is the discounted variant plus practices plus add-ons. For example, 20.00
    // discounted to 16.00, with 2.00 of practices and 3.00 of add-ons, gives 21.00.
    val unitPrice = (CoreMoneyFormatter.round(discount.discountedPrice + practiceTotal + ingredientTotal)) ?: BigDecimal.ZERO
    // The undiscounted price uses the same extras. In the example above it is 25.00, which is
    // shown struck through next to 21.00.
    val originalUnitPrice = (CoreMoneyFormatter.round(discount.originalPrice + practiceTotal + ingredientTotal)) ?: unitPrice
    // A practice is treated as required only when the product both has practices and marks them
    // required.
    val practiceSatisfied = OrderProductPracticeSelectionPolicy.isRequiredSelectionSatisfied(
        requiredPractice = product.hasPractice && product.requiredPractice,
        practices = state.practices,
        selectedPracticeIds = selectedPracticeIds.value,
    )
    // Confirm is blocked while loading, while any error is set, while a required practice is
    // unmet, or while a variant list exists but no variant is chosen. Products without variants
    // skip that last check.
    val canConfirm = !state.loading && state.errorMessage == null && state.errorMessageResId == null &&
        practiceSatisfied && (state.specifications.isEmpty() || selectedSpec != null)
    // groupBy keeps categories in the order they first appear, and each group becomes one list
    // item below.
    val practiceGroups = state.practices.groupBy { it.categoryId }.values.toList()
    // For each option, unlimited stock is passed on as -1, and the stock is combined with what the
    // edited line already holds. The map is keyed by option id.
    val ingredientCurrentCounts = state.ingredients.associate { option ->
        option.id to OrderDialogInventoryPolicy.availableIncludingEditing(
            option.inventoryCount.takeUnless { option.isUnlimitedInventory } ?: BigDecimal.ONE.negate(),
            BigDecimal.valueOf((editingIngredientCounts[option.id] ?: 0).toLong())
        )
    }
    // Both builders return content lambdas that the LazyColumn calls with an index. They receive
    // the same state holders, so their changes drive this dialog's totals.
    val practiceContent = PracticeGroupItem(practiceGroups, selectedPracticeIds, product, state)
    // The same availability map is passed for both the displayed and the selection counts.
    val ingredientContent = OrderProductOptionIngredientItem(
        items = state.ingredients,
        ingredientCurrentAvailableCounts = ingredientCurrentCounts,
        product = product,
        ingredientSelectionAvailableCounts = ingredientCurrentCounts,
        editingIngredientCounts = editingIngredientCounts,
        ingredientCountsState = ingredientCounts,
        ingredientInventoryMessageState = ingredientInventoryMessage,
        context = context,
    )

    // The platform default width is turned off so the fixed 900-unit width below takes effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .width(900.sdp())
                .heightIn(max = 960.sdp()),
            shape = RoundedCornerShape(16.sdp()),
            color = Color.White,
        ) {
            Column(modifier = Modifier.padding(32.sdp())) {
                Text(text = product.name, color = Color(0xFF19191C), fontSize = 28.ssp(), fontWeight = FontWeight.Medium)
                // weight with fill set to false lets the list shrink to its content but never push
                // the price and button row out of the capped height.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .padding(vertical = 16.sdp()),
                    verticalArrangement = Arrangement.spacedBy(20.sdp()),
                ) {
                    // The variant section is added only for products that have variants.
                    if (state.specifications.isNotEmpty()) {
                        item(key = "order_option_specifications") {
                            OptionSection(title = stringResource(R.string.pos_order_specification_label)) {
                                // A chip is disabled only when its stock is exactly zero. Tapping
                                // it changes the selected id, which recomputes every price on the
                                // next recomposition.
                                state.specifications.forEach { spec ->
                                    OptionChip(
                                        name = spec.name,
                                        priceText = spec.priceText,
                                        selected = spec.id == selectedSpecId.value,
                                        enabled = spec.inventoryCount.signum() != 0,
                                        priceColor = Color(0xFFAAAAAA),
                                        onClick = { selectedSpecId.value = spec.id },
                                    )
                                }
                            }
                        }
                    }
                    // Each item is keyed by the category id of its group's first practice.
                    items(
                        count = practiceGroups.size,
                        key = { index -> "order_option_practice_${practiceGroups[index].firstOrNull()?.categoryId}" },
                    ) { index -> practiceContent(this, index) }
                    // The add-on heading appears only when there are add-ons.
                    if (state.ingredients.isNotEmpty()) {
                        item(key = "order_option_ingredient_title") {
                            Text(
                                text = stringResource(R.string.pos_order_add_on_label),
                                color = Color(0xFF666666),
                                fontSize = 16.ssp(),
                            )
                        }
                    }
                    // Keying by option id keeps each row's state attached to the same add-on when
                    // the list changes.
                    items(
                        count = state.ingredients.size,
                        key = { index -> "order_option_ingredient_${state.ingredients[index].id}" },
                    ) { index -> ingredientContent(this, index) }
                    // The state's own error comes before the stock notice.
                    val message = state.errorMessage
                        ?: state.errorMessageResId?.let { context.getString(it) }
                        ?: ingredientInventoryMessage.value
                    // Only one message is shown at a time, so the stock notice is hidden while the
                    // state carries an error.
                    if (message != null) {
                        item(key = "order_option_message") {
                            Text(text = message, color = Color(0xFFD43D2C), fontSize = 16.ssp())
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                ) {
                    // This is the live unit price for one piece, not the line total.
                    Text(text = formatCurrency(unitPrice), color = Color(0xFFFF5C00), fontSize = 28.ssp())
                    // The struck-through original price appears only when the discount actually
                    // lowered it.
                    if (originalUnitPrice > unitPrice) {
                        Text(
                            text = formatCurrency(originalUnitPrice),
                            color = Color(0xFF9CA3AF),
                            fontSize = 18.ssp(),
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                    // An empty weighted box pushes the two buttons to the right edge.
                    Box(modifier = Modifier.weight(1f))
                    // Cancel only dismisses the dialog and never builds a line.
                    OptionDialogButton(text = stringResource(CoreR.string.core_common_cancel), primary = false, enabled = true, onClick = onDismiss)
                    // Confirm is drawn grey and ignores taps until canConfirm is true.
                    OptionDialogButton(
                        text = stringResource(CoreR.string.core_common_confirm),
                        primary = true,
                        enabled = canConfirm,
                        onClick = {
                            if (canConfirm) {
                                // The line is built from the values of this composition, so it
                                // matches the price shown.
                                onConfirm(
                                    buildConfiguredSelectedItem(
                                        product = product,
                                        editingItem = editingItem,
                                        selectedSpec = selectedSpec,
                                        selectedPractices = selectedPractices,
                                        selectedIngredients = selectedIngredients,
                                        baseUnitPrice = basePrice,
                                        unitPrice = unitPrice,
                                        originalUnitPrice = originalUnitPrice,
                                        discountStatus = discount.isDiscounted,
                                        discountRate = discount.discountRate,
                                        practiceAmount = practiceTotal,
                                        ingredientAmount = ingredientTotal,
                                    )
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * The title sits above a wrapping row, so any number of chips flows onto new lines.
 */
@Composable
private fun OptionSection(title: String, content: @Composable () -> Unit) {
    // Title and chips are spaced with the same gap the chips use among themselves.
    Column(verticalArrangement = Arrangement.spacedBy(14.sdp())) {
        Text(text = title, color = Color(0xFF666666), fontSize = 16.ssp())
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.sdp()),
            verticalArrangement = Arrangement.spacedBy(14.sdp()),
        ) { content() }
    }
}

/**
 * A pill-shaped button whose fill depends on both the enabled flag and whether it is the primary
 * button.
 */
@Composable
private fun OptionDialogButton(text: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(64.sdp())
            .width(180.sdp())
            .background(
                when {
                    // The disabled grey takes precedence over primary orange. The text stays white
                    // on a disabled primary button.
                    !enabled -> Color(0xFFE4E4E4)
                    primary -> Color(0xFFFF5C00)
                    else -> Color.White
                },
                RoundedCornerShape(32.sdp())
            )
            .border(1.sdp(), if (primary) Color.Transparent else Color(0xFFCECECE), RoundedCornerShape(32.sdp()))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The primary button uses white text and the secondary dark text, regardless of the
        // enabled flag.
        Text(text = text, color = if (primary) Color.White else Color(0xFF19191C), fontSize = 22.ssp())
    }
}

/**
 * The configured line for the chosen options. An edited line keeps its line id and count; a new
 * line gets a fresh id and count one. The configuration key lets equal choices merge into one line.
 */
private fun buildConfiguredSelectedItem(
    product: StartOrderProductUiState,
    editingItem: StartOrderSelectedItemUiState?,
    selectedSpec: StartOrderSpecificationOptionUiState?,
    selectedPractices: List<StartOrderPracticeOptionUiState>,
    selectedIngredients: List<Pair<StartOrderIngredientOptionUiState, Int>>,
    baseUnitPrice: BigDecimal,
    unitPrice: BigDecimal,
    originalUnitPrice: BigDecimal,
    discountStatus: Boolean,
    discountRate: Int?,
    practiceAmount: BigDecimal,
    ingredientAmount: BigDecimal,
): StartOrderSelectedItemUiState {
    // An edited line keeps its count. A new line starts at the product's minimum count, raised to
    // 1 when that minimum is zero or less, so a minimum of 3 starts at 3.
    val count = editingItem?.count ?: product.minCount.coerceAtLeast(1)
    // The count is used for both totals and, for non-weighed products, the quantity. For example,
    // a unit price of 21.00 times 2 gives a total of 42.00.
    val countValue = BigDecimal.valueOf(count.toLong())
    // Names are joined with "、", and an empty selection becomes null rather than a blank string.
    val practiceText = selectedPractices.joinToString("、") { it.name }.takeIf { it.isNotBlank() }
    // Counts above one are appended directly after the name, so "Cheese" with 2 becomes
    // "Cheesex2".
    val ingredientText = selectedIngredients
        .joinToString("、") { (option, optionCount) -> if (optionCount <= 1) option.name else "${option.name}x$optionCount" }
        .takeIf { it.isNotBlank() }
    // An edited line keeps its line id, and a new one takes System.nanoTime(). Practice ids and
    // ingredient pairs in the key are sorted, so the order of tapping does not change it. Zero
    // practice or add-on amounts become null. The original total is set only when discounted.
    // Weighed dishes keep the edited quantity and get null for a new line. The inventory limit is
    // the variant's stock, or the product's available count when no variant is chosen.
    return StartOrderSelectedItemUiState(
        lineId = editingItem?.lineId ?: System.nanoTime(),
        configurationKey = StartOrderConfigurationKey(
            productId = product.id,
            specificationId = selectedSpec?.id,
            practiceIds = selectedPractices.map { it.id }.sorted(),
            ingredientCounts = selectedIngredients.map { (option, optionCount) -> option.id to optionCount }.sortedBy { it.first },
        ),
        orderItemId = editingItem?.orderItemId,
        orderPackageItemId = editingItem?.orderPackageItemId,
        productId = product.id,
        name = product.name,
        specText = selectedSpec?.name,
        practiceText = practiceText,
        ingredientText = ingredientText,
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
            }
        ),
        ingredientItemsJson = OrderItemOptionSnapshotJsonCodec.encodeIngredientItems(
            selectedIngredients.map { (option, optionCount) ->
                OrderIngredientItemSnapshot(
                    ingredientId = option.relationId,
                    id = option.id,
                    maxCount = option.configuredMaxCount,
                    ingredientName = option.name,
                    price = option.price,
                    useCount = optionCount,
                    image = option.image,
                )
            }
        ),
        remarkText = editingItem?.remarkText,
        packageChildren = product.packageChildren,
        count = count,
        totalPriceText = formatCurrency(unitPrice.multiply(countValue)),
        originalTotalPriceText = originalUnitPrice.takeIf { it > unitPrice }?.multiply(countValue)?.let { formatCurrency(it) },
        specId = selectedSpec?.id,
        unitPrice = unitPrice,
        baseUnitPrice = baseUnitPrice,
        originalUnitPrice = originalUnitPrice,
        discountStatus = discountStatus,
        discountRate = discountRate,
        categoryId = product.categoryId,
        code = product.code,
        unitId = product.unitId,
        stallId = product.stallId,
        practiceAmount = practiceAmount.takeIf { it > BigDecimal.ZERO },
        ingredientAmount = ingredientAmount.takeIf { it > BigDecimal.ZERO },
        weightDishes = product.weightDishes,
        quantity = if (product.weightDishes) editingItem?.quantity else countValue,
        selectionInventoryLimit = selectedSpec?.inventoryCount ?: product.availableCount,
        unitName = product.unitText,
    )
}
