/*
 * Defines one shared Compose TextStyle for dining queue text: a three-weight font family, zero
 * letter spacing and a 1.5em line height. The lowercase property returns the same object, and its
 * JvmName keeps its getter from clashing with the uppercase property's getter on the JVM.
 */
package com.selvero.xyxpos.core.ui.diningqueue

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em

import com.selvero.xyxpos.core.R

/**
 * Each font loads asynchronously, so a fallback font may render until the resource arrives. With
 * font padding off and Center/None styling, the extra line height sits evenly above and below the
 * glyphs. For example, 16sp text gets a 24sp line with 4sp on each side.
 */
val DiningQueueTextStyle = TextStyle(
    fontFamily = FontFamily(
        Font(
            resId = R.font.dining_queue_regular,
            weight = FontWeight.Normal,
            loadingStrategy = FontLoadingStrategy.Async,
        ),
        Font(
            resId = R.font.dining_queue_medium,
            weight = FontWeight.Medium,
            loadingStrategy = FontLoadingStrategy.Async,
        ),
        Font(
            resId = R.font.dining_queue_bold,
            weight = FontWeight.Bold,
            loadingStrategy = FontLoadingStrategy.Async,
        ),
    ),
    letterSpacing = 0.em,
    lineHeight = 1.5.em,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/** The dining queue text style (same as [DiningQueueTextStyle]). */
@get:JvmName("getDiningQueueTextStyleLowercase")
val diningQueueTextStyle: TextStyle get() = DiningQueueTextStyle
