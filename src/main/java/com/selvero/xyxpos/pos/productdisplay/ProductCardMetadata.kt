/*
 * Renders the metadata area of a product card: outlined badges for the variants, combo and
 * by-weight flags, and a one-line label showing the inventory left, plus a separate pill-shaped
 * sold-out badge. ProductCardMetadata drops negative quantities and composes nothing when no badge
 * or label would show. Otherwise it stacks the items in a full-width Column spaced 6.sdp. Each
 * badge is drawn by ProductTypeBadge in one of the private colors declared at the end. All sizes
 * are passed through sdp and sspAtLeast.
 */
package com.selvero.xyxpos.pos.productdisplay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import java.math.BigDecimal

@Composable
fun ProductCardMetadata(
    hasMultiSpec: Boolean,
    isCombo: Boolean,
    isByWeight: Boolean,
    inventoryQuantity: BigDecimal? = null,
    baseFontSize: Float,
    horizontalAlignment: androidx.compose.ui.Alignment.Horizontal = androidx.compose.ui.Alignment.Start,
    modifier: Modifier = Modifier,
) {
    // Negative quantities are not shown.
    val visibleInventoryQuantity = inventoryQuantity?.takeIf { it >= BigDecimal.ZERO }
    // Returning early means no Column is emitted, so the caller's modifier takes no space. For
    // example, with all flags false and a quantity of -1, the quantity filters to null and nothing
    // is composed.
    if (!hasMultiSpec && !isCombo && !isByWeight && visibleInventoryQuantity == null) return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.sdp),
        horizontalAlignment = horizontalAlignment,
    ) {
        // Items always appear in this order: variants, combo, by weight, then inventory. Any
        // combination of them can show together.
        if (hasMultiSpec) ProductTypeBadge(stringResource(R.string.core_common_variants), MULTI_SPEC_BADGE_COLOR, baseFontSize)
        if (isCombo) ProductTypeBadge(stringResource(R.string.core_common_combo), PACKAGE_BADGE_COLOR, baseFontSize)
        if (isByWeight) ProductTypeBadge(stringResource(R.string.core_common_by_weight), WEIGHT_BADGE_COLOR, baseFontSize)
        // A quantity of zero passes the filter, so 0 still gets a label. Only null or negative
        // values hide it.
        if (visibleInventoryQuantity != null) {
            // This uses the same 24.sdp minimum height as the badges, so the label sits level with
            // them in the column.
            Box(modifier = Modifier.heightIn(min = 24.sdp), contentAlignment = androidx.compose.ui.Alignment.Center) {
                Text(
                    text = stringResource(
                        R.string.core_common_left_format,
                        GoodsInventoryQuantity.format(visibleInventoryQuantity),
                    ),
                    color = INVENTORY_TEXT_COLOR,
                    fontSize = baseFontSize.sspAtLeast(8f),
                    fontWeight = FontWeight.Medium,
                    lineHeight = (baseFontSize * 1.25f).sspAtLeast(10f),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws an outlined badge whose border and text both use badgeColor. The text stays on one line
 * and auto-sizes between a maximum derived from baseFontSize and a minimum derived from 10.
 */
@Composable
private fun ProductTypeBadge(
    text: String,
    badgeColor: Color,
    baseFontSize: Float,
) {
    val shape = RoundedCornerShape(2.sdp)
    val modifier = Modifier
        .heightIn(min = 24.sdp)
        .border(1.sdp, badgeColor, shape)
        .padding(horizontal = 5.sdp, vertical = 1.sdp)
    Box(modifier = modifier, contentAlignment = androidx.compose.ui.Alignment.Center) {
        CoreAutoSizeText(
            text = text,
            color = badgeColor,
            maxFontSize = baseFontSize.sspAtLeast(8f),
            minFontSize = 10.sspAtLeast(10f),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Draws the sold-out badge. The caller's modifier is applied before the clip and background, so
 * any size or offset it sets applies to the whole pill. A 999.sdp corner radius fully rounds the
 * ends at normal heights.
 */
@Composable
fun ProductSoldOutBadge(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.sdp))
            .background(Color(0xD9D33D1F))
            .padding(horizontal = 12.sdp, vertical = 6.sdp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.core_common_sold_out),
            color = Color.White,
            fontSize = 14.sspAtLeast(8f),
            fontWeight = FontWeight.Bold,
            lineHeight = 18.sspAtLeast(10f),
        )
    }
}

/**
 * Each of these colors is used for both the border and the text of its badge.
 */
private val MULTI_SPEC_BADGE_COLOR = Color(0xFF3B82F6)
private val PACKAGE_BADGE_COLOR = Color(0xFF7A5AF8)
private val WEIGHT_BADGE_COLOR = Color(0xFF06B6D4)
private val INVENTORY_TEXT_COLOR = Color(0xFFE11D48)
