/*
 * Builds the lazy-list items of the product option dialog (an optional tab row, specification
 * chips, practice groups, ingredient steppers and a trailing error line), checks the current
 * choices into an option request, and hands a configured cart line to an add callback.
 * addOptionSections keeps no state of its own: selections arrive as parameters, and chip and
 * stepper changes leave through onSelectSpecification, onTogglePractice and
 * onIngredientCountChange, so the caller must hold the selections and recompose with new values.
 * buildProductOptionRequest reads that same selection state and gives null until its rules are
 * met. addConfiguredItem then turns the chosen options and amounts into a cart item for onAdd.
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
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientGroupUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeGroupUiState

/*
 * Another version of the option dialog's list sections, request and add-to-cart steps, written
 * against an option model (tabs keyed by category, option requests and choices) that this module
 * does not have. The dialog itself builds its sections in SelfProductOptionDialogContent and its
 * cart line in buildConfiguredCartItem (SelfProductOptionDialog.kt). Kept here out of the build.
 */

private fun LazyListScope.addOptionSections(
    tabs: List<SelfOptionTab>,
    showSpecifications: Boolean,
    showPractice: Boolean,
    practiceGroups: List<List<SelfProductPracticeOptionUiState>>,
    showIngredients: Boolean,
    ingredientGroups: List<List<SelfProductIngredientOptionUiState>>,
    uiState: SelfProductOptionDialogUiState,
    errorMessage: String?,
    tabItemIndexes: Map<String, Int>,
    selectedSpecification: SelfProductSpecificationOptionUiState?,
    selectedPractices: List<SelfProductPracticeOptionUiState>,
    selectedIngredientCounts: Map<Long, Int>,
    selectedIngredientTotal: Int,
    product: SelfOrderProductUiState,
    onSelectSpecification: (SelfProductSpecificationOptionUiState) -> Unit,
    onTogglePractice: (SelfProductPracticeOptionUiState, Boolean) -> Unit,
    onIngredientCountChange: (Long, Int) -> Unit,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    selectedTabCategoryKey: String?
) {
    // The tab row is only added when there are tabs, so an empty tab list leaves no empty header
    // item.
    if (tabs.isNotEmpty()) {
        // The row gets the same listState and coroutineScope that drive this list, together with
        // tabItemIndexes and selectedTabCategoryKey. Every item key in this list must be unique,
        // because a lazy list rejects duplicate keys, so the fixed strings used here must not
        // collide with the generated group keys below.
        item(
            key = "self_product_option_tabs",
            contentType = "self_product_option_tabs",
        ) {
            OptionCategoryTabs(
                tabs = tabs,
                tabItemIndexes = tabItemIndexes,
                selectedTabCategoryKey = selectedTabCategoryKey,
                listState = listState,
                coroutineScope = coroutineScope
            )
        }
    }
    // The specification block is one list item. All of its chips sit in a single FlowRow, which
    // wraps them onto new lines with 9 sdp of spacing in both directions.
    if (showSpecifications) {
        item(
            key = "self_product_specifications",
            contentType = "self_product_specifications",
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(11))) {
                SelfProductOptionSectionTitle(
                    title = stringResource(R.string.core_common_variant)
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(sdp(9)),
                    verticalArrangement = Arrangement.spacedBy(sdp(9))
                ) {
                    // A chip is selected when its specificationId matches the selected
                    // specification's, and a sold-out chip is disabled. The brush is keyed by
                    // product.categoryId, or by productId when categoryId is empty, so every chip
                    // of one product shares one selection brush.
                    uiState.specifications.forEach { specification ->
                        OptionChip(
                            text = specification.shownName,
                            selected = specification.specificationId == selectedSpecification?.specificationId,
                            enabled = !specification.soldOut,
                            soldOut = specification.soldOut,
                            selectionBrush = selfProductCategorySelectionBrush(
                                product.categoryId.ifEmpty { product.productId }
                            ),
                            onClick = { onSelectSpecification(specification) }
                        )
                    }
                }
            }
        }
    }
    // Practices are added as a title item followed by one item per group, so each group scrolls
    // and recomposes as its own list item. The title's content type, self_product_section_title,
    // is shared with the extras title.
    if (showPractice) {
        item(
            key = "self_product_practice_title",
            contentType = "self_product_section_title",
        ) {
            SelfProductOptionSectionTitle(
                title = stringResource(
                    if (product.requiredPractice) {
                        // The title text changes only when the product requires a practice. It
                        // does not depend on what is selected.
                        R.string.core_common_preparation_required
                    } else {
                        R.string.core_common_preparation
                    }
                )
            )
        }
        // Each group's key comes from its first option's categoryId, so every group needs a
        // distinct first categoryId. An empty group yields the key self_practice_null, and it
        // counts as not single because maxSelectCount is read from a null first item.
        itemsIndexed(
            items = practiceGroups,
            key = { _, group -> "self_practice_${group.firstOrNull()?.categoryId}" },
            contentType = { _, _ -> "self_practice_option_block" },
        ) { _, group ->
            val single = group.firstOrNull()?.maxSelectCount == 1
            // A single-choice group, whose first option has maxSelectCount 1, gets no extra space
            // under its caption, while other groups get 2 sdp. The caption is built from the whole
            // practice list in uiState, not only from this group.
            Column(verticalArrangement = Arrangement.spacedBy(sdp(5))) {
                SelfProductOptionGroupCaption(
                    text = selfPracticeOptionGroupCaption(
                        group = group,
                        allGroups = uiState.practices,
                        required = product.requiredPractice
                    ),
                    color = Color(0xFF999999),
                    extraBottomSpacing = if (single) sdp(0) else sdp(2)
                )
                OptionFlow {
                    group.forEach { practice ->
                        val selected = selectedPractices.any { it.practiceId == practice.practiceId }
                        // A practice counts as selected when any entry in selectedPractices has
                        // the same practiceId. The toggle sends the inverse of that: tapping a
                        // selected chip calls onTogglePractice(practice, false), and tapping an
                        // unselected one sends true.
                        OptionChip(
                            text = practice.name,
                            selected = selected,
                            enabled = !practice.soldOut,
                            soldOut = practice.soldOut,
                            selectionBrush = selfProductCategorySelectionBrush(
                                product.categoryId.ifEmpty { product.productId }
                            ),
                            onClick = { onTogglePractice(practice, !selected) }
                        )
                    }
                }
            }
        }
    }
    if (showIngredients) {
        item(
            key = "self_product_ingredient_title",
            contentType = "self_product_section_title",
        ) {
            // The hint shows the sum of selectedIngredientCounts, while the steppers below compare
            // against selectedIngredientTotal. The caller must keep the two equal, or the hint and
            // the limit will disagree.
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6))) {
                SelfProductOptionSectionTitle(
                    title = stringResource(R.string.core_common_extras)
                )
                // The max/selected hint is only shown when the product limits its extras.
                product.ingredientMaxCount
                    ?.takeIf { product.ingredientLimit }
                    ?.let { max ->
                        Text(
                            text = stringResource(
                                R.string.core_common_max_selected_format,
                                max,
                                selectedIngredientCounts.values.sum()
                            ),
                            color = Color(0xFF9C7D68),
                            fontSize = sspAtLeast(8, 10f)
                        )
                    }
            }
        }
        // Ingredient groups are keyed by the first option's categoryId, in the same way as
        // practice groups, so the same uniqueness rule applies. Captions here are always built
        // with required = false.
        itemsIndexed(
            items = ingredientGroups,
            key = { _, group -> "self_ingredient_group_${group.firstOrNull()?.categoryId}" },
            contentType = { _, _ -> "self_ingredient_group" },
        ) { _, group ->
            Column(verticalArrangement = Arrangement.spacedBy(sdp(7))) {
                SelfProductOptionGroupCaption(
                    text = selfIngredientOptionGroupCaption(
                        group = group,
                        allGroups = uiState.ingredients,
                        required = false
                    ),
                    color = Color(0xFF999999)
                )
                OptionFlow {
                    group.forEach { ingredient ->
                        val count = selectedIngredientCounts[ingredient.ingredientId]
                            ?: if (ingredient.selected) 1 else 0
                        // An ingredient missing from selectedIngredientCounts shows 1 if it is
                        // preselected and 0 otherwise. The step is minSelectCount, but never below
                        // 1. limitReached blocks only unselected ingredients: with a limit of 3
                        // and a total of 3, an ingredient at count 0 gets true and one at count 1
                        // gets false. Without a limit the bound is Int.MAX_VALUE, which is never
                        // reached.
                        ProductIngredientStepperCell(
                            title = ingredient.shownName,
                            unitPriceCents = ingredient.price,
                            quantity = count,
                            step = ingredient.minSelectCount.coerceAtLeast(1),
                            soldOut = ingredient.soldOut,
                            limitReached = selectedIngredientTotal >= (product.ingredientMaxCount?.takeIf { product.ingredientLimit } ?: Int.MAX_VALUE) && count == 0,
                            maxQty = ingredient.maxSelectCount,
                            onQuantityChange = { newQty ->
                                onIngredientCountChange(ingredient.ingredientId, newQty)
                            }
                        )
                    }
                }
            }
        }
    }
    // The state's own error takes precedence over the locally supplied message.
    (uiState.errorMessage ?: errorMessage)?.let { message ->
        item(
            key = "self_product_option_error",
            contentType = "self_product_option_error",
        ) {
            // The error is added as the last item, under a fixed key, so it follows every section
            // shown above it.
            Text(
                text = message,
                color = Color(0xFFD43D2C),
                fontSize = ssp(14)
            )
        }
    }
}

