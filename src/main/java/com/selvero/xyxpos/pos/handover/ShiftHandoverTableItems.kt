/*
 * Renders the shift handover table: header cells, data rows built from
 * ShiftHandoverTableRowUiState, and the text of each cell. It also has a pure function that
 * flattens rows and their expanded children into the list that is actually shown. A caller first
 * passes its rows and the set of expanded stableKeys to resolveShiftHandoverVisibleTableRows, then
 * draws each resulting row with ShiftHandoverTableRowItem. That row item hands every cell index to
 * ShiftHandoverTableCellItem along with flags looked up in the row's column sets. The cell item
 * picks colour, weight, size and layout, then delegates drawing to ShiftHandoverTableCellText,
 * which can overlay a strike line.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableRowUiState

/**
 * 功能：交班表格复用的行列组件。
 * 类型：内部 UI 组件。
 */

/**
 * 功能：渲染表头单元格。
 * 类型：内部 UI 组件。
 * 入参 text 表头文本、modifier 外层布局修饰符、textAlign 文本对齐。
 * 返回值 Compose 表格标题项。
 */
@Composable
internal fun ShiftHandoverTableHeaderItem(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start
) {
    // The header uses the same 20.sdp horizontal padding as every cell layout below, so a header
    // and a cell given equal widths start their text at the same offset.
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 20.sdp),
        color = Color(0xFF364153),
        fontSize = 24.ssp,
        fontWeight = FontWeight.Medium,
        textAlign = textAlign
    )
}

/**
 * 功能：渲染表格数据行和汇总高亮行。
 * 类型：内部 UI 组件。
 * 入参 row 行状态、bordered 是否绘制边框、modifier 外层布局修饰符、centeredColumns 需要居中的列、expanded 展开图标是否处于展开状态、onClick 可选点击回调。
 * 返回值 Compose 表格行项。
 */
