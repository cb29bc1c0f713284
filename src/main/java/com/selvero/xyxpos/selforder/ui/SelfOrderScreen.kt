/*
 * Lays out the self-order screen from one SelfOrderScreenUiState and sends every user action out
 * through callbacks. A header sits on top, a row holding the category rail, optional subcategory
 * bar and product grid fills the middle, and the cart bar sits at the bottom. The cart sheet,
 * flight overlay and creating dialog are stacked above that column inside one Box. The only local
 * state is whether the sheet is open and the root's window position. One SelfCartFlightState is
 * shared: the cart bar writes its icon position into it, the grid receives it, and the overlay
 * draws from it.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderScreenUiState

/**
 * Every input except the open-sheet flag comes from uiState. The remembered default for
 * flightState keeps one instance across recompositions; a caller can pass its own to observe or
 * share the same flight state.
 */
@Composable
internal fun SelfOrderScreen(
    uiState: SelfOrderScreenUiState,
    onBackClick: () -> Unit,
    onCategoryClick: (Long) -> Unit,
    onSecondaryCategoryClick: (Long) -> Unit,
    onAddProduct: (SelfOrderProductUiState) -> Unit,
    onRemoveProduct: (SelfOrderProductUiState) -> Unit,
    onIncrementCartItem: (SelfOrderCartItemUiState) -> Unit,
    onDecrementCartItem: (SelfOrderCartItemUiState) -> Unit,
    onToggleCartItemSelected: (String, Boolean) -> Unit,
    onToggleAllCartItemsSelected: (Boolean) -> Unit,
    onDeleteSelectedCartItems: () -> Unit,
    onMemberClick: () -> Unit,
    onSubmitClick: () -> Unit,
    onHeaderClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    flightState: SelfCartFlightState = remember { SelfCartFlightState() },
) {
    // Window position of the screen root, used as the origin for the cart flight animation.
    var anchorInRoot by remember { mutableStateOf(Offset.Zero) }
    // Saveable, so an open sheet stays open across configuration changes; it starts closed.
    var cartExpanded by rememberSaveable { mutableStateOf(false) }

    // Back is intercepted only while the sheet is open, so a back press closes the sheet first;
    // with the sheet closed it passes on to other handlers.
    BackHandler(enabled = cartExpanded) {
        cartExpanded = false
    }

    // The effect's key is the empty flag rather than the list, so quantity changes do not rerun
    // it. Resetting the flag once the cart empties means the next added product does not make the
    // sheet reappear by itself.
    CoreLaunchedEffect(uiState.cartItems.isEmpty()) {
        if (uiState.cartItems.isEmpty()) {
            cartExpanded = false
        }
    }

    // Only opens the sheet when the flag turns true; when it turns false the sheet is left as it
    // is.
    CoreLaunchedEffect(uiState.hasInsufficientStock) {
        if (uiState.hasInsufficientStock) {
            cartExpanded = true
        }
    }

    // Children draw in declaration order: main column, then sheet, then flight overlay, then
    // dialog on top. Each layout pass refreshes anchorInRoot.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { anchorInRoot = it.positionInWindow() }
            .background(Color(0xFFFFF7EC)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SelfOrderHeader(
                shopName = uiState.shopName,
                shopLogoUrl = uiState.shopLogoUrl,
                memberState = uiState.member,
                onMemberClick = onMemberClick,
                onToolsClick = onHeaderClick,
            )
            // Weighted so the header and cart bar keep their own heights and the menu area takes
            // whatever height is left.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SelfOrderPrimaryCategoryBar(
                    categories = uiState.categories,
                    onCategoryClick = onCategoryClick,
                    modifier = Modifier
                        .width(75.sdp())
                        .fillMaxHeight(),
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With no secondary categories the bar is left out entirely and the grid
                    // starts at the top of the column.
                    if (uiState.secondaryCategories.isNotEmpty()) {
                        SelfOrderSecondaryCategoryBar(
                            categories = uiState.secondaryCategories,
                            onCategoryClick = onSecondaryCategoryClick,
                            modifier = Modifier.padding(top = 9.sdp()),
                        )
                    }
                    // contentReady and menuErrorMessage become the grid's loaded flag and empty
                    // notice. The grid gets the same flightState that the overlay reads.
                    SelfOrderProductGrid(
                        products = uiState.products,
                        vm_product_loaded = uiState.contentReady,
                        vm_empty_notice = uiState.menuErrorMessage,
                        onAddProduct = onAddProduct,
                        onRemoveProduct = onRemoveProduct,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        cartFlightState = flightState,
                    )
                }
            }
            // The bar shows busy while confirmation is being prepared or the order is being
            // submitted. A tap on the cart toggles the sheet only when there are items, so an
            // empty cart does nothing. The icon position becomes the flight target.
            SelfOrderCartBar(
                count = uiState.totalCount,
                totalAmountText = uiState.totalAmountText,
                canSubmit = uiState.canSubmit,
                insufficientStock = uiState.hasInsufficientStock,
                submitting = uiState.preparingConfirmation || uiState.submitting,
                onBackClick = onBackClick,
                onCartClick = { if (uiState.cartItems.isNotEmpty()) cartExpanded = !cartExpanded },
                onSubmitClick = onSubmitClick,
                onCartIconPositioned = { offset ->
                    flightState.target = offset
                },
            )
        }

        // Checking both conditions hides the sheet right away when the cart empties, before the
        // effect above has reset cartExpanded.
        if (cartExpanded && uiState.cartItems.isNotEmpty()) {
            // Bottom padding keeps the cart bar visible below the sheet.
            SelfOrderCartSheet(
                cartItems = uiState.cartItems,
                selectedLineIds = uiState.selectedCartLineIds,
                allSelected = uiState.allCartItemsSelected,
                onIncrementCartItem = onIncrementCartItem,
                onDecrementCartItem = onDecrementCartItem,
                onToggleCartItemSelected = onToggleCartItemSelected,
                onToggleAllCartItemsSelected = onToggleAllCartItemsSelected,
                onDeleteSelectedCartItems = onDeleteSelectedCartItems,
                onDismiss = { cartExpanded = false },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 63.sdp()),
            )
        }

        // Placed after the sheet, so flights draw above an open sheet but below the creating
        // dialog.
        SelfCartFlightOverlay(flightState, anchorInRoot)

        // Only submitting shows the dialog; preparingConfirmation alone just marks the cart bar
        // busy.
        if (uiState.submitting) {
            SelfOrderCreatingDialog()
        }
    }
}

