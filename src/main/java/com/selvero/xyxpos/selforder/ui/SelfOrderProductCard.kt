/*
 * Renders one product tile for the self-order menu. The tile has a cover image, or the product
 * name when the image falls back, then the name, an optional stock label, one or two price lines
 * and a trailing control chosen by the product's state. SelfOrderProductCard reads everything from
 * a single SelfOrderProductUiState and reports taps only through onAddClick and onRemoveClick. Its
 * only state is a remembered discounted price. Both price lines go through
 * formatSelfOrderProductCardPrice so their unit suffixes match. SelfCountButton draws the plus and
 * minus steppers, and two previews show the card at portrait and landscape widths.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.image.CoreRemoteImage
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.util.CoreAmountUnitFormatter
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.data.discountedBaseUnitPrice
import com.selvero.xyxpos.selforder.data.toCurrencyText

/**
 * A tap anywhere on the card calls onAddClick unless the product is sold out, so the card body
 * works as a second add button next to the trailing control.
 */
@Composable
fun SelfOrderProductCard(
    product: SelfOrderProductUiState,
    onAddClick: () -> Unit,
    onRemoveClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any positive selectedCount counts as selected. This flag drives the smaller corner radius,
    // the 0xFFFF5C00 border and the stepper branch further down.
    val selected = product.selectedCount > 0
    val cardShape = RoundedCornerShape(if (selected) sdp(6) else sdp(11))
    // The discounted price is recomputed only when one of these keys changes. The formatter's
    // decimal places and currency calculation are keys too, so changing those settings refreshes
    // the cached value even when the product itself is unchanged.
    val price =
        remember(
            product.price,
            product.discountStatus,
            product.discountRate,
            CoreMoneyFormatter.decimalPlaces(),
            CoreMoneyFormatter.currencyCalculation(),
        ) {
            product.discountedBaseUnitPrice(product.price)
        }
    val priceDisplay = formatSelfOrderProductCardPrice(price.toCurrencyText(), product.unitName)
    // Only whether originalPriceText is non-null matters here. Its content is dropped and the
    // undiscounted product.price is formatted instead, and a null text hides the struck-through
    // line entirely.
    val originalPrice =
        product.originalPriceText
            ?.let { product.price.toCurrencyText() }
    val originalPriceDisplay =
        originalPrice?.let { formatSelfOrderProductCardPrice(it, product.unitName) }

    // Clipping comes before background, border and clickable, so all three, including the click
    // ripple, stay inside the rounded shape. The click target is disabled while the product is
    // sold out.
    Box(
        modifier =
            modifier
                .padding(sdp(4))
                .clip(cardShape)
                .background(Color.White)
                .then(
                    if (selected) {
                        // The border reuses cardShape, so it follows the radius switch from
                        // sdp(11) to sdp(6) when the product becomes selected.
                        Modifier.border(
                            width = sdp(1),
                            color = Color(0xFFFF5C00),
                            shape = cardShape,
                        )
                    } else {
                        Modifier
                    },
                )
                .clickable(enabled = !product.soldOut, onClick = onAddClick),
    ) {
        Column {
            // The image area has a fixed height. Padding is applied before clip and background, so
            // the tinted panel is inset from the card edges and rounded with its own radius.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(sdp(154))
                        .padding(start = sdp(5), top = sdp(7), end = sdp(5))
                        .clip(RoundedCornerShape(sdp(6)))
                        .background(Color(0xFFFFF5EE)),
                contentAlignment = Alignment.Center,
            ) {
                // When CoreRemoteImage uses its fallback, the product name fills the panel
                // instead, auto-sized between the two font bounds over at most five lines.
                CoreRemoteImage(
                    url = product.coverUrl,
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                    fallback = {
                        CoreAutoSizeText(
                            text = product.name,
                            modifier =
                                Modifier
                                    .align(Alignment.Center)
                                    .fillMaxWidth()
                                    .padding(sdp(4)),
                            color = Color(0xFF822C0C),
                            maxFontSize = ssp(26),
                            minFontSize = sspAtLeast(9, 12f),
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 5,
                        )
                    },
                )
            }
            // The name is capped at two lines with an ellipsis and has a minimum height, so cards
            // with short names keep some space for the name row.
            Text(
                text = product.name,
                modifier =
                    Modifier
                        .heightIn(min = sdp(20))
                        .padding(start = sdp(4), top = sdp(6), end = sdp(4)),
                color = Color(0xFF19191C),
                fontSize = ssp(13),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Row(
                modifier = Modifier.padding(sdp(4)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the price column all the width the trailing control does not
                // need, so the control keeps its natural size.
                Column(modifier = Modifier.weight(1f)) {
                    // A null, zero or negative stockCount hides the label. For example, 3 shows
                    // the left-count string formatted with 3, while 0 shows nothing.
                    val stockCount = product.stockCount?.takeIf { it > 0 }
                    if (stockCount != null) {
                        Text(
                            text = stringResource(R.string.core_common_left_format, stockCount),
                            color = Color(0xFFE11D48),
                            fontSize = sspAtLeast(10, 10f),
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    originalPriceDisplay?.let {
                        CoreMoneyText(
                            text = it,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF9C9C9C),
                            fontSize = ssp(12),
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                    CoreMoneyText(
                        text = priceDisplay,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFFF5C00),
                        fontSize = ssp(13),
                    )
                }
                when {
                    // Sold out is checked first, so a sold-out product shows this label instead of
                    // the stepper even if its selectedCount is still positive.
                    product.soldOut ->
                        Text(
                            text = stringResource(R.string.core_common_sold_out),
                            color = Color(0xFF9C7D68),
                            fontSize = ssp(11),
                            fontWeight = FontWeight.Bold,
                        )

                    selected -> {
                        // allowCount is false only for a product that requires manual selection
                        // and is not a package. In that case both steppers are drawn disabled but
                        // the count still shows, and a tap on the card body still calls
                        // onAddClick.
                        val allowCount = !product.requiresManualSelection || product.isPackage
                        SelfCountButton(onClick = onRemoveClick, isAdd = false, enabled = allowCount)
                        Text(
                            text = product.selectedCount.toString(),
                            modifier = Modifier.width(sdp(28)),
                            color = Color(0xFF24140D),
                            fontSize = ssp(13),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        SelfCountButton(onClick = onAddClick, isAdd = true, enabled = allowCount)
                    }

                    // An unselected manual-selection product gets this pill. The pill has no click
                    // handler of its own, so taps on it reach the card's clickable and call
                    // onAddClick.
                    product.requiresManualSelection && !product.isPackage ->
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(sdp(16)))
                                    .background(Color(0xFFFF5C00))
                                    .padding(sdp(5)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CoreActionButtonText(
                                text = stringResource(R.string.core_common_select_variant),
                                color = Color.White,
                                fontSize = sspAtLeast(9, 10f),
                                minFontSize = sspAtLeast(8, 10f),
                                softWrap = false,
                            )
                        }

                    else -> SelfCountButton(onClick = onAddClick, isAdd = true)
                }
            }
        }
        // This Box is drawn after the Column inside the outer Box, so the translucent layer sits
        // over the whole card. matchParentSize makes it take the card's size without changing that
        // size.
        if (product.soldOut) {
            Box(
                modifier =
                    Modifier
                        .matchParentSize()
                        .background(Color(0x80FFFFFF))
                        // Consumes taps so a sold-out card cannot be added.
                        .clickable(onClick = {}),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.core_common_sold_out),
                    color = Color(0xFFD32F2F),
                    fontSize = ssp(26),
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * The unit is normalized before formatting: it is trimmed, all leading slashes are stripped, it is
 * trimmed again and a single slash is added in front. Traced examples: " / kg " gives "/kg",
 * "//kg" gives "/kg", and null, empty or "  /  " give a null unitText.
 */
fun formatSelfOrderProductCardPrice(
    priceText: String,
    unitName: String?,
): String =
    CoreAmountUnitFormatter.format(
        amountText = priceText,
        unitText =
            (unitName ?: "")
                .trim()
                .trimStart('/')
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { "/$it" },
    )

/**
 * The outer sdp(44) box is the touch area around an sdp(32) circle and an sdp(19) icon. Add is
 * filled with a white icon, while remove is white with a colored border and icon. enabled only
 * turns off clicks, so a disabled stepper looks the same as an enabled one.
 */
@Composable
private fun SelfCountButton(
    onClick: () -> Unit,
    isAdd: Boolean,
    enabled: Boolean = true,
) {
    Box(
        modifier = Modifier.size(sdp(44)).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(sdp(32))
                    .clip(CircleShape)
                    .background(if (isAdd) Color(0xFFFF5C00) else Color.White)
                    .border(sdp(1), Color(0xFFFF5C00), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isAdd) Icons.Outlined.Add else Icons.Outlined.Remove,
                contentDescription = null,
                modifier = Modifier.size(sdp(19)),
                tint = if (isAdd) Color.White else Color(0xFFFF5C00),
            )
        }
    }
}

/**
 * The portrait preview sets originalPriceText so the struck-through line appears. The string given
 * here is not what shows, because the card formats product.price for that line.
 */
@Preview(name = "Portrait", showBackground = true, widthDp = 430, heightDp = 780)
@Composable
private fun SelfOrderProductCardPortraitPreview() {
    // The theme gets the same width value as the preview's widthDp, and the landscape preview
    // follows the same pattern.
    OrderSystemTheme(430f) {
        SelfOrderProductCard(
            product =
                SelfOrderPreviewData.products.first()
                    .copy(originalPriceText = "US$ 10.99"),
            onAddClick = {},
            onRemoveClick = {},
        )
    }
}

/**
 * The landscape preview forces requiresManualSelection on the second preview product. Depending on
 * that product's selectedCount, it shows either the select-variant pill or disabled steppers.
 */
@Preview(name = "Landscape", showBackground = true, widthDp = 1280, heightDp = 760)
@Composable
private fun SelfOrderProductCardLandscapePreview() {
    OrderSystemTheme(1280f) {
        SelfOrderProductCard(
            product =
                SelfOrderPreviewData.products[1]
                    .copy(requiresManualSelection = true),
            onAddClick = {},
            onRemoveClick = {},
        )
    }
}
