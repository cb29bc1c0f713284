/*
 * Renders a bottom-sheet dialog where a customer picks how many of a package product to add, and
 * sees what the package contains. The caller supplies the product, its package contents, a loading
 * flag and an optional error through the state object. The dialog derives stock limits, prices and
 * whether confirming is allowed from that state. It keeps only the chosen quantity as local state.
 * On confirm it builds a cart line from the current quantity and prices and hands it to the
 * caller, while dismissal is left entirely to the caller's callback.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.data.discountedBaseUnitPrice
import com.selvero.xyxpos.selforder.data.toCurrencyText

import java.math.BigDecimal

/**
 * Fixed number of columns in the package contents grid.
 */
private const val PACKAGE_COLUMN_COUNT = 4

/**
 * Derives every limit and price from the state on each recomposition, so only the quantity
 * survives between recompositions. Confirm stays disabled while loading, while any message is
 * shown, when the package has no contents, or when any content item is sold out.
 */
@Composable
fun SelfPackageOptionDialog(
    state: SelfProductOptionDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (SelfOrderCartItemUiState) -> Unit,
) {
    val product = state.product
    // A minimum of zero or less becomes 1, so the quantity can never start at zero.
    val minQty = product.minCount.coerceAtLeast(1)
    // A step of zero or less would stop the buttons from changing the quantity, so it is raised to
    // 1.
    val step = product.incrementCount.coerceAtLeast(1)
    // Packages have no specification, so the count already in the cart for this product is the
    // product's own selected count.
    val currentQty = product.selectedCount
    // Stock left after what is already in the cart, never below zero; null stays null and means no
    // stock limit. Example: stock 5 with 3 already in the cart gives 2.
    val availableStock = product.stockCount?.let { (it - currentQty).coerceAtLeast(0) }
    // Keyed on the product id, so opening the dialog for another product resets the count to that
    // product's minimum. The starting value is not checked against stock; the stock message below
    // covers that case.
    var quantity by remember(product.id) { mutableIntStateOf(minQty) }
    val nextQuantity = quantity + step
    // With 2 units available and a step of 1, quantity 1 can rise to 2, but at 2 the next value 3
    // is over the limit and increase is disabled.
    val increaseEnabled = availableStock == null || nextQuantity <= availableStock
    // The message appears only when the remaining stock cannot cover even the minimum quantity.
    // For example, 0 left with a minimum of 1 shows the message with 0.
    val stockNotEnoughMessage = availableStock?.takeIf { it < minQty }?.let {
        stringResource(R.string.self_insufficient_stock_only_left_format, it)
    }
    // An error from the caller takes priority over the local stock message.
    val inlineMessage = state.errorMessage ?: stockNotEnoughMessage
    val unitPrice = product.discountedBaseUnitPrice(product.price)
    // Subtotal is the discounted unit price times the quantity. For example, a unit price of 17.60
    // at quantity 2 gives 35.20.
    val subtotal = unitPrice.multiply(quantity.toBigDecimal())
    val totalPriceText = subtotal.toCurrencyText()
    // Built during composition because the item text comes from string resources; the result is
    // reused by the cart line on confirm.
    val packageItemsText = buildPackageItemsText(state.packageItems)
    val confirmEnabled = !state.loading &&
        inlineMessage.isNullOrBlank() &&
        state.packageItems.isNotEmpty() &&
        state.packageItems.none { it.soldOut }

    // Full-screen translucent scrim; a tap on it calls onDismiss, and the sheet is placed at its
    // bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet takes 80% of the screen height and has rounded top corners only.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(topStart = sdp(11), topEnd = sdp(11)),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {
                PackageTitleBar(
                    title = product.name,
                    onClose = onDismiss,
                )
                PackageDivider()
                // Decrease subtracts one step but never goes below the minimum. For example, a
                // minimum of 2, a step of 3 and quantity 5 give 2. Increase checks the stock rule
                // again before it applies the next value.
                PackageQuantityRow(
                    quantity = quantity,
                    canDecrease = quantity > minQty,
                    canIncrease = increaseEnabled,
                    onDecrease = { quantity = (quantity - step).coerceAtLeast(minQty) },
                    onIncrease = { if (increaseEnabled) quantity = nextQuantity },
                )
                PackageDivider()
                Text(
                    text = stringResource(R.string.self_package_content),
                    modifier = Modifier.padding(start = sdp(13), top = sdp(10), end = sdp(13)),
                    color = Color(0xFF19191C),
                    fontSize = ssp(11),
                    fontWeight = FontWeight.Bold,
                )
                // Takes all height left over, so the divider and the confirm button stay at the
                // bottom of the sheet.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The branch order matters: loading wins over contents, and contents win over
                    // the centred message. If there are no items and no message, the box stays
                    // empty.
                    when {
                        state.loading -> CircularProgressIndicator(
                            color = Color(0xFFFF5C00),
                            strokeWidth = sdp(2),
                        )

                        state.packageItems.isNotEmpty() -> LazyVerticalGrid(
                            columns = GridCells.Fixed(PACKAGE_COLUMN_COUNT),
                            modifier = Modifier
                                .fillMaxSize(),
                            contentPadding = PaddingValues(
                                horizontal = sdp(13),
                                vertical = sdp(9),
                            ),
                            verticalArrangement = Arrangement.spacedBy(sdp(8)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(7)),
                        ) {
                            // Compose lazy grids need unique keys. The relation id is used when
                            // present, otherwise the goods id, and the two prefixes keep the two
                            // id spaces from clashing.
                            items(
                                items = state.packageItems,
                                key = { item ->
                                    item.relationId?.let { "relation-$it" } ?: "goods-${item.goodsId}"
                                },
                            ) { item ->
                                SelfProductPackageContentCard(item = item)
                            }
                        }

                        // Shown here only when there are no items to fill the grid area.
                        inlineMessage != null -> Text(
                            text = inlineMessage,
                            modifier = Modifier.padding(sdp(24)),
                            color = Color(0xFFD43D2C),
                            fontSize = ssp(11),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // When the grid is visible, the message moves below it instead, so it appears
                // exactly once in either case.
                if (inlineMessage != null && state.packageItems.isNotEmpty()) {
                    Text(
                        text = inlineMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = sdp(13), vertical = sdp(5)),
                        color = Color(0xFFD43D2C),
                        fontSize = ssp(10),
                        textAlign = TextAlign.Center,
                    )
                }
                PackageDivider()
                Box(
                    modifier = Modifier.padding(sdp(13)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The whole pill is the button. When confirm is disabled its click does
                    // nothing and it switches to the muted colour.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sdp(44))
                            .clickable(
                                enabled = confirmEnabled,
                                onClick = {
                                    onConfirm(
                                        buildPackageCartItem(
                                            product = product,
                                            packageItems = state.packageItems,
                                            packageItemsText = packageItemsText,
                                            quantity = quantity,
                                            unitPrice = unitPrice,
                                            totalPriceText = totalPriceText,
                                        ),
                                    )
                                },
                            ),
                        shape = RoundedCornerShape(sdp(22)),
                        color = if (confirmEnabled) Color(0xFFFF5C00) else Color(0xFFD8C8BC),
                    ) {
                        // Surface handles click intent for package confirm CTA.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label includes the running total, so it updates as the quantity
                            // changes.
                            Text(
                                text = stringResource(
                                    CoreR.string.core_cart_add_with_total_format,
                                    totalPriceText,
                                ),
                                color = Color.White,
                                fontSize = ssp(12),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Title bar where the name takes all free width so the close button stays at the end; long names
 * wrap to at most two lines.
 */
@Composable
private fun PackageTitleBar(
    title: String,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(58))
            .padding(start = sdp(13)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color(0xFF19191C),
            fontSize = ssp(13),
            fontWeight = FontWeight.Bold,
            maxLines = 2,
        )
        CoreDialogCloseButton(
            onClick = onClose,
            modifier = Modifier.padding(end = sdp(12)),
        )
    }
}

/**
 * Stateless quantity row that only reports taps; the dialog owns the count and its limits. Each
 * count button gets its callback, false for the decrease side or true for the increase side, and
 * its enabled flag.
 */
@Composable
private fun PackageQuantityRow(
    quantity: Int,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(66))
            .padding(horizontal = sdp(13)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(CoreR.string.core_common_qty),
            color = Color(0xFF19191C),
            fontSize = ssp(10),
            fontWeight = FontWeight.Bold,
        )
        // Pushes the count controls to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        SelfProductOptionCountButton(
            onDecrease,
            false,
            canDecrease,
        )
        Text(
            text = quantity.toString(),
            modifier = Modifier.width(sdp(36)),
            color = Color(0xFF19191C),
            fontSize = ssp(13),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        SelfProductOptionCountButton(
            onIncrease,
            true,
            canIncrease,
        )
    }
}

/**
 * Thin full-width grey line between the sheet's sections.
 */
@Composable
private fun PackageDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(1))
            .background(Color(0xFFE4E4E4)),
    )
}

