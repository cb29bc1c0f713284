/*
 * Wraps CoreAutoSizeText for two common uses, filling in their defaults. Button labels are
 * centred, start at 24.ssp, may wrap to two lines and end with an ellipsis. Money amounts stay on
 * one line, start at 16.ssp and clip. The String overloads wrap the text in an AnnotatedString and
 * forward.
 */
package com.selvero.xyxpos.core.ui.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * What an auto-sized text is used for.
 */
enum class CoreAutoSizeTextRole {
    /**
     * Passed by CoreActionButtonText.
     */
    ACTION,
    SECONDARY_TITLE,
}

/**
 * Centred button label that shrinks from [fontSize] towards [minFontSize] to fit; one line unless
 * [softWrap] allows [maxLines].
 */
@Composable
fun CoreActionButtonText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = 2,
    minLines: Int = 1,
    softWrap: Boolean = true,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = TextStyle.Default,
) {
    // With softWrap false, the label always gets one line whatever maxLines is, and maxLines 0 is
    // raised to 1. minLines is then capped at this count, so it never exceeds maxLines.
    val lines = if (softWrap) maxLines.coerceAtLeast(1) else 1
    CoreAutoSizeText(
        text = text,
        modifier = modifier,
        color = color,
        maxFontSize = if (fontSize != TextUnit.Unspecified) fontSize else 24.ssp(),
        minFontSize = minFontSize,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        maxLines = lines,
        minLines = minLines.coerceAtMost(lines),
        overflow = TextOverflow.Ellipsis,
        style = if (lineHeight != TextUnit.Unspecified) style.copy(lineHeight = lineHeight) else style,
        role = CoreAutoSizeTextRole.ACTION,
    )
}

/**
 * Single-line amount text that shrinks rather than wraps or cuts digits.
 */
@Composable
fun CoreMoneyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textDecoration: TextDecoration? = null,
) {
    // Forwards to the AnnotatedString overload with the same arguments.
    CoreMoneyText(AnnotatedString(text), modifier, color, fontSize, fontWeight, textDecoration)
}

@Composable
fun CoreMoneyText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textDecoration: TextDecoration? = null,
) {
    // No minFontSize is passed, so the floor is CoreAutoSizeText's default of half the start size.
    // Clip is used rather than Ellipsis, so no "…" replaces trailing digits.
    CoreAutoSizeText(
        text = text,
        modifier = modifier,
        color = color,
        maxFontSize = if (fontSize != TextUnit.Unspecified) fontSize else 16.ssp(),
        fontWeight = fontWeight,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        textDecoration = textDecoration,
    )
}
