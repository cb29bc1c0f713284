/*
 * Renders the child items of a package order line as a compact vertical list. Each child gets one
 * row, with its name on the left and an "x" quantity on the right, both drawn in the caller's
 * color. The quantity passes through resolvePackageChildDisplayQuantity before display. A preview
 * shows two sample children.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

@Composable
fun OrderPackageChildLines(
    children: List<OrderPackageChildUiState>,
    color: Color
) {
    // An empty list emits nothing at all, so no Column or spacing takes room in the caller's
    // layout.
    if (children.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.sdp)) {
        children.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.name,
                    modifier = Modifier.weight(1f),
                    color = color,
                    fontSize = 18.ssp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.width(8.sdp))
                Text(
                    text = "x${resolvePackageChildDisplayQuantity(item.quantity)}",
                    color = color,
                    fontSize = 18.ssp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Clamps negative quantities to zero for display. For example, -3 shows as x0, while 2 stays x2.
 */
fun resolvePackageChildDisplayQuantity(childQuantity: Int): Int {
    return childQuantity.coerceAtLeast(0)
}

@Preview
@Composable
private fun OrderPackageChildLinesPreview() {
    OrderSystemTheme {
        OrderPackageChildLines(
            children = listOf(
                OrderPackageChildUiState("鸡腿堡", 2),
                OrderPackageChildUiState("可乐", 1),
            ),
            color = Color(0xFFFF6B6B)
        )
    }
}
