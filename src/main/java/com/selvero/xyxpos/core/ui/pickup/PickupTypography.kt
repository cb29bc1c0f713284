/*
 * Defines the font family for pickup numbers from one font resource at three weights, plus a
 * public lowercase alias that returns the same family.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.annotation.SuppressLint
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R

/**
 * Each entry sets the variable font's weight axis to match its FontWeight (400, 500, 700), so a
 * requested weight picks the matching instance. Async loading lets text draw with a fallback font
 * until this one loads. The alias below has its own JvmName because both properties would
 * otherwise get the same getter name on the JVM.
 */
@OptIn(ExperimentalTextApi::class)
@SuppressLint("PrivateResource")
internal val PickupNumberFont = FontFamily(
    Font(
        R.font.pickup_lexend,
        FontWeight.Normal,
        loadingStrategy = FontLoadingStrategy.Async,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))
    ),
    Font(
        R.font.pickup_lexend,
        FontWeight.Medium,
        loadingStrategy = FontLoadingStrategy.Async,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))
    ),
    Font(
        R.font.pickup_lexend,
        FontWeight.Bold,
        loadingStrategy = FontLoadingStrategy.Async,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))
    )
)

/** The pickup number font (same as [PickupNumberFont]). */
@get:JvmName("getPickupNumberFontLowercase")
val pickupNumberFont: FontFamily get() = PickupNumberFont
