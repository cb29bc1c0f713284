/*
 * Renders one dish as a card with three stacked bands: a header with the order code, an optional
 * identity line, an urge icon and the service icon; a body with the dish name, option lines and
 * rush multiplier; and a footer with elapsed time and quantity. Every color choice is worked out
 * once at the top from the completed flag and the priority level. A completed card drops its
 * priority header color and greys its body text. Pickup actions are added below the footer only
 * when the caller asks for them and the card's state allows it.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.kds.KdsPreviewData
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsDishCardUiState
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType

/**
 * Draws a single card from a prepared UI state and does no formatting of its own beyond resolving
 * text values; showPickup defaults to false, so callers must opt in to the pickup row.
 */
@Composable
internal fun KdsDishCard(
    card: KdsDishCardUiState,
    modifier: Modifier = Modifier,
    showPickup: Boolean = false
) {
    val dishName = card.dishName.resolve()
    // A null rush text becomes an empty string, so the blank check further down hides the rush
    // line both when it is null and when it resolves to blank.
    val rushMultiplier = card.rushMultiplierText?.resolve().orEmpty()
    val elapsedText = card.elapsedText.resolve()
    // The completed flag wins over priority, so a finished dish never shows its priority header
    // color.
    val headerBackground = if (card.completed) {
        KdsDesignTokens.completedBackground
    } else {
        card.priorityLevel.toHeaderBackgroundColor()
    }
    val headerContentColor = if (card.completed) {
        // When completed, the header text uses the same fixed color as the normal body text and
        // the quantity, instead of the priority-derived content color.
        Color(0xFF1F2937)
    } else {
        card.priorityLevel.toHeaderContentColor()
    }
    val bodyTextColor = if (card.completed) {
        KdsDesignTokens.disabledText
    } else {
        Color(0xFF1F2937)
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp),
        color = KdsDesignTokens.cardBackground
    ) {
        // The minimum height with SpaceBetween keeps the header at the top and the last child at
        // the bottom. Any spare height on a short card is spread into the gaps between bands, so
        // cards in a row line up.
        Column(
            modifier = Modifier.heightIn(min = 252.sdp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(headerBackground)
                    .heightIn(min = 50.sdp)
                    .padding(horizontal = 20.sdp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the code column take all leftover width, which pushes the urge
                // and service icons against the right edge.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 4.sdp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = card.orderCode,
                        color = headerContentColor,
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 40.ssp
                    )
                    // A blank identity leaves only the code line, so the header shrinks toward its
                    // minimum height.
                    if (card.orderIdentity.isNotBlank()) {
                        Text(
                            text = card.orderIdentity,
                            color = headerContentColor,
                            fontSize = 14.sspAtLeast(8f),
                            lineHeight = 20.sspAtLeast(12f)
                        )
                    }
                }
                // The notice icon and its trailing spacer appear together only for urged cards, so
                // the service icon keeps the same right-edge position either way.
                if (card.urged) {
                    Icon(
                        painter = painterResource(R.drawable.ic_kds_notice),
                        contentDescription = null,
                        modifier = Modifier
                            .width(24.sdp)
                            .height(24.sdp),
                        tint = headerContentColor
                    )
                    Spacer(modifier = Modifier.width(8.sdp))
                }
                KdsOrderServiceIcon(serviceType = card.serviceType)
            }
            Column(
                modifier = Modifier.padding(horizontal = 20.sdp, vertical = 20.sdp),
                verticalArrangement = Arrangement.spacedBy(12.sdp),
                horizontalAlignment = Alignment.Start
            ) {
                // The name shrinks from 32 down to 20 scaled units to fit within two lines.
                CoreAutoSizeText(
                    text = dishName,
                    color = bodyTextColor,
                    maxFontSize = 32.ssp,
                    minFontSize = 20.ssp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    style = TextStyle(
                        lineHeight = 40.ssp
                    )
                )
                // Each option line gets its own Text. Completed cards grey these lines, just like
                // the dish name.
                card.optionLines.forEach { optionLine ->
                    Text(
                        text = optionLine,
                        color = if (card.completed) KdsDesignTokens.disabledText else KdsDesignTokens.secondaryText,
                        fontSize = 24.ssp,
                        lineHeight = 30.ssp
                    )
                }
                if (rushMultiplier.isNotBlank()) {
                    // Unlike the other body text, the rush line keeps the orange color even on a
                    // completed card.
                    Text(
                        text = rushMultiplier,
                        color = KdsDesignTokens.selectedOrange,
                        fontSize = 20.ssp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 28.ssp
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(KdsDesignTokens.cardFooterBackground)
                    .height(48.sdp)
                    .padding(horizontal = 20.sdp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon, spacer and text are shown or hidden together, so a blank elapsed value
                // leaves no stray icon.
                if (elapsedText.isNotBlank()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_kds_elapsed_time),
                        contentDescription = null,
                        modifier = Modifier
                            .width(24.sdp)
                            .height(24.sdp),
                        tint = KdsDesignTokens.selectedOrange
                    )
                    Spacer(modifier = Modifier.width(8.sdp))
                    Text(
                        text = elapsedText,
                        color = KdsDesignTokens.selectedOrange,
                        fontSize = 20.ssp,
                        lineHeight = 28.ssp
                    )
                }
                // The weighted spacer stays even when the elapsed block is hidden, so the quantity
                // always sits at the right end of the footer.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = card.quantityText,
                    color = Color(0xFF1F2937),
                    fontSize = 24.ssp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 30.ssp
                )
            }
            // Pickup actions need three things: a non-null order id, the caller's opt-in, and the
            // wait-pass stage. They act on a one-element list. The target key is built from the
            // item id, so item 42 gives "dish-42".
            card.orderId?.let { orderId ->
                if (showPickup && card.stage == KdsStageTabType.WAIT_PASS) {
                    KdsPickupActions(
                        orderIds = listOf(orderId),
                        targetKey = "dish-${card.itemId}"
                    )
                }
            }
        }
    }
}

/**
 * The preview renders on a wide, landscape device spec so the card is shown at its intended scaled
 * size.
 */
@Preview(showBackground = true, device = "spec:width=2600px,height=1200px,dpi=240")
@Composable
private fun KdsDishCardPreview() {
    val preview = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_COOKING,
        selectedView = KdsViewTabType.DISH,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL
    )
    OrderSystemTheme {
        // first() throws if the preview data has no dish columns or if the first column has no
        // cards.
        KdsDishCard(
            card = preview.dishColumns.first().cards.first(),
            modifier = Modifier.padding(20.sdp)
        )
    }
}