@Composable
internal fun ShiftHandoverTableRowItem(
    row: ShiftHandoverTableRowUiState,
    bordered: Boolean = false,
    modifier: Modifier = Modifier,
    centeredColumns: Set<Int> = emptySet(),
    expanded: Boolean = false,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = false
) {
    // Summary rows get a light grey background; every other row, child rows included, is white.
    val background = if (row.summaryRow) Color(0xFFF9FAFB) else Color.White
    // The caller's modifier comes first, so its own sizing sits outside the background and click
    // area; clickable is attached only when onClick is non-null, so rows without a callback take
    // no clicks.
    val clickableModifier = modifier
        .fillMaxWidth()
        .background(background)
        .let { current ->
            if (onClick == null) current else current.clickable(onClick = onClick)
        }
    // The border wraps the full-width row before the Row's vertical padding is added, so the
    // 16.sdp padding sits inside the border.
    val borderedModifier = if (bordered) {
        clickableModifier.border(1.sdp, Color(0xFFE5E7EB), RoundedCornerShape(0.dp))
    } else {
        clickableModifier
    }
    // The Column only stacks the optional divider under the row; background, border and click
    // handling belong to the Row, not to the divider.
    Column {
    Row(
        modifier = borderedModifier.padding(vertical = 16.sdp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every cell gets weight 1f, so columns split the row width equally whatever the cell
        // count. Style flags come from the row's own index sets, except centeredColumns, which the
        // caller passes. Only index 0 of a clickable row gets the expand icon: a clickable
        // three-cell row shows the icon before cell 0 and plain text in cells 1 and 2.
        row.cells.forEachIndexed { index, cell ->
            ShiftHandoverTableCellItem(
                text = cell,
                modifier = Modifier.weight(1f),
                emphasized = index in row.emphasizedColumns,
                muted = index in row.mutedColumns,
                cellResId = row.cellResIds.getOrNull(index),
                summaryRow = row.summaryRow,
                strikethrough = index in row.strikethroughColumns,
                centered = index in centeredColumns,
                rightAligned = index in row.rightAlignedColumns,
                childRow = row.childRow,
                isClickable = onClick != null,
                isExpandable = onClick != null && index == 0,
                expanded = expanded
            )
        }
    }
    // A divider under the row separates it from the next one.
    if (showDivider) {
        HorizontalDivider(thickness = 1.sdp, color = Color(0xFFE5E7EB))
    }
    }
}

/**
 * 功能：按展开状态计算状态表格需要实际渲染的可见行。
 * 类型：内部工具函数。
 * 入参 rows 原始表格行；expandedRowKeys 当前展开的一级行 key。
 * 返回值 插入二级明细后的可见行。
 */
internal fun resolveShiftHandoverVisibleTableRows(
    rows: List<ShiftHandoverTableRowUiState>,
    expandedRowKeys: Set<String>
): List<ShiftHandoverTableRowUiState> {
    // Keeps the input order and puts a row's childRows right after it when its non-null stableKey
    // is in expandedRowKeys. Children are added as they are, without a look at their own keys, so
    // only one level expands. For rows [A(key "a", children a1, a2), B(no key)], the set {"a"}
    // gives [A, a1, a2, B] and an empty set gives [A, B].
    return rows.flatMap { row ->
        buildList {
            add(row)
            if (row.stableKey != null && row.stableKey in expandedRowKeys) {
                addAll(row.childRows)
            }
        }
    }
}

/**
 * 功能：渲染表格单元格文本。
 * 类型：内部 UI 组件。
 * 入参 text 单元格文本；modifier 外层布局修饰符；emphasized 是否以橙色突出；muted 是否使用弱化色；cellResId 单元格文案资源；summaryRow 是否汇总加粗；strikethrough 是否显示删除线；centered 是否居中；childRow 是否为下层明细行；isClickable 是否可点击；isExpandable 是否首列显示展开图标；expanded 展开图标是否处于展开状态。
 * 返回值 Compose 表格单元格项。
 */
@Composable
internal fun ShiftHandoverTableCellItem(
    text: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean,
    muted: Boolean,
    cellResId: Int?,
    summaryRow: Boolean,
    strikethrough: Boolean,
    centered: Boolean,
    childRow: Boolean,
    isClickable: Boolean,
    isExpandable: Boolean,
    expanded: Boolean,
    rightAligned: Boolean = false
) {
    // Emphasis wins over muted and child styling, so an emphasized cell in a child row is still
    // orange; muted cells and child-row cells share the grey.
    val color = when {
        emphasized -> shiftHandoverOrangeColor
        muted || childRow -> Color(0xFF6A7282)
        else -> Color(0xFF101828)
    }
    // A resource ID, when present, replaces the text argument entirely; getOrNull makes the row's
    // plain string the fallback whenever cellResIds is shorter than cells.
    val displayText = cellResId?.let { stringResource(it) } ?: text
    // A clickable row renders all its cells in medium weight, not just the one with the icon.
    val fontWeight = if (summaryRow || emphasized || isClickable) FontWeight.Medium else FontWeight.Normal
    val fontSize = if (childRow) 22.ssp else 24.ssp
    // Three layouts, tried in order: an expandable first cell gets icon, gap and text; a
    // non-centered child-row cell gets a leading indent; everything else is a Box aligned by its
    // flags.
    if (isExpandable) {
        Row(
            modifier = modifier.padding(horizontal = 20.sdp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ic_shift_handover_expand),
                contentDescription = null,
                modifier = Modifier
                    .size(16.sdp)
                    .graphicsLayer {
                        // The icon is turned 180 degrees while collapsed and drawn upright when
                        // expanded; a graphicsLayer rotation leaves the measured 16.sdp size
                        // unchanged.
                        rotationZ = if (expanded) 0f else 180f
                    }
            )
            Spacer(modifier = Modifier.width(8.sdp))
            ShiftHandoverTableCellText(
                text = displayText,
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                strikethrough = strikethrough,
                modifier = Modifier.weight(1f)
            )
        }
    } else if (childRow && !centered) {
        Row(
            modifier = modifier.padding(horizontal = 20.sdp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 72.sdp indent applies to every non-centered cell of a child row, not only the
            // first; in this branch rightAligned has no effect.
            Spacer(modifier = Modifier.width(72.sdp))
            ShiftHandoverTableCellText(
                text = displayText,
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                strikethrough = strikethrough,
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        Box(
            modifier = modifier.padding(horizontal = 20.sdp),
            contentAlignment = when {
                // rightAligned is checked before centered, so a column in both sets is aligned to
                // the end.
                rightAligned -> Alignment.CenterEnd
                centered -> Alignment.Center
                else -> Alignment.CenterStart
            }
        ) {
            ShiftHandoverTableCellText(
                text = displayText,
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                strikethrough = strikethrough
            )
        }
    }
}

/**
 * 功能：渲染状态表格中的普通或居中单元格文本。
 * 类型：内部 UI 组件。
 * 入参 text 单元格文案；color、fontSize 和 fontWeight 为预先计算的样式；strikethrough 是否补绘删除线；modifier 可选布局修饰符。
 * 返回值 表格单元格 Text。
 */
@Composable
private fun ShiftHandoverTableCellText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    strikethrough: Boolean,
    modifier: Modifier = Modifier
) {
    val strikeWidth = 1.sdp
    val cellTextModifier = if (strikethrough) {
        // The strike line is drawn by hand at 52% of the cell height in the text colour.
        // drawWithContent sits outside the 6.sdp padding, so the line runs 6.sdp past the text on
        // each side. That padding is added only to struck cells, which shifts their text 6.sdp
        // inward compared with unstruck cells.
        modifier
            .drawWithContent {
                drawContent()
                val y = size.height * 0.52f
                drawLine(color = color, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = strikeWidth.toPx())
            }
            .padding(horizontal = 6.sdp)
    } else {
        modifier
    }
    Text(
        text = text,
        modifier = cellTextModifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight
    )
}

/**
 * Shows a header, a clickable refund row with expanded = true and a bordered sale row. The row
 * item never renders childRows itself, so expanded only turns the icon here.
 */
@Preview(
    showBackground = true,
    widthDp = 800,
    name = "01_ShiftReservation_ShiftHandoverTableItems"
)
@Composable
private fun ShiftHandoverTableItemsPreview() {
    OrderSystemTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            verticalArrangement = Arrangement.spacedBy(6.sdp)
        ) {
            ShiftHandoverTableHeaderItem(
                text = stringResource(R.string.shift_handover_cash_withdraw),
                modifier = Modifier.weight(1f)
            )
            ShiftHandoverTableRowItem(
                row = shiftHandoverPreviewRefundRow(),
                bordered = false,
                expanded = true,
                onClick = {}
            )
            ShiftHandoverTableRowItem(
                row = shiftHandoverPreviewSaleRow(),
                bordered = true
            )
        }
    }
}

