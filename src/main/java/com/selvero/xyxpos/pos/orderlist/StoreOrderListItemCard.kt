/*
 * Renders one store order as a tappable card in an order list. The top row holds a dining-type
 * badge, the title and a status label, and the bottom row holds time, tail number and source on
 * the left with the amount on the right. The public card works out the source label and the
 * selected styling from the UI state item, while a private badge composable picks the takeaway or
 * dine-in icon. Selection changes only the background and border, and clicks go straight to the
 * caller's onClick.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource

/**
 * selected defaults to item.selected, so a caller can override the highlight without building a
 * changed copy of the item.
 */
@Composable
fun StoreOrderListItemCard(
    item: StoreOrderListItemUiState,
    selected: Boolean = item.selected,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Branches are checked in order. Mobile ordering gets a dedicated string instead of its own
    // labelResId, and any other concrete source uses its labelResId. ALL counts as no specific
    // source, so the raw sourceText is used if it has non-whitespace content; for example, ALL
    // with sourceText " " shows the unknown string.
    val sourceText =
        when {
            item.source == StoreOrderSource.MOBILE_ORDERING -> stringResource(R.string.pos_ui_order_source_h5)
            item.source != StoreOrderSource.ALL -> stringResource(item.source.labelResId)
            item.sourceText.isNotBlank() -> item.sourceText
            else -> stringResource(R.string.pos_unknown)
        }
    val borderColor = Color(0xFFFF5C00)
    val selectedBackground = Color(0xFFFFF5EE)
    val shape = RoundedCornerShape(10.sdp)
    // An unselected card is white with no border and zero elevation, so it draws flat; a selected
    // one gets a tinted background and a 2.sdp orange outline.
    val background = if (selected) selectedBackground else Color.White

    // heightIn sets only a floor of 160.sdp, so cards with longer content can grow taller.
    // clickable wraps the whole surface, so taps anywhere on the card fire onClick.
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 160.sdp)
                .clickable(onClick = onClick),
        shape = shape,
        color = background,
        shadowElevation = 0.sdp,
        border = if (selected) BorderStroke(2.sdp, borderColor) else null,
    ) {
        Column(
            modifier =
                Modifier.padding(
                    horizontal = 20.sdp,
                    vertical = 18.sdp,
                ),
            verticalArrangement = Arrangement.spacedBy(12.sdp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StoreOrderDiningTypeIcon(type = item.diningType)
                Spacer(Modifier.width(10.sdp))
                Text(
                    text = item.title,
                    color = Color(0xFF19191C),
                    fontSize = 24.ssp,
                    fontWeight = FontWeight.Medium,
                )
                // The weighted spacer takes the leftover width, which pins the status label to the
                // right edge whatever the title length.
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(item.status.labelResId),
                    color = item.status.color,
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Bottom alignment lines the large amount text up with the last line of the three-line
            // column beside it.
            Row(verticalAlignment = Alignment.Bottom) {
                Column(verticalArrangement = Arrangement.spacedBy(4.sdp)) {
                    Text(
                        text = item.timeText,
                        color = Color(0xFFA5A5A5),
                        fontSize = 20.ssp,
                    )
                    // orderTailNo is passed as the argument of a format string resource rather
                    // than shown directly.
                    Text(
                        text = stringResource(R.string.pos_ui_last_digits_format, item.orderTailNo),
                        color = Color(0xFFA5A5A5),
                        fontSize = 20.ssp,
                    )
                    Text(
                        text = stringResource(R.string.pos_ui_order_source_format, sourceText),
                        color = Color(0xFFA5A5A5),
                        fontSize = 20.ssp,
                    )
                }
                Spacer(Modifier.weight(1f))
                Text(
                    text = item.amountText,
                    color = Color(0xFF19191C),
                    fontSize = 30.ssp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Any type other than TAKEAWAY, including null, shows the dine-in icon. contentDescription is null
 * only when type is null, so accessibility services get no label in that case.
 */
@Composable
private fun StoreOrderDiningTypeIcon(type: StoreOrderDiningType?) {
    val shape = RoundedCornerShape(6.sdp)
    Surface(
        modifier = Modifier.size(28.sdp),
        shape = shape,
        color = Color(0xFFFF7A2F),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painter =
                    painterResource(
                        if (type == StoreOrderDiningType.TAKEAWAY) {
                            R.drawable.ic_order_takeaway
                        } else {
                            R.drawable.ic_order_dine_in
                        },
                    ),
                contentDescription = type?.let { stringResource(it.labelResId) },
                modifier = Modifier.size(18.sdp),
                tint = Color.White,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun StoreOrderListItemCardPreview() {
    OrderSystemTheme {
        // first() throws if the sample list state has no orders, so the preview needs at least
        // one.
        StoreOrderListItemCard(
            item = previewStoreOrderListUiState().orders.first(),
            onClick = {},
            modifier = Modifier.width(512.sdp),
        )
    }
}
