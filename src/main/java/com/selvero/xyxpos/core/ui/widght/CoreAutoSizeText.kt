/*
 * Picks the largest font size at which the text fits its width within the allowed lines. It does
 * so by measuring with a TextMeasurer against the last max width that Text received through its
 * layout modifier. On the first pass that width is Infinity, so the text draws at the start size.
 * The layout modifier then records the real width, and because that is a state change, the size is
 * searched again. Line heights given in sp shrink in proportion to the font.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole

/**
 * Text drawn at [maxFontSize], stepped down (by 1sp) until it fits the width within [maxLines],
 * but never below [minFontSize]; what still does not fit is cut by [overflow].
 */
@Composable
fun CoreAutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxFontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    minLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    style: TextStyle = TextStyle.Default,
    textDecoration: TextDecoration? = null,
    role: CoreAutoSizeTextRole? = null,
) {
    // Wraps the String and forwards every argument to the AnnotatedString overload.
    CoreAutoSizeText(
        AnnotatedString(text), modifier, color, maxFontSize, minFontSize, fontWeight, textAlign,
        maxLines, minLines, overflow, style, textDecoration, role,
    )
}

/**
 * [CoreAutoSizeText] for styled text.
 */
@Composable
fun CoreAutoSizeText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxFontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    minLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    style: TextStyle = TextStyle.Default,
    textDecoration: TextDecoration? = null,
    role: CoreAutoSizeTextRole? = null,
) {
    // The caller's style is merged over the local text style, so its set fields win.
    val baseStyle = LocalTextStyle.current.merge(style)
    // The start size comes from maxFontSize, then the merged style's font size, and finally
    // 16.ssp.
    val startSize = when {
        maxFontSize != TextUnit.Unspecified -> maxFontSize
        baseStyle.fontSize != TextUnit.Unspecified -> baseStyle.fontSize
        else -> 16.ssp()
    }
    // Without a minimum, the floor is half the start size: 24sp gives 12sp.
    val floorSize = if (minFontSize != TextUnit.Unspecified) minFontSize else startSize * 0.5f
    // maxLines 0 or below is treated as 1.
    val lines = maxLines.coerceAtLeast(1)
    val measurer = rememberTextMeasurer()
    val resolvedStyle = baseStyle.merge(
        TextStyle(
            color = color,
            fontWeight = fontWeight,
            textAlign = textAlign ?: TextAlign.Unspecified,
            textDecoration = textDecoration,
        )
    )
    // The width comes from the text's own measure, not from a subcomposition, so the text still
    // answers intrinsic measurements (rows that size their cards to the tallest one ask for them).
    var maxWidthPx by remember { mutableIntStateOf(Constraints.Infinity) }
    run {
        // The remember keys include maxWidthPx, so a new width from layout reruns the search.
        val fontSize = remember(text, resolvedStyle, startSize, floorSize, lines, maxWidthPx) {
            // With no known width, or when the floor is at or above the start size, no search is
            // done and the start size is used.
            if (maxWidthPx == Constraints.Infinity || startSize.value <= floorSize.value) {
                startSize
            } else {
                // Steps down 1sp at a time and stops at the first size with no overflow. With
                // start 24 and floor 12, if 20 fits the result is 20. If nothing fits, the loop
                // reaches 12 and returns it without measuring, and the overflow setting then cuts
                // the text.
                var size = startSize.value
                while (size > floorSize.value) {
                    val layout = measurer.measure(
                        text = text,
                        style = resolvedStyle.copy(fontSize = size.sp, lineHeight = scaledLineHeight(resolvedStyle, startSize, size)),
                        maxLines = lines,
                        constraints = Constraints(maxWidth = maxWidthPx),
                    )
                    // hasVisualOverflow is set when the text needs more lines than allowed or is
                    // wider than the constraint.
                    if (!layout.hasVisualOverflow) break
                    size = (size - 1f).coerceAtLeast(floorSize.value)
                }
                size.sp
            }
        }
        // The layout modifier stores the incoming max width each time it measures, then measures
        // and places the text unchanged.
        Text(
            text = text,
            modifier = modifier.layout { measurable, constraints ->
                maxWidthPx = constraints.maxWidth
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
            },
            style = resolvedStyle.copy(
                fontSize = fontSize,
                lineHeight = scaledLineHeight(resolvedStyle, startSize, fontSize.value),
            ),
            maxLines = lines,
            minLines = minLines.coerceIn(1, lines),
            overflow = overflow,
            softWrap = lines > 1,
        )
    }
}

/**
 * A line height given in sp shrinks in step with the font size.
 */
private fun scaledLineHeight(style: TextStyle, startSize: TextUnit, size: Float): TextUnit {
    // Only sp line heights are scaled; em or unspecified ones are returned as they are. For
    // example, 30sp at start 24 with size 20 gives 30 * 20 / 24 = 25sp.
    val lineHeight = style.lineHeight
    if (lineHeight == TextUnit.Unspecified || !lineHeight.isSp || startSize.value <= 0f) return lineHeight
    return (lineHeight.value * size / startSize.value).sp
}
