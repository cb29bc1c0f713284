/*
 * Defines shared queue colors and a text composable that wraps Material3 Text and always uses
 * diningQueueTextStyle as its base style, so callers pass only the values that differ.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle

val queueSuccess = Color(0xFF00AF87)
val queuePlaceholder = Color(0xFFB8B8BC)
val queueDanger = Color(0xFFE8453C)

/**
 * fontSize has no default, so every caller must set it; a lineHeight left Unspecified or a family
 * left null falls back to diningQueueTextStyle, while explicit arguments override the style.
 */
@Composable
fun QueueText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = queueInk,
    fontSize: TextUnit,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    family: FontFamily? = null
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = family,
        textAlign = textAlign,
        lineHeight = lineHeight,
        maxLines = maxLines,
        overflow = overflow,
        style = diningQueueTextStyle
    )
}