/**
 * Formats each content item with its name and count, then joins them with an ideographic comma. An
 * empty list joins to an empty string, which ifBlank turns into null. It is composable only
 * because it reads string resources.
 */
@Composable
private fun buildPackageItemsText(items: List<SelfPackageContentUiState>): String? {
    return items
        .map { item ->
            stringResource(
                R.string.self_x_format_2,
                item.name,
                item.count,
            )
        }
        .joinToString("、")
        .ifBlank { null }
}

/**
 * Turns the dialog's choices into a cart line without reading any Compose state. The line id
 * depends only on the product id, so every package line of the same product gets the same id.
 */
private fun buildPackageCartItem(
    product: SelfOrderProductUiState,
    packageItems: List<SelfPackageContentUiState>,
    packageItemsText: String?,
    quantity: Int,
    unitPrice: BigDecimal,
    totalPriceText: String,
): SelfOrderCartItemUiState {
    return SelfOrderCartItemUiState(
        lineId = "${product.id}:base::",
        productId = product.id,
        name = product.name,
        count = quantity,
        unitPrice = unitPrice,
        originalUnitPrice = product.price,
        coverUrl = product.coverUrl,
        targetId = product.targetId,
        isPackage = true,
        stockCount = product.stockCount,
        packageItemsText = packageItemsText,
        packageItems = packageItems,
        totalPriceText = totalPriceText,
        baseUnitPrice = product.price,
        originalTotalPriceText = product.price
            .takeIf { it > unitPrice }
            ?.let { it.multiply(quantity.toBigDecimal()).toCurrencyText() },
    )
}

