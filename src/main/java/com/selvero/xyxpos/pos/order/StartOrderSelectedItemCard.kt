/*
 * Renders one selected order line as a tappable card with three proportional columns: name with
 * optional detail lines, quantity, and price. A fully refunded line changes the card's look in
 * several linked ways: rounded bordered shape, muted colors, strike-through text, a refunded tag,
 * and no clicks or highlight. The private helpers get colors and decoration from the card, so
 * every part of a refunded row is styled the same way. A preview composes a refunded, selected
 * line.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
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
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

/**
 * The click handler runs only when enabled is true and the line is not fully refunded. The
 * selected flag is shown only under that same condition, so callers may pass selected = true for a
 * refunded line without it looking selected.
 */
@Composable
fun StartOrderSelectedItemCard(
    item: StartOrderSelectedItemUiState,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A name that is blank or only whitespace falls back to the shared unnamed-item string, so the
    // title row is never visually empty.
    val displayName = item.name.ifBlank { stringResource(R.string.core_common_unnamed_item) }
    val shape = if (item.fullyRefunded) RoundedCornerShape(sdp(12)) else RectangleShape
    val clickableEnabled = enabled && !item.fullyRefunded
    // For example, selected = true and enabled = true with fullyRefunded = true gives
    // clickableEnabled = false, so showHighlight is false and neither the tinted background nor
    // the accent bar appears.
    val showHighlight = selected && clickableEnabled
    // The refunded branch is checked first. When fullyRefunded is true, showHighlight is already
    // false, so the refunded color always wins.
    val containerColor = when {
        item.fullyRefunded -> Color(0xFFF0F1F6)
        showHighlight -> Color(0xFFFFF5EE)
        else -> Color.White
    }
    val primaryColor = if (item.fullyRefunded) Color(0xFF626B78) else Color(0xFF19191C)
    val secondaryColor = if (item.fullyRefunded) Color(0xFF8A909B) else Color(0xFFA5A5A5)
    // A null decoration leaves text undecorated. The same value goes to the name, the quantity and
    // the total price, so all three are struck through together.
    val textDecoration = if (item.fullyRefunded) TextDecoration.LineThrough else null

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (item.fullyRefunded) {
                    // The border is added only for refunded rows. Other rows keep a plain
                    // rectangle with no outline.
                    Modifier.border(sdp(1), Color(0xFFE0E3EA), shape)
                } else {
                    Modifier
                },
            ),
        shape = shape,
        color = containerColor,
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The clickable modifier comes before padding, so the padded margin is part of the
            // touch target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = clickableEnabled, onClick = onClick)
                    .padding(horizontal = sdp(24), vertical = sdp(12)),
                verticalAlignment = Alignment.Top,
            ) {
                // The three weights, 248, 142 and 152, add up to 542. The name column gets about
                // 46% of the row width, the quantity about 26% and the price about 28%, whatever
                // the screen size.
                Column(
                    modifier = Modifier.weight(248f),
                    verticalArrangement = Arrangement.spacedBy(sdp(4)),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The tag and its spacer appear only for refunded rows. The name then gets
                        // the remaining width through its 1f weight.
                        if (item.fullyRefunded) {
                            RefundedDishTag()
                            Spacer(modifier = Modifier.width(sdp(8)))
                        }
                        // The name is held to one line, and the auto-sizing text gets a font-size
                        // range instead of a fixed size.
                        CoreAutoSizeText(
                            text = displayName,
                            modifier = Modifier.weight(1f),
                            maxFontSize = ssp(22),
                            minFontSize = sspAtLeast(14, 8f),
                            fontWeight = FontWeight.SemiBold,
                            color = primaryColor,
                            textDecoration = textDecoration,
                            maxLines = 1,
                        )
                    }
                    // A detail line appears only when its text is non-null and not blank. Each
                    // optional line follows this rule, and they always appear in this order:
                    // specification, method, add-on, package children, then the note.
                    item.specText?.takeIf { it.isNotBlank() }?.let { specText ->
                        StartOrderSelectedMetaLine(
                            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_specification_label),
                            text = specText,
                            secondaryColor = secondaryColor,
                        )
                    }
                    item.practiceText?.takeIf { it.isNotBlank() }?.let { practiceText ->
                        StartOrderSelectedMetaLine(
                            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_method_label),
                            text = practiceText,
                            secondaryColor = secondaryColor,
                        )
                    }
                    item.ingredientText?.takeIf { it.isNotBlank() }?.let { ingredientText ->
                        StartOrderSelectedMetaLine(
                            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_add_on_label),
                            text = ingredientText,
                            secondaryColor = secondaryColor,
                        )
                    }
                    // The package children are always passed, even when the list is empty, and
                    // they sit between the add-on line and the note.
                    OrderPackageChildLines(
                        children = item.packageChildren,
                        color = secondaryColor,
                    )
                    item.remarkText?.takeIf { it.isNotBlank() }?.let { remarkText ->
                        StartOrderSelectedMetaLine(
                            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_item_note),
                            text = remarkText,
                            secondaryColor = secondaryColor,
                        )
                    }
                }

                Box(
                    modifier = Modifier.weight(142f),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    StartOrderSelectedQuantity(
                        state = item,
                        primaryColor = primaryColor,
                        textDecoration = textDecoration,
                    )
                }

                Column(
                    modifier = Modifier.weight(152f),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(sdp(4)),
                ) {
                    // The price is right-aligned on one line and ellipsized instead of wrapping.
                    Text(
                        text = item.totalPriceText,
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = ssp(22),
                        fontWeight = FontWeight.SemiBold,
                        color = if (item.originalTotalPriceText != null && !item.fullyRefunded) {
                            Color(0xFFFF5C00)
                        } else {
                            primaryColor
                        },
                        textAlign = TextAlign.End,
                        textDecoration = textDecoration,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The struck-through original price appears only when originalTotalPriceText
                    // is non-null. It is always struck through, even on rows that are not
                    // refunded.
                    item.originalTotalPriceText?.let {
                        Text(
                            text = it,
                            fontSize = ssp(17),
                            color = secondaryColor,
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                }
            }

            // Accent bar on the left edge of the selected row.
            if (showHighlight) {
                // This box is drawn after the Row, so the bar sits on top of the content. Because
                // matchParentSize takes the Row's size, the bar runs the full height of the card,
                // however many detail lines there are.
                Box(modifier = Modifier.matchParentSize()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(sdp(4))
                            .fillMaxHeight()
                            .background(Color(0xFFFF5C00)),
                    )
                }
            }
        }
    }
}

