/*
 * Compose parts of an order-editing screen: a product picker, the cart line list with controls for
 * the selected line, the cart dialogs and the panel frame. They share one OrderCartState. The
 * picker reads per-product counts from it, and a product tap writes productOptionState or
 * weightEditingItem or adds the product directly. OrderCartDialogs observes those two states,
 * shows a dialog for each one that is non-null, and clears it on dismiss. The cart list toggles
 * selectedLineId and draws the edit controls for the selected line, so OrderCartDialogs must be in
 * the composition for the option and weight edits started here to appear.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategorySelectionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.dialog.DishRemarkDialog
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplaySettingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Product side of the ordering pages: the category bar over the product grid, with the display
 * settings dialog. A product tap goes to [onOrderProductClick] of the cart.
 */
@Composable
internal fun OrderProductSelectionPanel(
    pageState: StartOrderPageUiState,
    cart: OrderCartState,
    displayPreference: MutableState<ProductListDisplayPreference>,
    rows: Int,
    enabled: Boolean,
    onFirstRowReady: () -> Unit,
    onProductClick: (StartOrderProductUiState) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition so that the non-composable confirm callback below can use it to save
    // the preference.
    val context = LocalContext.current
    // 0 selects the first primary category; a secondary id left from another primary is ignored.
    var selectedPrimaryCategoryId by remember(pageState.categories) {
        mutableLongStateOf(pageState.defaultCategorySelection.selectedPrimaryCategoryId)
    }
    var selectedSecondaryCategoryId by remember(pageState.categories) {
        mutableStateOf(pageState.defaultCategorySelection.selectedSecondaryCategoryId)
    }
    // Recomputed only when the categories or either raw id change, and resolve turns the raw ids
    // into the effective category that drives the product filter.
    val selection = remember(pageState.categories, selectedPrimaryCategoryId, selectedSecondaryCategoryId) {
        StartOrderCategorySelectionUiState.resolve(
            categories = pageState.categories,
            selectedPrimaryCategoryId = selectedPrimaryCategoryId,
            selectedSecondaryCategoryId = selectedSecondaryCategoryId,
        )
    }
    // An empty keyword means this panel does no text search, so products are filtered by category
    // only.
    val products = rememberStartOrderFilteredProducts(
        productIndex = pageState.productIndex,
        categoryId = selection.effectiveCategoryId,
        normalizedKeyword = "",
    )
    var showDisplaySetting by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxHeight()) {
        // Picking a primary category clears the secondary, so the new primary starts with no
        // secondary chosen.
        StartOrderCategoryBar(
            selectionUiState = selection,
            onPrimaryCategoryClick = { category ->
                selectedPrimaryCategoryId = category.id
                selectedSecondaryCategoryId = null
            },
            onSecondaryCategoryClick = { category ->
                selectedSecondaryCategoryId = category.id
            },
            onDisplaySettingClick = { showDisplaySetting = true },
        )
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Tiles show the cart count of each product through countOf, and a null
            // selectedProductId leaves no tile highlighted.
            StartOrderProductGrid(
                products = products,
                displayPreference = displayPreference.value,
                rows = rows,
                isEnabled = enabled,
                onInitialViewportReady = onFirstRowReady,
                getCount = { productId -> cart.countOf(productId) },
                selectedProductId = null,
                onProductClick = onProductClick,
            )
        }
    }
    // Confirming writes the shared MutableState, so the grid and the caller see the new
    // preference, then saves it before closing the dialog.
    if (showDisplaySetting) {
        ProductListDisplaySettingDialog(
            initialPreference = displayPreference.value,
            onDismiss = { showDisplaySetting = false },
            onConfirm = { preference ->
                displayPreference.value = preference
                saveProductListDisplayPreference(context, preference)
                showDisplaySetting = false
            },
        )
    }
}

/**
 * A product tap: products with options open the option dialog, weighed products the weight
 * dialog, and plain products add one step to the cart.
 */