private fun buildProductOptionRequest(
    uiState: SelfProductOptionDialogUiState,
    product: SelfOrderProductUiState?,
    selectedSpecification: SelfProductSpecificationOptionUiState?,
    selectedIngredients: Map<Long, Int>,
    selectedPractices: List<SelfProductPracticeOptionUiState>,
): SelfProductOptionRequest? {
    // Returning null means the current choices cannot be submitted yet. It is null while loading,
    // while the state holds an error, when there is no product, or when any rule below is unmet.
    if (uiState.isLoading || uiState.errorMessage != null || product == null) return null
    // The required-extras check uses the summed quantities, not the number of distinct extras.
    // With requiredIngredientCount 2, the counts {5: 1} return null and {5: 2} pass.
    if (selectedIngredients.values.sum() < product.requiredIngredientCount) return null
    // Any single selected practice meets the requirement. The number of practices is not checked
    // against a group's maxSelectCount here.
    if (product.requiredPractice && selectedPractices.isEmpty()) return null
    // A specification is only demanded when the product offers some. Otherwise the request carries
    // a null specification.
    if (uiState.specifications.isNotEmpty() && selectedSpecification == null) return null
    // Ingredient requests are resolved against every group's items flattened into one list, so a
    // count can match an option from any group. Each practice becomes a choice carrying its id and
    // price.
    return SelfProductOptionRequest(
        specification = selectedSpecification,
        ingredients = selectedIngredientRequests(
            allOptions = uiState.ingredients.flatMap { group -> group.items },
            counts = selectedIngredients
        ),
        practices = selectedPractices.map { practice ->
            SelfProductOptionChoice(
                optionId = practice.practiceId,
                price = practice.price
            )
        }
    )
}