@Composable
private fun StartOrderSelectedQuantity(
    state: StartOrderSelectedItemUiState,
    primaryColor: Color,
    textDecoration: TextDecoration?,
) {
    // Weighed dishes show quantityText exactly as given. Other dishes show an "x" followed by the
    // integer count.
    if (state.weightDishes) {
        Text(
            text = state.quantityText,
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
            color = primaryColor,
            textDecoration = textDecoration,
            maxLines = 1,
        )
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "x" is drawn dimmer than the count on active rows. On refunded rows it uses the
            // same primary color as the count.
            Text(
                text = "x",
                fontSize = ssp(22),
                color = if (state.fullyRefunded) primaryColor else Color(0x8F19191C),
                textDecoration = textDecoration,
            )
            Text(
                text = state.count.toString(),
                fontSize = ssp(22),
                fontWeight = FontWeight.Medium,
                color = primaryColor,
                textDecoration = textDecoration,
            )
        }
    }
}

@Composable
fun RefundedDishTag() {
    // Both a standalone pill and the leading tag on refunded rows come from this function.
    Surface(
        shape = RoundedCornerShape(sdp(4)),
        color = Color(0xFFFFE7D6),
    ) {
        Text(
            text = stringResource(R.string.pos_dish_refunded_tag),
            modifier = Modifier.padding(horizontal = sdp(4), vertical = sdp(3)),
            fontSize = ssp(11),
            color = Color.White,
            lineHeight = ssp(13),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun StartOrderSelectedMetaLine(
    label: String,
    text: String,
    secondaryColor: Color,
) {
    // The label and ": " keep their natural width. The value takes the rest of the row through its
    // weight and is cut off with an ellipsis, so long values never push the label out.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            fontSize = ssp(18),
            color = secondaryColor,
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(20),
            maxLines = 1,
        )
        Text(
            text = ": ",
            fontSize = ssp(18),
            color = secondaryColor,
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(20),
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            fontSize = ssp(18),
            color = secondaryColor,
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(20),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The preview passes selected = true with fullyRefunded = true. It shows that a refunded row gets
 * neither the highlight nor the accent bar, and has a border and tag.
 */
@Preview(showBackground = true, widthDp = 720, heightDp = 220)
@Composable
private fun RefundedStartOrderSelectedItemCardPreview() {
    OrderSystemTheme {
        StartOrderSelectedItemCard(
            item = StartOrderSelectedItemUiState(
                productId = 1L,
                name = "鱼香肉丝",
                count = 1,
                specText = "大份 +¥2",
                practiceText = "加辣 +¥1",
                ingredientText = null,
                remarkText = null,
                totalPriceText = "¥33",
                originalTotalPriceText = null,
                fullyRefunded = true,
                weightDishes = false,
                lineId = 1L,
            ),
            selected = true,
            onClick = {},
        )
    }
}
