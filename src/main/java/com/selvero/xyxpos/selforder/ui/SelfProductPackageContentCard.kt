/*
 * Renders one package content item as a vertical card with an image, the item name, and a bottom
 * label that shows either a sold-out text or the item count. Every state-dependent choice comes
 * from the single `soldOut` flag: background, border, text colours, image dimming and the label.
 * The card keeps no state of its own. The caller controls size and placement through `modifier`,
 * and the card adds no click handling.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState

/**
 * 套餐可选内容卡片。
 *
 * 售罄时显示售罄文案，否则按 [SelfPackageContentUiState.count] 显示数量；
 * 售罄内容用不同的背景、边框和禁用图片提示用户。
 */
@Composable
fun SelfProductPackageContentCard(
    item: SelfPackageContentUiState,
    modifier: Modifier = Modifier
) {
    // `enabled` is the inverse of `soldOut`; the image uses it with `darkenWhenDisabled` so
    // sold-out items render darkened.
    val enabled = !item.soldOut
    // `clip` and `border` share one shape so the fill and the outline follow the same corners.
    val shape = RoundedCornerShape(11.sdp())

    // The caller's modifier comes first. Clipping before `background` keeps the fill inside the
    // rounded corners, and `padding` comes last so it insets the content inside the border. An
    // in-stock card gets a transparent border, so only sold-out cards show an outline.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (item.soldOut) Color(0xFFEDE4DD) else Color.White)
            .border(
                width = 1.sdp(),
                color = if (item.soldOut) Color(0xFFD8C8BC) else Color.Transparent,
                shape = shape
            )
            .padding(6.sdp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SelfProductOptionImage(
            imageUrl = item.coverUrl,
            fallbackName = item.name,
            enabled = enabled,
            darkenWhenDisabled = true
        )
        Spacer(modifier = Modifier.height(6.sdp()))
        // The name fills the card width and reserves a minimum height. It auto-sizes between the
        // two font bounds and wraps to at most two lines.
        CoreAutoSizeText(
            text = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 28.sdp()),
            color = if (item.soldOut) Color(0xFF9C7D68) else Color(0xFF121212),
            maxFontSize = 9.sspAtLeast(11f),
            minFontSize = 8.sspAtLeast(10f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
        Spacer(modifier = Modifier.height(4.sdp()))
        // When sold out, the sold-out text replaces the count entirely. Otherwise `count` goes
        // through the `self_x_format` resource, so a count of 2 passes 2 into that format string.
        Text(
            text = if (item.soldOut) {
                stringResource(CoreR.string.core_common_sold_out)
            } else {
                stringResource(R.string.self_x_format, item.count)
            },
            color = if (item.soldOut) Color(0xFF9C7D68) else Color(0xFFFF5C00),
            fontSize = 10.ssp(),
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * This preview shows an in-stock item with no cover URL and a count of 2. `price` is set only
 * because the state requires it; this card never displays it.
 */
@Preview(showBackground = true)
@Composable
private fun SelfProductPackageContentCardPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfProductPackageContentCard(
            item = SelfPackageContentUiState(
                goodsId = 1L,
                name = "Potato Tornado",
                count = 2,
                price = java.math.BigDecimal("4.50"),
                coverUrl = null,
                soldOut = false
            )
        )
    }
}