internal fun OrderCartState.onOrderProductClick(
    product: StartOrderProductUiState,
    context: android.content.Context,
    scope: CoroutineScope,
    repository: OrderProductOptionRepository,
) {
    // The sold-out check comes first: a sold-out product only shows its inventory message, even if
    // it has options or is weighed.
    if (product.isSoldOut) {
        com.hjq.toast.Toaster.show(product.inventoryLimitMessage(context))
        return
    }
    when {
        // Branch order matters: a product that needs options and is also weighed opens the option
        // dialog, not the weight dialog.
        product.requiresOptionDialog -> {
            // The dialog state is set at once with loading = true, so the dialog can show while
            // the coroutine fills productOptionState.
            productOptionState.value = StartOrderProductOptionDialogUiState(product = product, loading = true)
            scope.launch { reloadProductOptionDialogState(product, repository, productOptionState) }
        }
        // A non-null weightEditingItem makes OrderCartDialogs show the weight dialog for a new
        // line of this product.
        product.weightDishes -> weightEditingItem.value = product.toNewWeightSelectedItem()
        else -> increasePlainProduct(product, context)
    }
}

/**
 * The cart list of new lines. The selected line gets its controls below the list: the count
 * stepper (or weight edit), option edit, dish remark and remove.
 */
@Composable
internal fun ColumnScope.OrderCartLineList(
    pageState: StartOrderPageUiState,
    cart: OrderCartState,
    items: List<StartOrderSelectedItemUiState>,
    enabled: Boolean,
    scope: CoroutineScope,
    repository: OrderProductOptionRepository,
    addDishStyle: Boolean,
    listModifier: Modifier = Modifier.fillMaxWidth().weight(1f),
) {
    val context = LocalContext.current
    // Read here so that the list and the control row recompose when the selection changes.
    val selectedLineId = cart.selectedLineId.value
    val onItemClick: (StartOrderSelectedItemUiState) -> Unit = { item ->
        cart.selectedLineId.value = cart.selectedLineId.value.toggleSelection(item.lineId)
    }
    LazyColumn(modifier = listModifier) {
        // Both renderers key rows by lineId, so rows keep their state when lines move. The content
        // type is 1 for weighed lines and 0 for others, so only rows of the same kind are reused.
        if (addDishStyle) {
            val content = AddDishSelectedItemContent(items, selectedLineId, enabled, onItemClick)
            items(
                count = items.size,
                key = AddDishSelectedItemKey({ it.lineId }, items),
                contentType = AddDishSelectedItemContentType({ if (it.weightDishes) 1 else 0 }, items),
            ) { index -> content(this, index) }
        } else {
            val content = StartOrderSelectedItemContent(items, selectedLineId, onItemClick)
            items(
                count = items.size,
                key = StartOrderSelectedItemKey({ it.lineId }, items),
                contentType = StartOrderSelectedItemContentType({ if (it.weightDishes) 1 else 0 }, items),
            ) { index -> content(this, index) }
        }
    }
    // With no selection, or a selected id no longer in items, nothing more is drawn: no control
    // row and no remark dialog.
    val selectedItem = items.firstOrNull { it.lineId == selectedLineId } ?: return
    // The product can be null when the index lacks this id. Then the plain stepper actions do
    // nothing and the option edit chip is hidden.
    val product = pageState.productIndex.productById[selectedItem.productId]
    // Configured lines are changed by line through the configured-line calls, and plain lines are
    // changed by product.
    val configured = cart.isConfiguredLine(selectedItem.lineId)
    // Keyed on lineId, so an open remark dialog is dropped when the selection moves to another
    // line.
    var showRemarkDialog by remember(selectedItem.lineId) { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp, vertical = 8.sdp),
        horizontalArrangement = Arrangement.spacedBy(12.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighed lines get an edit chip instead of a count stepper, and it opens the weight
        // dialog on this line.
        if (selectedItem.weightDishes) {
            OrderCartActionChip(text = stringResource(CoreR.string.core_common_edit), enabled = enabled) {
                cart.weightEditingItem.value = selectedItem
            }
        } else {
            StartOrderCountBox(
                count = selectedItem.count,
                isEnabled = enabled,
                onIncrease = {
                    if (configured) {
                        cart.increaseConfiguredLine(selectedItem, product, context)
                    } else if (product != null) {
                        cart.increasePlainProduct(product, context)
                    }
                },
                onDecrease = {
                    if (configured) {
                        cart.decreaseConfiguredLine(selectedItem, product)
                    } else if (product != null) {
                        cart.decreasePlainProduct(product)
                    }
                },
            )
        }
        // The option edit opens the dialog in its loading state with editingItem set, so
        // confirming it applies to this line rather than adding a new one.
        if (configured && product != null && product.requiresOptionDialog) {
            OrderCartActionChip(text = stringResource(CoreR.string.core_common_edit), enabled = enabled) {
                cart.productOptionState.value = StartOrderProductOptionDialogUiState(
                    product = product,
                    editingItem = selectedItem,
                    loading = true,
                )
                scope.launch {
                    loadProductOptionDialogState(product, selectedItem, repository, cart.productOptionState)
                }
            }
        }
        OrderCartActionChip(text = stringResource(R.string.pos_dish_remark), enabled = enabled) {
            showRemarkDialog = true
        }
        OrderCartActionChip(text = stringResource(CoreR.string.core_base_delete), enabled = enabled) {
            // A configured line is removed by its lineId, and a plain line is removed through its
            // productId.
            if (configured) cart.removeConfiguredLine(selectedItem.lineId) else cart.removePlainProduct(selectedItem.productId)
        }
    }
    // The dialog starts from the line's current remark, or an empty one when the line has none.
    if (showRemarkDialog) {
        DishRemarkDialog(
            currentRemark = selectedItem.remarkText.orEmpty(),
            onDismiss = { showRemarkDialog = false },
            onConfirm = { remark ->
                cart.updateRemark(selectedItem, remark)
                showRemarkDialog = false
            },
        )
    }
}