/**
 * Preview at a 430dp width with a stocked package of three items, none sold out, and not loading.
 */
@Preview(widthDp = 430)
@Composable
private fun SelfPackageOptionDialogPreview() {
    OrderSystemTheme(430f) {
        SelfPackageOptionDialog(
            state = SelfProductOptionDialogUiState(
                loading = false,
                product = SelfOrderProductUiState(
                    id = 57,
                    categoryId = 30L,
                    name = "Spicy Pork",
                    description = null,
                    price = "17.60".toBigDecimal(),
                    priceText = "17.60",
                    originalPriceText = "49.60",
                    imageTintArgb = 4293306748L,
                    coverUrl = null,
                    soldOut = false,
                    isPackage = true,
                    requiresManualSelection = true,
                    stockCount = 5,
                    targetId = 0L,
                ),
                packageItems = listOf(
                    SelfPackageContentUiState(
                        goodsId = 1029,
                        name = "Prawn Vermicelli Soup",
                        count = 1,
                        price = "6.00".toBigDecimal(),
                        soldOut = false,
                    ),
                    SelfPackageContentUiState(
                        goodsId = 1021,
                        name = "Black Rice Noodles",
                        count = 1,
                        price = "5.80".toBigDecimal(),
                        soldOut = false,
                    ),
                    SelfPackageContentUiState(
                        goodsId = 1022,
                        name = "Noodle Pad Che",
                        count = 1,
                        price = "5.80".toBigDecimal(),
                        soldOut = false,
                    ),
                ),
            ),
            onDismiss = {},
            onConfirm = {},
        )
    }
}