/**
 * Wide layout at 880 by 560, with the theme set to a 430 design width.
 */
@Preview(
    name = "SelfOrderScreen - widescreen",
    widthDp = 880,
    heightDp = 560,
    showBackground = true,
    backgroundColor = 0xFFFFF1EC,
    showSystemUi = true,
)
@Composable
private fun SelfOrderScreenPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfOrderScreen(
            uiState = SelfOrderPreviewData.screenUiState,
            onBackClick = {},
            onCategoryClick = {},
            onSecondaryCategoryClick = {},
            onAddProduct = {},
            onRemoveProduct = {},
            onIncrementCartItem = {},
            onDecrementCartItem = {},
            onToggleCartItemSelected = { _, _ -> },
            onToggleAllCartItemsSelected = {},
            onDeleteSelectedCartItems = {},
            onMemberClick = {},
            onSubmitClick = {},
        )
    }
}

/**
 * Same data and theme as the previous preview, but only 520 tall, to check that the weighted menu
 * row shrinks while the header and cart bar keep their heights.
 */
@Preview(
    name = "SelfOrderScreen - short",
    widthDp = 880,
    heightDp = 520,
    showBackground = true,
    backgroundColor = 0xFFFFF1EC,
    showSystemUi = true,
)
@Composable
private fun SelfOrderShortScreenPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfOrderScreen(
            uiState = SelfOrderPreviewData.screenUiState,
            onBackClick = {},
            onCategoryClick = {},
            onSecondaryCategoryClick = {},
            onAddProduct = {},
            onRemoveProduct = {},
            onIncrementCartItem = {},
            onDecrementCartItem = {},
            onToggleCartItemSelected = { _, _ -> },
            onToggleAllCartItemsSelected = {},
            onDeleteSelectedCartItems = {},
            onMemberClick = {},
            onSubmitClick = {},
        )
    }
}
