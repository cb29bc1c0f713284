/*
 * Shows one product specification option as a fixed-width, tappable card with its cover image, its
 * name and either its price or a sold-out label. The caller owns the selection state and the click
 * handler, and the card keeps no state of its own. A sold-out option cannot be tapped and takes
 * precedence over selection in the border and price colours. The preview at the end renders a
 * selected option with a long name.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState

@Composable
internal fun SelfProductSpecificationCard(
    option: SelfProductSpecificationOptionUiState,
    fallbackProduct: SelfOrderProductUiState,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Sold-out options cannot be tapped, and this one flag drives both the card's clickable state
    // and the image's enabled state.
    val interactionEnabled = !option.soldOut
    // A null or blank option cover falls back to the product's cover. For example, coverUrl = " "
    // uses fallbackProduct.coverUrl, so a specification without its own image still shows the
    // product's image.
    val coverUrl = option.coverUrl?.takeIf { it.isNotBlank() }
        ?: fallbackProduct.coverUrl

    // Modifier order matters here. Clip comes before background so the fill stays inside the
    // rounded corners. Clickable comes before padding so the padded area is also part of the tap
    // target. The border reuses the same corner radius so it follows the clipped edge.
    Column(
        modifier = Modifier
            .width(sdp(150))
            .clip(RoundedCornerShape(sdp(11)))
            .background(
                if (option.soldOut) {
                    Color(0xFFEDE4DD)
                } else {
                    Color.White
                }
            )
            .border(
                width = sdp(1),
                color = when {
                    // Sold out is checked before selected, so a sold-out option that is still
                    // marked selected gets the sold-out border. An available option that is not
                    // selected gets no visible border.
                    option.soldOut -> Color(0xFFD8C8BC)
                    selected -> Color(0xFFFF5C00)
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(sdp(11))
            )
            .clickable(enabled = interactionEnabled, onClick = onClick)
            .padding(sdp(6))
    ) {
        // The image receives the resolved cover URL and the same enabled flag that gates the
        // card's clicks.
        SelfProductOptionImage(
            imageUrl = coverUrl,
            fallbackName = option.name,
            enabled = interactionEnabled
        )

        Spacer(modifier = Modifier.height(sdp(6)))

        // The name colour ignores soldOut and follows only selected. Long names are cut to one
        // ellipsized line.
        Text(
            text = option.name,
            color = if (selected) Color(0xFFFF5C00) else Color(0xFF121212),
            fontSize = sspAtLeast(9, 11f),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.height(sdp(5)))

        // When the option is sold out, the localized sold-out string replaces priceText, so no
        // price is shown.
        Text(
            text = if (option.soldOut) stringResource(R.string.core_common_sold_out) else option.priceText,
            color = when {
                // This uses the same precedence as the border: sold out wins over selected.
                option.soldOut -> Color(0xFF9C7D68)
                selected -> Color(0xFFFF5C00)
                else -> Color(0xFF461304)
            },
            fontSize = ssp(12),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Preview(showBackground = true, widthDp = 430)
@Composable
private fun SelfProductSpecificationCardPreview() {
    // designWidthDp matches the preview's widthDp of 430.
    OrderSystemTheme(designWidthDp = 430f) {
        // The sample option has its own non-blank cover, so the card shows the option image
        // instead of the product's.
        val option = SelfProductSpecificationOptionUiState(
            id = 23001,
            specificationId = 23000,
            name = "超长规格",
            price = java.math.BigDecimal("22.99"),
            priceText = "R$ 22.99",
            coverUrl = "https://picsum.photos/seed/spec-preview-22/300/300",
            stockCount = 218
        )
        val product = SelfOrderProductUiState(
            id = 23000,
            categoryId = 1L,
            name = "超长产品，少500ml 少冰 上堂",
            description = "",
            price = java.math.BigDecimal("21.99"),
            priceText = "R$ 21.99",
            imageTintArgb = 4293306748L,
            coverUrl = "https://picsum.photos/seed/spec-product-preview-22/300/300",
            stockCount = 218
        )
        // With selected = true and the option not sold out, the card shows the selected colours
        // and stays clickable.
        SelfProductSpecificationCard(
            option = option,
            fallbackProduct = product,
            selected = true,
            onClick = {}
        )
    }
}