/**
 * Parameter names change at the call: attrBeans become selectedPractices, customBeans become
 * selectedIngredients and attrAmount becomes practiceAmount. The cart line's quantity comes from
 * the MutableIntState rather than a plain Int.
 */
private fun addConfiguredItem(
    onAdd: (SelfOrderCartItemUiState) -> Unit,
    product: SelfOrderProductUiState,
    specification: SelfProductSpecificationOptionUiState?,
    attrBeans: List<SelfProductAttrOptionUiState>,
    customBeans: List<SelfProductCustomOptionUiState>,
    totalAmount: BigDecimal,
    attrAmount: BigDecimal,
    recommendedAmount: BigDecimal,
    customAmount: BigDecimal,
    unitDiscountAmount: BigDecimal,
    productRemark: String,
    quantity: MutableIntState,
) {
    // The quantity is read when this runs, so the cart item gets the count shown at that moment.
    // The amounts are passed on unchanged.
    onAdd(
        buildConfiguredCartItem(
            product = product,
            quantity = quantity.intValue,
            selectedSpec = specification,
            selectedPractices = attrBeans,
            selectedIngredients = customBeans,
            totalAmount = totalAmount,
            practiceAmount = attrAmount,
            recommendedAmount = recommendedAmount,
            customAmount = customAmount,
            unitDiscountAmount = unitDiscountAmount,
            productRemark = productRemark,
        )
    )
}
