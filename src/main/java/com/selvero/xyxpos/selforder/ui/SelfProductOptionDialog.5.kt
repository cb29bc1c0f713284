package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.text.style.TextDecoration
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.selforder.R

/**
 * Bottom bar of the option dialog with return, total label, prices and add-to-cart. Prices arrive
 * as ready-formatted strings and are shown as given.
 */
@Composable
private fun ProductOptionFooter(
    price: String,
    originalPrice: String?,
    canAddToCart: Boolean,
    onReturn: () -> Unit,
    onAddToCart: () -> Unit
) {
    // Fixed height with only the top corners rounded, so the bar sits flush against the bottom
    // edge.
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
        // The minimum size keeps the return tap target at least 44 by 44 even for a short label.
        // Padding comes after clickable, so the padded area also responds to taps.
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
                fontSizeSp = 10.sspAtLeast(10f),
                minFontSizeSp = 8.sspAtLeast(10f),
                fontWeight = FontWeight.Bold,
                autoResize = false
            )
        }

        Spacer(modifier = Modifier.width(15.sdp()))

        Text(
            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_total),
            color = Color.White,
            fontSize = 11.ssp(),
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.width(10.sdp()))

        // Weight 1 takes all leftover width, which pushes the add-to-cart button to the right
        // edge.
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

        // Clip comes before background and clickable so the colour and the press ripple both
        // follow the pill shape. A 999 radius makes it fully rounded at any height. When
        // canAddToCart is false, taps are ignored and the muted colour is shown.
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
                fontSizeSp = 10.sspAtLeast(10f),
                minFontSizeSp = 8.sspAtLeast(10f),
                fontWeight = FontWeight.Bold,
                autoResize = false
            )
        }
    }
}
