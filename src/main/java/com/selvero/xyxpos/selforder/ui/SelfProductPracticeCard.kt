/*
 * Renders one selectable option as a fixed-width, tappable card showing its name and a
 * preformatted price text. The caller owns selection: `selected` only switches the border and text
 * colours, and a tap only calls `onClick`. The caller must therefore pass a new `selected` value
 * for the highlight to change. The price is shown exactly as `priceText` arrives; `priceType` and
 * `price` are not read here.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState

/**
 * The card has a fixed width with a minimum height, and its content is aligned to the start edge
 * rather than centred.
 */
@Composable
fun SelfProductPracticeCard(
    option: SelfProductPracticeOptionUiState,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(11.sdp())

    // `clickable` comes after `clip`, so the tap feedback stays inside the rounded shape. It comes
    // before `padding`, so taps on the padded edge also count. The border is transparent unless
    // `selected` is true, so only the chosen card is outlined.
    Column(
        modifier = Modifier
            .width(118.sdp())
            .heightIn(min = 50.sdp())
            .clip(shape)
            .background(Color.White)
            .border(
                width = 1.sdp(),
                color = if (selected) Color(0xFFFF5C00) else Color.Transparent,
                shape = shape
            )
            .clickable { onClick() }
            .padding(6.sdp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A long option name wraps to at most two lines and then ends with an ellipsis.
        Text(
            text = option.name,
            color = if (selected) Color(0xFFFF5C00) else Color(0xFF121212),
            fontSize = 9.sspAtLeast(11f),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(modifier = Modifier.height(4.sdp()))
        // The price is kept to a single line and truncated with an ellipsis instead of wrapping.
        Text(
            text = option.priceText,
            color = if (selected) Color(0xFFFF5C00) else Color(0xFF461304),
            fontSize = 11.ssp(),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * This preview renders the selected state with a no-op `onClick`, so tapping it never changes the
 * highlight.
 */
@Preview(showBackground = true)
@Composable
private fun SelfProductPracticeCardPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfProductPracticeCard(
            option = SelfProductPracticeOptionUiState(
                id = 1L,
                categoryId = 1L,
                categoryName = "Toppings",
                name = "White Onion",
                priceType = "FIXED",
                price = java.math.BigDecimal("10.00"),
                priceText = "+ ₱10.00"
            ),
            selected = true,
            onClick = {}
        )
    }
}
