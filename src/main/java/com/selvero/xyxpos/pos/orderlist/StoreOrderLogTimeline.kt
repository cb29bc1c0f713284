/*
 * Draws a timeline rail beside one log entry: a grey dot near the top and, unless the entry is the
 * last, a line from below the dot to the entry's bottom edge. Stacked entries therefore form one
 * continuous rail. The rail sits at the start edge and mirrors for right-to-left layouts.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
internal fun StoreOrderLogTimeline(isLast: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val lineOffset = 8.sdp()
    val lineTop = 13.sdp()
    val lineWidth = 1.sdp()
    val dotCenterY = 10.sdp()
    val dotRadius = 3.sdp()
    // The inner start padding is applied after drawBehind, so it moves the content clear of the
    // rail without shrinking the area that is drawn on.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp(), vertical = 8.sdp())
            .drawBehind {
                // In right-to-left layouts the rail is measured from the right edge; for example,
                // a width of 300px with an 8px offset puts it at x=292.
                val lineX = if (layoutDirection == LayoutDirection.Ltr) {
                    lineOffset.toPx()
                } else {
                    size.width - lineOffset.toPx()
                }
                // The line is skipped when the entry is shorter than lineTop, which would
                // otherwise give it a negative height.
                if (!isLast && size.height > lineTop.toPx()) {
                    drawRect(
                        color = Color(0xFFD1D5DC),
                        topLeft = Offset(lineX - lineWidth.toPx() / 2, lineTop.toPx()),
                        size = Size(lineWidth.toPx(), size.height - lineTop.toPx())
                    )
                }
                drawCircle(
                    color = Color(0xFF9CA3AF),
                    radius = dotRadius.toPx(),
                    center = Offset(lineX, dotCenterY.toPx())
                )
            }
            .padding(start = 24.sdp()),
        verticalArrangement = Arrangement.spacedBy(4.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}
