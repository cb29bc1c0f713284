/*
 * Draws single cells of a shift handover board: a label-and-value metric cell and an operation
 * stat cell that shows a title over a count line and an amount line. Both cells are built to sit
 * side by side. Their first and last flags decide the side padding and whether a divider closes
 * the cell. Each label comes from a string resource when an id is given, or else from the plain
 * string. Values stay on one unwrapped line.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverKeyValueMetricUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatCardUiState

/**
 * 基础指标项。
 *
 * 传入首尾位置以去掉对应一侧的留白；非末项在右侧绘制分割线。
 */
@Composable
internal fun ShiftHandoverMetricBoardItem(
    metric: ShiftHandoverKeyValueMetricUiState,
    modifier: Modifier = Modifier,
    isFirst: Boolean,
    isLast: Boolean,
    horizontal: Boolean = false,
    useFirstHighlightColor: Boolean = false,
) {
    // A highlighted board shows the value of its first item in the highlight colour.
    val valueColor = if (useFirstHighlightColor && isFirst) shiftHandoverOrangeColor else Color(0xFF101828)
    Row(
        modifier = modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Padding falls only between cells. In a three-cell row the first cell gets 0 start and 16
        // end, the middle cell 16 and 16, and the last 16 and 0. So the outer edges stay flush and
        // every divider has 16 of space on each side.
        val startPadding = if (isFirst) 0.sdp else 16.sdp
        val endPadding = if (isLast) 0.sdp else 16.sdp

        // weight(1f) gives the content all the width left after the divider, which keeps the
        // divider at the right edge. The padding applied after the weight sits inside that share.
        val contentModifier = Modifier
            .weight(1f)
            .padding(start = startPadding, end = endPadding)

        // In horizontal mode the label and value share one row, with the value at its natural
        // width on the right. Otherwise the label is stacked above the value.
        if (horizontal) {
            Row(
                modifier = contentModifier.heightIn(min = 80.sdp),
                horizontalArrangement = Arrangement.spacedBy(12.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-null labelResId takes precedence, and label is shown only when the id is
                // null.
                Text(
                    text = metric.labelResId?.let { stringResource(it) } ?: metric.label,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF4A5565),
                    fontSize = 24.ssp,
                    lineHeight = 36.ssp,
                )
                // The value has no weight, so the Row measures it first at its full one-line
                // width. The weighted label gets what remains and wraps, so a long value squeezes
                // the label rather than breaking itself.
                Text(
                    text = metric.value,
                    color = valueColor,
                    fontSize = 24.ssp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        } else {
            Column(
                modifier = contentModifier.heightIn(min = 80.sdp),
                verticalArrangement = Arrangement.spacedBy(8.sdp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = metric.labelResId?.let { stringResource(it) } ?: metric.label,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF4A5565),
                    fontSize = 24.ssp,
                    lineHeight = 36.ssp,
                )
                // The value fills the width but cannot wrap, so a value wider than the cell is cut
                // at the cell edge instead of adding a line.
                Text(
                    text = metric.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = valueColor,
                    fontSize = 24.ssp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // The divider comes after the weighted content, so it is placed at the far right.
        // fillMaxHeight stretches it over the row's height.
        if (!isLast) {
            VerticalDivider(
                modifier = Modifier.fillMaxHeight(),
                thickness = 1.sdp,
                color = Color(0xFFE5E7EB),
            )
        }
    }
}
/**
 * 呈现关键统计信息块（标题、数量与金额）。
 */
@Composable
internal fun ShiftHandoverOperationStatItem(
    card: ShiftHandoverOperationStatCardUiState,
    modifier: Modifier = Modifier,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // The 140 minimum gives the title and both value lines a common height floor, so neighbouring
    // stat cells line up.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .heightIn(min = 140.sdp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val startPadding = if (isFirst) 0.sdp else 16.sdp
        val endPadding = if (isLast) 0.sdp else 16.sdp
        // spacedBy with CenterVertically keeps 8 between the three children and centres the group
        // within the full height. A cell with shorter text therefore sits at the same mid-height
        // as its neighbours.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = startPadding, end = endPadding),
            verticalArrangement = Arrangement.spacedBy(8.sdp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = card.titleResId?.let { stringResource(it) } ?: card.title,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF4A5565),
                fontSize = 24.ssp,
                lineHeight = 36.ssp,
            )
            // Each line takes a plain label plus an optional resource id, and the id wins when
            // present.
            ShiftHandoverStatValueLine(
                label = card.countLabel,
                value = card.countValue,
                labelResId = card.countLabelResId,
            )
            ShiftHandoverStatValueLine(
                label = card.amountLabel,
                value = card.amountValue,
                labelResId = card.amountLabelResId,
            )
        }
        if (!isLast) {
            VerticalDivider(
                modifier = Modifier.fillMaxHeight(),
                thickness = 1.sdp,
                color = Color(0xFFE5E7EB),
            )
        }
    }
}

/**
 * Shows the label, the separator and the value in one row. The label and separator use 20 and the
 * value uses 24. Only the value is kept to a single unwrapped line.
 */
@Composable
private fun ShiftHandoverStatValueLine(
    label: String,
    value: String,
    labelResId: Int? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = labelResId?.let { stringResource(it) } ?: label,
            color = Color(0xFF4A5565),
            fontSize = 20.ssp,
            lineHeight = 36.ssp
        )
        // The separator is read from the shared core string resources rather than written here, so
        // every stat line uses the same one.
        Text(
            text = stringResource(id = R.string.core_common_label_separator),
            color = Color(0xFF4A5565),
            fontSize = 20.ssp,
        )
        Text(
            text = value,
            color = Color(0xFF101828),
            fontSize = 24.ssp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Preview of a first-position cell, which has no start padding, keeps its end padding and ends in
 * a divider.
 */
@Preview
@Composable
private fun ShiftHandoverMetricBoardItemPreview() {
    OrderSystemTheme {
        ShiftHandoverMetricBoardItem(
            metric = ShiftHandoverKeyValueMetricUiState(
                label = "现金",
                value = "￥8000",
            ),
            isFirst = true,
            isLast = false
        )
    }
}

/**
 * Preview of a stat cell with plain strings and no resource ids, so the fallback text path is the
 * one shown.
 */
@Preview
@Composable
private fun ShiftHandoverOperationStatItemPreview() {
    OrderSystemTheme {
        ShiftHandoverOperationStatItem(
            card = ShiftHandoverOperationStatCardUiState(
                title = "开台",
                countLabel = "房间",
                countValue = "18桌",
                amountLabel = "金额",
                amountValue = "￥240",
            ),
            isFirst = true,
            isLast = false,
        )
    }
}
