/*
 * Renders the two category pickers of the self-order screen: a vertical list for first-level
 * categories and a horizontal strip for second-level ones. Both take the same list of category UI
 * states and style each entry from its selected flag. A tap only passes that entry's id to the
 * caller's callback. Neither function changes selection itself, so the caller must supply a new
 * list with the updated selected flags before the highlight moves.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.bean.SelfOrderCategoryUiState

/**
 * Vertical bar; its width comes only from the caller's modifier, since this function fills height
 * but sets no width.
 */
@Composable
fun SelfOrderPrimaryCategoryBar(
    categories: List<SelfOrderCategoryUiState>,
    onCategoryClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxHeight()
            .background(Color.White),
    ) {
        // Items are keyed by id, so ids must be unique within the list, because Compose rejects
        // duplicate keys in a lazy list. All rows share one content type, so any row can reuse
        // another's slot.
        items(categories, key = { it.id }, contentType = { "self_order_primary_category" }) { category ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (category.selected) Color(0xFFFFF7EC) else Color.White)
                    .clickable { onCategoryClick(category.id) }
                    .padding(horizontal = 6.sdp(), vertical = 19.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                // Labels wrap to at most two centered lines and then end in an ellipsis, because
                // the column width is fixed by the caller.
                Text(
                    text = category.label.resolve(),
                    color = if (category.selected) Color(0xFF19191C) else Color(0xFF666666),
                    fontSize = 13.ssp(),
                    fontWeight = if (category.selected) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Horizontal bar for second-level categories; each entry is only as wide as its label plus
 * padding.
 */
@Composable
fun SelfOrderSecondaryCategoryBar(
    categories: List<SelfOrderCategoryUiState>,
    onCategoryClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding is applied after the background, so the white fill also spans the side insets.
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 24.sdp())
            .background(Color.White)
            .padding(horizontal = 8.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unselected entries are transparent, so the strip's white background shows through them.
        items(categories, key = { it.id }, contentType = { "self_order_secondary_category" }) { category ->
            Box(
                modifier = Modifier
                    .heightIn(min = 24.sdp())
                    .background(if (category.selected) Color(0xFFFFF7EC) else Color.Transparent)
                    .clickable { onCategoryClick(category.id) }
                    .padding(horizontal = 9.sdp(), vertical = 4.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                // Single line with a fixed line height keeps every entry in the row the same
                // height, whatever the label length.
                Text(
                    text = category.label.resolve(),
                    color = if (category.selected) Color(0xFF19191C) else Color(0xFF666666),
                    fontSize = 13.ssp(),
                    fontWeight = if (category.selected) FontWeight.Medium else FontWeight.Normal,
                    lineHeight = 18.ssp(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
@Preview
private fun SelfOrderCategoryBarPreview() {
    OrderSystemTheme(430f) {
    }
}
