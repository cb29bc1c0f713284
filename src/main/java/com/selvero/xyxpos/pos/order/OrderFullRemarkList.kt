/*
 * Shows a caller-filled lazy list with the order remark in full at the bottom, trimmed first.
 * While the list can scroll in either direction, the remark is drawn under the list, outside it,
 * so it stays visible. Otherwise it is added as the last list item. A blank or whitespace-only
 * remark draws no remark line at all.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import androidx.compose.foundation.lazy.LazyListScope

private const val ORDER_FULL_REMARK_ITEM_KEY = "order_full_remark"

private const val ORDER_FULL_REMARK_CONTENT_TYPE = "order_full_remark"

/**
 * 整行备注：不可折叠，展示完整文本。
 *
 * 悬浮逻辑：当备注行需要悬浮（列表可滚动）时，整行固定在底部，不随列表滚动；
 * 不需要悬浮时，整行作为列表最后一项随列表滚动。
 */
@Composable
fun OrderFullRemarkLazyColumn(
    remarkText: String,
    horizontalTextPadding: Dp,
    stickyBottomSpacerHeight: Dp = 0.dp,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit,
) {
    // Trimming here means a whitespace-only remark counts as empty, so it neither adds a list item
    // nor triggers pinning.
    val trimmedRemark = remember(remarkText) { remarkText.trim() }
    val listState = rememberLazyListState()
    // derivedStateOf recomputes on scroll-state reads, but it only triggers recomposition when the
    // boolean result flips, not on every scroll offset change.
    val remarkStickied by remember(listState, trimmedRemark) {
        derivedStateOf {
            // Example: a remark of "  少辣 " and five short rows that fit on screen give false for
            // both scroll checks, so the result is false and the remark becomes the last list
            // item.
            trimmedRemark.isNotEmpty() && (listState.canScrollBackward || listState.canScrollForward)
        }
    }

    Column(modifier = modifier) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                // 为吸附备注行留出高度，避免列表内容被吸附行遮挡。
                .weight(1f),
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
        ) {
            // Caller items are emitted first, so the inline remark item always follows them.
            content()
            // 没有备注行悬浮时，整行备注作为列表最后一项随列表一起滚动。
            if (trimmedRemark.isNotEmpty() && !remarkStickied) {
                // The fixed key and content type identify the single remark item across
                // recompositions.
                item(key = ORDER_FULL_REMARK_ITEM_KEY, contentType = ORDER_FULL_REMARK_CONTENT_TYPE) {
                    OrderFullRemarkLine(trimmedRemark, horizontalTextPadding)
                }
            }
        }

        // 启用备注行悬浮时，由底部 Column 显示备注行。
        if (remarkStickied) {
            // 列表可以滚动，始终显示备注行。先保留间距，再吸底显示。
            Spacer(Modifier.height(stickyBottomSpacerHeight))
            // The text is already trimmed here; OrderFullRemarkLine trims again, which leaves it
            // unchanged.
            OrderFullRemarkLine(remarkText = trimmedRemark, horizontalTextPadding = horizontalTextPadding)
        }
    }
}

/**
 * 当备注为空时不绘制任何内容，由调用方再决定是否预留占位。
 */
@Composable
fun OrderFullRemarkLine(
    remarkText: String,
    horizontalTextPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val trimmedRemark = remember(remarkText) { remarkText.trim() }
    // OrderFullRemarkLazyColumn only calls this with non-empty text, so this return matters only
    // to other callers.
    if (trimmedRemark.isEmpty()) return

    // The trimmed remark is passed as the argument of the pos_remark_format string resource. The
    // resource supplies the surrounding text.
    Text(
        text = stringResource(R.string.pos_remark_format, trimmedRemark),
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = horizontalTextPadding, vertical = 12.sdp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 18.ssp,
        lineHeight = 20.ssp,
        fontWeight = FontWeight.Medium,
        letterSpacing = (-0.18f).ssp,
    )
}

@Preview
@Composable
private fun OrderFullRemarkInlinePreview() {
    OrderSystemTheme {
        // Five short rows normally fit the preview, so this renders the inline, non-pinned case.
        OrderFullRemarkLazyColumn(
            remarkText = "少辣，多加葱",
            horizontalTextPadding = 16.dp,
        ) {
            items((1..5).toList()) { index ->
                Text(text = "菜品 $index")
            }
        }
    }
}