/** The option and weight dialogs of the cart. */
@Composable
internal fun OrderCartDialogs(cart: OrderCartState) {
    // Each dialog is shown while its state is non-null, and dismissing sets it back to null. Both
    // dialogs can be open at once if both states are set.
    cart.productOptionState.value?.let { state ->
        OrderProductOptionDialog(
            state = state,
            onDismiss = { cart.productOptionState.value = null },
            onConfirm = { item -> cart.confirmOption(item) },
        )
    }
    // The weight dialog works on a copy of the item and hands the edited item to confirmWeight.
    cart.weightEditingItem.value?.let { item ->
        StartOrderWeightInputDialog(
            item = item,
            onDismiss = { cart.weightEditingItem.value = null },
            onConfirm = { updated -> cart.confirmWeight(updated) },
        )
    }
}

/** White rounded frame of the left (cart) panel. */
@Composable
internal fun OrderEditingPanelFrame(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The frame fills the full height of the given modifier, and its Column fills the surface so
    // that ColumnScope content can use weights.
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(16.sdp),
        color = Color.White,
        shadowElevation = 2.sdp,
    ) {
        Column(modifier = Modifier.fillMaxSize(), content = content)
    }
}

/**
 * A bordered action chip for the cart. When it is disabled, its border and text turn lighter grey
 * and clickable is turned off, so onClick is never called.
 */
@Composable
internal fun OrderCartActionChip(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.sdp)
    Box(
        modifier = Modifier
            .border(1.sdp, if (enabled) Color(0xFFCECECE) else Color(0xFFE4E4E4), shape)
            .background(Color.White, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.sdp, vertical = 10.sdp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) Color(0xFF19191C) else Color(0xFFA5A5A5),
            fontSize = 20.ssp,
        )
    }
}
