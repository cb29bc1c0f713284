/*
 * Renders one ingredient option as a fixed-width card showing an image, the name, the price or a
 * sold-out label, and a row with decrease, count and increase. The caller owns the count: quantity
 * and canIncrease come in, and the two callbacks only report taps, so the shown number changes
 * only when the caller passes a new quantity. Sold-out state drives the background, border, price
 * label and increase button, while a positive quantity drives the orange border and name colour. A
 * preview renders one selected card inside the theme.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState

@Composable
internal fun SelfProductIngredientCard(
    option: SelfProductIngredientOptionUiState,
    fallbackProduct: SelfOrderProductUiState,
    quantity: Int,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // Inverse of soldOut, reused for the background, the image's enabled flag and the increase
    // button.
    val available = !option.soldOut
    // A blank option cover falls back to the product's cover
    val imageUrl = option.coverUrl?.takeIf(String::isNotBlank) ?: fallbackProduct.coverUrl
    // Sold out takes precedence over selection, so a sold-out option with quantity 2 still gets
    // the muted border rather than orange; an in-stock option with quantity 0 keeps a transparent
    // border.
    val selectedBorder = when {
        option.soldOut -> Color(0xFFD8C8BC)
        quantity > 0 -> Color(0xFFFF5C00)
        else -> Color.Transparent
    }

    // Clip and border share the same rounded shape so the fill and outline corners match; padding
    // comes after the border so the content sits inside the outline.
    Column(
        modifier = Modifier
            .width(150.sdp())
            .clip(RoundedCornerShape(11.sdp()))
            .background(if (available) Color.White else Color(0xFFEDE4DD))
            .border(
                width = 1.sdp(),
                color = selectedBorder,
                shape = RoundedCornerShape(11.sdp()),
            )
            .padding(6.sdp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SelfProductOptionImage(
            imageUrl = imageUrl,
            fallbackName = option.name,
            enabled = available,
        )
        Spacer(modifier = Modifier.height(6.sdp()))
        Text(
            text = option.name,
            color = if (quantity > 0) Color(0xFFFF5C00) else Color(0xFF121212),
            fontSize = 9.sspAtLeast(11f),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(5.sdp()))
        Text(
            text = if (option.soldOut) {
                stringResource(R.string.core_common_sold_out)
            } else {
                option.priceText
            },
            color = if (option.soldOut) Color(0xFF9C7D68) else Color(0xFF461304),
            fontSize = 12.ssp(),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(6.sdp()))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decrease depends only on quantity > 0, not on stock, so a sold-out option that
            // already has a count can still be reduced.
            SelfProductOptionCountButton(
                onClick = onDecrease,
                isAdd = false,
                enabled = quantity > 0,
            )
            // Weight 1 gives the count all the width left between the two buttons, and the text is
            // centred in it.
            Text(
                text = quantity.toString(),
                modifier = Modifier.weight(1f),
                color = Color(0xFF12161C),
                fontSize = 13.ssp(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            SelfProductOptionCountButton(
                onClick = onIncrease,
                isAdd = true,
                enabled = available && canIncrease,
            )
        }
    }
}

@Preview(name = "Self product ingredient card", widthDp = 430)
@Composable
private fun SelfProductIngredientCardPreview() {
    // designWidthDp is set to the same 430 used as the preview's widthDp.
    OrderSystemTheme(designWidthDp = 430f) {
        SelfProductIngredientCard(
            option = SelfProductIngredientOptionUiState(1L, 11L, 2L, "Add-ons", "Cream", "2.00".toBigDecimal(), "$ 2.00", 5),
            fallbackProduct = SelfOrderPreviewData.screenUiState.products.first(),
            quantity = 1,
            canIncrease = true,
            onDecrease = {},
            onIncrease = {},
        )
    }
}
