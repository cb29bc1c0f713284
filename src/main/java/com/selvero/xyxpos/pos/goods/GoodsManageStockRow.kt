/*
 * Draws one row of the stock list from a GoodsManageStockRowUiState and chooses between string
 * resources and plain text for each field. Header rows use muted normal text and take no taps.
 * Other rows send a tap on the row to onRowClick and a tap on the action label to onActionClick.
 * The count columns appear only when the caller asks for them.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStockRowUiState

/**
 * 库存列表中的一行：标题、标识标签与副标题在左，总量/每日限量/剩余与操作在右。
 * 表头行只显示文字，不可点击；showCounts 为 false 时不显示数量列。
 */
@Composable
internal fun GoodsManageStockRow(
    row: GoodsManageStockRowUiState,
    showCounts: Boolean,
    onActionClick: (GoodsManageStockRowUiState) -> Unit,
    onRowClick: (GoodsManageStockRowUiState) -> Unit,
    modifier: Modifier = Modifier,
) {
    val textColor = if (row.isHeader) Color(0xFF6B7280) else Color(0xFF19191C)
    val weight = if (row.isHeader) FontWeight.Normal else FontWeight.Medium
    // A title resource id wins over the plain title, and its arguments are spread into the format
    // call.
    val title = if (row.titleResId != null) stringResource(row.titleResId, *row.titleArguments.toTypedArray()) else row.title
    // Subtitle sources are checked in order: structured parts, joined with single spaces, then a
    // resource id with arguments, then the plain subtitle.
    val subtitle = when {
        row.subtitleParts.isNotEmpty() -> row.subtitleParts.map { part ->
            if (part.textResId != null) stringResource(part.textResId, *part.arguments.toTypedArray()) else part.text
        }.joinToString(" ")
        row.subtitleResId != null -> stringResource(row.subtitleResId, *row.subtitleArguments.toTypedArray())
        else -> row.subtitle
    }
    // Header rows add no click modifier, so they cannot be tapped.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (row.isHeader) Modifier else Modifier.clickable { onRowClick(row) })
            .padding(horizontal = 16.sdp(), vertical = 12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = textColor,
                    fontSize = 20.ssp(),
                    fontWeight = weight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The tag is drawn only when it resolves to non-blank text; a null or blank tag
                // draws nothing.
                val tag = if (row.tagTextResId != null) stringResource(row.tagTextResId) else row.tagText
                if (!tag.isNullOrBlank()) {
                    // The text and border colours fall back to the same default when the row gives
                    // none.
                    val tagColor = Color(row.tagTextColorHex ?: 0xFFFF5C00)
                    Text(
                        text = tag,
                        color = tagColor,
                        fontSize = 14.ssp(),
                        modifier = Modifier
                            .padding(start = 8.sdp())
                            .border(1.sdp(), Color(row.tagBorderColorHex ?: 0xFFFF5C00), RoundedCornerShape(4.sdp()))
                            .padding(horizontal = 6.sdp(), vertical = 2.sdp()),
                    )
                }
            }
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = Color(0xFF6B7280),
                    fontSize = 16.ssp(),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The total and daily-limit cells appear only when the row has them, but the
        // remaining-count cell always takes a place, filled from a resource when one is set and
        // otherwise from the plain text.
        if (showCounts) {
            row.totalCountText?.let { StockRowCell(it, textColor, weight) }
            row.dailyLimitText?.let { StockRowCell(it, textColor, weight) }
            StockRowCell(
                if (row.remainCountTextResId != null) stringResource(row.remainCountTextResId) else row.remainCountText,
                textColor,
                weight,
            )
        }
        // Header rows show the action text as a column label with no background and no click;
        // other rows draw it as a tappable chip.
        val action = row.actionText
        if (!action.isNullOrBlank()) {
            Text(
                text = action,
                color = if (row.isHeader) textColor else Color(0xFFFF5C00),
                fontSize = 18.ssp(),
                modifier = Modifier
                    .then(
                        if (row.isHeader) Modifier
                        else Modifier
                            .background(Color(0xFFFFF1E8), RoundedCornerShape(6.sdp()))
                            .clickable { onActionClick(row) }
                    )
                    .padding(horizontal = 12.sdp(), vertical = 6.sdp()),
            )
        }
    }
}

/**
 * Holds one count column on a single line, using the row's colour and weight.
 */
@Composable
private fun StockRowCell(text: String, color: Color, weight: FontWeight) {
    Text(text = text, color = color, fontSize = 18.ssp(), fontWeight = weight, maxLines = 1)
}
