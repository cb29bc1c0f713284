/*
 * Wraps CoreAutoSizeText for selection-card labels, always filling the width and fixing the role
 * to ACTION. fontSize is forwarded as maxFontSize, with minFontSize passed as the lower bound.
 */
package com.selvero.xyxpos.core.ui.selection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * Shared text renderer for equal-width selection cards.
 */
@Composable
fun CoreEqualWidthSelectionText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Center,
    fallbackMaxLines: Int = 3,
    style: TextStyle = TextStyle.Default,
) {
    // A fallbackMaxLines below one is raised to one, so maxLines never drops under the fixed
    // minLines of 1; for example, 0 becomes 1.
    CoreAutoSizeText(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = color,
        maxFontSize = fontSize,
        minFontSize = minFontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        minLines = 1,
        maxLines = fallbackMaxLines.coerceAtLeast(1),
        style = style,
        role = CoreAutoSizeTextRole.ACTION,
    )
}