/**
 * Five-column rows with columns 0, 3 and 4 centered: the card row greys its last two columns, and
 * the deposit row is a bordered summary row with grey background and medium weight.
 */
@Preview(
    showBackground = true,
    widthDp = 800,
    name = "01_ShiftReservation_ShiftHandoverTableItems_Row"
)
@Composable
private fun ShiftHandoverTableRowItemPreview() {
    OrderSystemTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            verticalArrangement = Arrangement.spacedBy(6.sdp)
        ) {
            ShiftHandoverTableRowItem(
                row = shiftHandoverPreviewCardRow(),
                bordered = false,
                centeredColumns = setOf(0, 3, 4)
            )
            ShiftHandoverTableRowItem(
                row = shiftHandoverPreviewDepositRow(),
                bordered = true,
                centeredColumns = setOf(0, 3, 4)
            )
        }
    }
}

// Sample rows for the previews above: a refund row with its child rows, a plain sale row, and
// two five-column payment rows.
private fun shiftHandoverPreviewRefundRow(): ShiftHandoverTableRowUiState = ShiftHandoverTableRowUiState(
    cells = listOf("退款", "-120.00", "3"),
    emphasizedColumns = setOf(1),
    stableKey = "preview_refund",
    childRows = listOf(
        ShiftHandoverTableRowUiState(cells = listOf("现金", "-80.00", "2"), childRow = true),
        ShiftHandoverTableRowUiState(cells = listOf("银行卡", "-40.00", "1"), childRow = true)
    )
)

/**
 * Sets only cells and leaves every other field at its default, with no onClick passed in the
 * preview, so it renders as a plain bordered row.
 */
private fun shiftHandoverPreviewSaleRow(): ShiftHandoverTableRowUiState = ShiftHandoverTableRowUiState(
    cells = listOf("销售", "1,245.80", "26")
)

/**
 * Mutes the two trailing columns so the preview shows the grey colour next to regular cells.
 */
private fun shiftHandoverPreviewCardRow(): ShiftHandoverTableRowUiState = ShiftHandoverTableRowUiState(
    cells = listOf("银行卡", "860.00", "12", "0.00", "0"),
    mutedColumns = setOf(3, 4)
)

/**
 * Marks the whole row as a summary so every cell takes the summary background and medium weight.
 */
private fun shiftHandoverPreviewDepositRow(): ShiftHandoverTableRowUiState = ShiftHandoverTableRowUiState(
    cells = listOf("储值", "500.00", "5", "100.00", "1"),
    summaryRow = true
)
